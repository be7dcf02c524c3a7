package beldetia.calculations.pka;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the pKa model of molecules with many ionizable atoms: it uses the
 * {@link Ionizer} group rules, and instead of enumerating microspecies it groups the protonation
 * states by net charge (macrospecies), whose distribution over the sampling pH values follows
 * from the independent sites one site at a time.
 */
public class PKaLargeModel {

    private Molecule molecule;
    private Molecule neutral;
    private List<Ionizer.Site> sites = new ArrayList<Ionizer.Site>();
    private double acidicUpper = 20;
    private double basicLower = -10;
    private String library;
    private int prefixType = 1;
    private double pHL = 0;
    private double pHU = 14;
    private double pHS = 0.2;
    /** Charges of the macrospecies, lowest first, and their distributions in percent. */
    private int[] charges = new int[0];
    private double[][] distributions = new double[0][];

    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    public void setpKaPrefixType(int type) {
        prefixType = type;
    }

    public void setAcidicpKaUpperLimit(double limit) {
        acidicUpper = limit;
    }

    public void setBasicpKaLowerLimit(double limit) {
        basicLower = limit;
    }

    public void setCorrectionLibraryAbsolutePath(String path) {
        library = path;
    }

    public void setpHS(double step) {
        pHS = step;
    }

    public void setpHL(double lower) {
        pHL = lower;
    }

    public void setpHU(double upper) {
        pHU = upper;
    }

    public void calcMacropKa() {
        neutral = Ionizer.neutralClone(molecule);
        Map<String, Double> trained = Ionizer.readLibrary(library);
        sites = new ArrayList<Ionizer.Site>();
        for (Ionizer.Site s : Ionizer.findSites(neutral)) {
            if (trained.containsKey(s.group)) {
                s.pKa = trained.get(s.group);
            }
            if (s.type == Ionizer.ACIDIC && s.pKa > acidicUpper || s.type == Ionizer.BASIC && s.pKa < basicLower) {
                continue;
            }
            sites.add(s);
        }
    }

    private Ionizer.Site getSite(int index) {
        for (Ionizer.Site s : sites) {
            if (s.atom == index) {
                return s;
            }
        }
        return null;
    }

    public double getMacropKa(int index) {
        Ionizer.Site s = getSite(index);
        return s == null ? Double.NaN : s.pKa;
    }

    public int getMacropKaType(int index) {
        Ionizer.Site s = getSite(index);
        return s == null ? Ionizer.NONE : s.type;
    }

    public double[] getpKaSet(int index, int type) {
        Ionizer.Site s = getSite(index);
        return s == null || s.type != type ? null : new double[] {s.pKa};
    }

    public double[] getpHPoints() {
        return Ionizer.pHPoints(pHL, pHU, pHS);
    }

    /**
     * Computes the distribution of the net charges at each sampling pH.
     */
    public void calcMacroSpeciesDistribution() {
        int minCharge = 0;
        int maxCharge = 0;
        for (Ionizer.Site s : sites) {
            if (s.type == Ionizer.ACIDIC) {
                minCharge--;
            } else {
                maxCharge++;
            }
        }
        double[] pHs = getpHPoints();
        int n = maxCharge - minCharge + 1;
        charges = new int[n];
        distributions = new double[n][pHs.length];
        int base = 0;
        for (int i = 0; i < neutral.getAtomCount(); i++) {
            base += neutral.getAtom(i).getCharge();
        }
        for (int c = 0; c < n; c++) {
            charges[c] = base + minCharge + c;
        }
        for (int p = 0; p < pHs.length; p++) {
            double[] dist = new double[n];
            // start with every acidic site deprotonated and every basic site neutral
            dist[0] = 1;
            for (Ionizer.Site s : sites) {
                double protonated = 1 / (1 + Math.pow(10, pHs[p] - s.pKa));
                double[] next = new double[n];
                for (int c = 0; c < n; c++) {
                    next[c] += dist[c] * (1 - protonated);
                    if (c + 1 < n) {
                        next[c + 1] += dist[c] * protonated;
                    }
                }
                dist = next;
            }
            for (int c = 0; c < n; c++) {
                distributions[c][p] = 100 * dist[c];
            }
        }
    }

    public int getMacroSpeciesCount() {
        return charges.length;
    }

    public double[] getMacroSpeciesDistribution(int index) {
        return distributions[index];
    }

    public int getMacroSpeciesCharge(int index) {
        return charges[index];
    }

    /**
     * The given molecule with every site in its prevailing form at the pH.
     */
    public Molecule getMajorMicroSpecies(double pH, Molecule mol) {
        return new Ionizer().getMajorMicroSpecies(pH, mol);
    }
}
