package beldetia.calculations.pka;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Plain stand-in for the pKa engine (no served package predicts pKa): ionizable atoms are found
 * by a short table of functional-group rules, each with one textbook pKa (or the value trained
 * for that group into a correction library by {@link PKaTraining}), and the sites are treated as
 * independent. Microspecies are the protonation states of the sites; their distributions follow
 * from the Henderson-Hasselbalch equation. Micro and macro pKa values coincide, and the model
 * type, prefix type and temperature settings are kept but change nothing.
 */
public class Ionizer {

    /** Affiliation codes: acidic and basic, as in PKaCalculator; -2 means none. */
    static final int ACIDIC = -1;
    static final int BASIC = 1;
    static final int NONE = -2;

    /**
     * One ionizable atom: the group it belongs to, its affiliation and pKa.
     */
    static class Site {
        final int atom;
        final String group;
        final int type;
        double pKa;

        Site(int atom, String group, int type, double pKa) {
            this.atom = atom;
            this.group = group;
            this.type = type;
            this.pKa = pKa;
        }
    }

    private Molecule molecule;
    private Molecule neutral;
    private List<Site> sites = new ArrayList<Site>();
    private boolean overflow;
    private int maxIons = 8;
    private double acidicUpper = 20;
    private double basicLower = -10;
    private String correctionLibrary = "";
    private boolean large;
    private boolean micro;
    private int prefixType = 1;
    private double temperature = 298;
    private boolean mspHCalc = true;
    private double pHL = 0;
    private double pHU = 14;
    private double pHS = 0.2;
    private double calcpH = Double.NaN;
    /** Each microspecies as the states of the enumerated sites: true means protonated. */
    private List<boolean[]> species;
    private double[] sortedFractions;
    private Integer[] sortedOrder;

    public Ionizer() {
    }

    public void setMolecule(Molecule mol) {
        molecule = mol;
        neutral = null;
        species = null;
        sites = new ArrayList<Site>();
    }

    public void setpKaPrefixType(int type) {
        prefixType = type;
    }

    public void setModelType(boolean large) {
        this.large = large;
    }

    public void setmicropKaCalc(boolean micro) {
        this.micro = micro;
    }

    public void setAcidicpKaUpperLimit(double limit) {
        acidicUpper = limit;
    }

    public void setBasicpKaLowerLimit(double limit) {
        basicLower = limit;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setCorrectionLibrary(String id) {
        correctionLibrary = id == null ? "" : id;
    }

    public void setMspHCalc(boolean on) {
        mspHCalc = on;
    }

    public void setMaxIons(int maxIons) {
        this.maxIons = maxIons;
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

    /**
     * The file of the correction library set, or null when none is set.
     */
    public String getCorrectionLibraryAbsolutePath() {
        if (correctionLibrary.length() == 0) {
            return null;
        }
        return getLibraryFile(correctionLibrary).getAbsolutePath();
    }

    static File getLibraryFile(String id) {
        return DotfileUtil.getDotFile("calculations/training/" + id.toLowerCase() + ".pkadata");
    }

    /**
     * Finds the ionizable atoms and their pKa values.
     */
    public void calculatepKa() {
        neutral = neutralClone(molecule);
        Map<String, Double> library = readLibrary(getCorrectionLibraryAbsolutePath());
        sites = new ArrayList<Site>();
        for (Site s : findSites(neutral)) {
            Double trained = library.get(s.group);
            if (trained != null) {
                s.pKa = trained;
            }
            if (s.type == ACIDIC && s.pKa > acidicUpper || s.type == BASIC && s.pKa < basicLower) {
                continue;
            }
            sites.add(s);
        }
        overflow = sites.size() > maxIons;
        species = null;
    }

    /**
     * Finds the pKa values and remembers the pH at which {@link #isTrueZwitterIon} is asked.
     */
    public void calculatepKa(double pH) {
        calcpH = pH;
        calculatepKa();
    }

    private Site getSite(int index) {
        for (Site s : sites) {
            if (s.atom == index) {
                return s;
            }
        }
        return null;
    }

    public double getpKa(int index) {
        Site s = getSite(index);
        return s == null ? Double.NaN : s.pKa;
    }

    /**
     * The pKa values of the atom with the given affiliation, or null if it has none.
     */
    public double[] getpKaSet(int index, int type) {
        Site s = getSite(index);
        return s == null || s.type != type ? null : new double[] {s.pKa};
    }

    public int getpKaType(int index) {
        Site s = getSite(index);
        return s == null ? NONE : s.type;
    }

    /**
     * True if there are more ionizable atoms than the maximum number of ions.
     */
    public boolean getIonOverflowStatus() {
        return overflow;
    }

    /**
     * The sampling pH values from the lower to the upper limit.
     */
    public double[] getpH() {
        return pHPoints(pHL, pHU, pHS);
    }

    static double[] pHPoints(double lower, double upper, double step) {
        int n = step > 0 ? (int) Math.floor((upper - lower) / step + 1e-9) + 1 : 1;
        double[] p = new double[Math.max(n, 1)];
        for (int i = 0; i < p.length; i++) {
            p[i] = lower + i * step;
        }
        return p;
    }

    /**
     * Enumerates the microspecies: every protonation state of the first maxIons sites; further
     * sites stay in their neutral form.
     */
    public void calcMicroSpecies() {
        if (neutral == null) {
            calculatepKa();
        }
        int n = Math.min(sites.size(), maxIons);
        species = new ArrayList<boolean[]>();
        for (int mask = 0; mask < (1 << n); mask++) {
            boolean[] protonated = new boolean[n];
            for (int i = 0; i < n; i++) {
                protonated[i] = (mask & (1 << i)) != 0;
            }
            species.add(protonated);
        }
    }

    private List<boolean[]> getSpecies() {
        if (species == null) {
            calcMicroSpecies();
        }
        return species;
    }

    /**
     * The fraction of a microspecies at the given pH, between 0 and 1.
     */
    private double fraction(boolean[] protonated, double pH) {
        double f = 1;
        for (int i = 0; i < protonated.length; i++) {
            double r = Math.pow(10, pH - sites.get(i).pKa);
            f *= protonated[i] ? 1 / (1 + r) : r / (1 + r);
        }
        return f;
    }

    /**
     * Sorts the microspecies by their distribution at the given pH, largest first.
     */
    public void calcMsDistribution(double pH) {
        final List<boolean[]> sp = getSpecies();
        final double[] f = new double[sp.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = 100 * fraction(sp.get(i), pH);
        }
        sortedOrder = new Integer[f.length];
        for (int i = 0; i < f.length; i++) {
            sortedOrder[i] = i;
        }
        Arrays.sort(sortedOrder, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(f[b], f[a]);
            }
        });
        sortedFractions = f;
    }

    public int getMicroSpeciesCount() {
        return getSpecies().size();
    }

    public Molecule getMicroSpecies(int index) {
        return build(neutral, sites, getSpecies().get(index));
    }

    public Molecule getMspHMolecule(int index) {
        return getMicroSpecies(index);
    }

    /**
     * The distribution of the microspecies in percent at each sampling pH.
     */
    public double[] getMspH(int index) {
        double[] pHs = getpH();
        double[] d = new double[pHs.length];
        boolean[] state = getSpecies().get(index);
        for (int i = 0; i < pHs.length; i++) {
            d[i] = 100 * fraction(state, pHs[i]);
        }
        return d;
    }

    public Molecule getSortedMicroSpecies(int index) {
        return getMicroSpecies(sortedOrder[index]);
    }

    public double getSortedMsDistribution(int index) {
        return sortedFractions[sortedOrder[index]];
    }

    /**
     * The major microspecies of the given molecule at the given pH: every site in its prevailing
     * form.
     */
    public Molecule getMajorMicroSpecies(double pH, Molecule mol) {
        Molecule n = neutralClone(mol);
        List<Site> s = new ArrayList<Site>();
        Map<String, Double> library = readLibrary(getCorrectionLibraryAbsolutePath());
        for (Site site : findSites(n)) {
            Double trained = library.get(site.group);
            if (trained != null) {
                site.pKa = trained;
            }
            s.add(site);
        }
        boolean[] state = new boolean[s.size()];
        for (int i = 0; i < state.length; i++) {
            state[i] = pH < s.get(i).pKa;
        }
        return build(n, s, state);
    }

    /**
     * True if the major microspecies at the pH of {@link #calculatepKa(double)} carries both a
     * positive and a negative site.
     */
    public boolean isTrueZwitterIon() {
        boolean plus = false;
        boolean minus = false;
        for (Site s : sites) {
            boolean protonated = calcpH < s.pKa;
            plus |= s.type == BASIC && protonated;
            minus |= s.type == ACIDIC && !protonated;
        }
        return plus && minus;
    }

    /**
     * Builds a protonation state on a clone of the neutral molecule: a protonated basic site
     * gains a proton and a charge of +1, a deprotonated acidic site loses one and gets -1.
     */
    static Molecule build(Molecule neutral, List<Site> sites, boolean[] protonated) {
        Molecule m = neutral.cloneMolecule();
        for (int i = 0; i < protonated.length; i++) {
            Site s = sites.get(i);
            MolAtom a = m.getAtom(s.atom);
            if (s.type == BASIC && protonated[i]) {
                changeProtons(m, a, 1);
            } else if (s.type == ACIDIC && !protonated[i]) {
                changeProtons(m, a, -1);
            }
        }
        return m;
    }

    private static void changeProtons(Molecule m, MolAtom a, int delta) {
        if (delta < 0 && a.getImplicitHcount() == 0) {
            for (MolAtom l : a.getLigands()) {
                if (l.getAtno() == 1) {
                    m.removeAtom(l);
                    break;
                }
            }
        }
        int h = a.isImplicitHcountFixed() ? a.getImplicitHcount() : -1;
        a.setCharge(a.getCharge() + delta);
        if (h >= 0) {
            a.setImplicitHcount(Math.max(0, h + delta));
        }
        a.valenceCheck();
    }

    /**
     * A clone in which charged acids and bases carry their neutral form: N+ with a hydrogen
     * loses it, O-, S- and N- gain one.
     */
    static Molecule neutralClone(Molecule mol) {
        Molecule m = mol.cloneMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int atno = a.getAtno();
            if (atno == 7 && a.getCharge() == 1 && a.getHcount() > 0 && !hasNegativeLigand(a)) {
                changeProtons(m, a, -1);
            } else if ((atno == 8 || atno == 16 || atno == 7) && a.getCharge() == -1 && !hasPositiveLigand(a)) {
                changeProtons(m, a, 1);
            }
        }
        return m;
    }

    private static boolean hasNegativeLigand(MolAtom a) {
        for (MolAtom l : a.getLigands()) {
            if (l.getCharge() < 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPositiveLigand(MolAtom a) {
        for (MolAtom l : a.getLigands()) {
            if (l.getCharge() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the ionizable atoms of a neutral molecule.
     */
    static List<Site> findSites(Molecule m) {
        List<Site> result = new ArrayList<Site>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            Site s = classify(m, i);
            if (s != null) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * The group rules; returns null for an atom that is no acid or base here.
     */
    static Site classify(Molecule m, int index) {
        MolAtom a = m.getAtom(index);
        if (a.getCharge() != 0) {
            return null;
        }
        int h = a.getHcount();
        MolAtom[] lig = heavyLigands(a);
        switch (a.getAtno()) {
            case 8:
                if (h == 0 || lig.length != 1) {
                    return null;
                }
                MolAtom x = lig[0];
                if (x.getAtno() == 6 && hasDoubleBondedHetero(x, a)) {
                    return new Site(index, "carboxylic acid", ACIDIC, 4.2);
                } else if (x.getAtno() == 16 && hasDoubleBondedHetero(x, a)) {
                    return new Site(index, "sulfonic acid", ACIDIC, -1.0);
                } else if (x.getAtno() == 15 && hasDoubleBondedHetero(x, a)) {
                    return new Site(index, "phosphoric acid", ACIDIC, 2.0);
                } else if (x.getAtno() == 6 && x.hasAromaticBond()) {
                    return new Site(index, "phenol", ACIDIC, 10.0);
                } else if (x.getAtno() == 7 && hasDoubleBond(x)) {
                    return new Site(index, "oxime", ACIDIC, 11.0);
                } else if (x.getAtno() == 6 && !hasDoubleBond(x)) {
                    return new Site(index, "alcohol", ACIDIC, 16.0);
                }
                return null;
            case 16:
                if (h == 0 || lig.length != 1) {
                    return null;
                }
                return lig[0].hasAromaticBond() ? new Site(index, "thiophenol", ACIDIC, 6.6)
                        : new Site(index, "thiol", ACIDIC, 10.5);
            case 7:
                return classifyNitrogen(m, index, a, h, lig);
            default:
                return null;
        }
    }

    private static Site classifyNitrogen(Molecule m, int index, MolAtom a, int h, MolAtom[] lig) {
        int carbonyls = 0;
        boolean sulfonyl = false;
        boolean aryl = false;
        boolean hetero = false;
        for (MolAtom l : lig) {
            if (l.getAtno() == 6 && hasDoubleBondedHetero(l, a)) {
                carbonyls++;
            } else if (l.getAtno() == 16 && hasDoubleBondedHetero(l, a)) {
                sulfonyl = true;
            } else if (l.getAtno() == 6 && l.hasAromaticBond()) {
                aryl = true;
            } else if (l.getAtno() != 6) {
                hetero = true;
            }
        }
        if (a.hasAromaticBond()) {
            if (h > 0) {
                return null;
            }
            if (lig.length == 2 && m.getSmallestRingSizeForIdx(index) == 5) {
                return new Site(index, "imidazole", BASIC, 7.0);
            }
            return lig.length == 2 ? new Site(index, "pyridine", BASIC, 5.2) : null;
        }
        if (sulfonyl) {
            return h > 0 ? new Site(index, "sulfonamide", ACIDIC, 10.1) : null;
        }
        if (carbonyls >= 2) {
            return h > 0 ? new Site(index, "imide", ACIDIC, 9.6) : null;
        }
        if (carbonyls == 1 || hetero) {
            return null;
        }
        if (hasDoubleBond(a)) {
            for (MolBond b : a.getBondArray()) {
                MolAtom c = b.getOtherAtom(a);
                if (b.getType() == MolBond.DOUBLE && c.getAtno() == 6) {
                    int n = 0;
                    for (MolAtom l : heavyLigands(c)) {
                        n += l.getAtno() == 7 && l != a ? 1 : 0;
                    }
                    if (n >= 2) {
                        return new Site(index, "guanidine", BASIC, 13.6);
                    } else if (n == 1) {
                        return new Site(index, "amidine", BASIC, 12.4);
                    }
                    return new Site(index, "imine", BASIC, 7.0);
                }
            }
            return null;
        }
        if (aryl) {
            return new Site(index, "aniline", BASIC, 4.6);
        }
        switch (h) {
            case 2:
                return new Site(index, "primary amine", BASIC, 10.6);
            case 1:
                return new Site(index, "secondary amine", BASIC, 11.0);
            default:
                return h == 0 && lig.length < 3 ? null : new Site(index, "tertiary amine", BASIC, 9.8);
        }
    }

    private static MolAtom[] heavyLigands(MolAtom a) {
        List<MolAtom> l = new ArrayList<MolAtom>();
        for (MolAtom x : a.getLigands()) {
            if (x.getAtno() != 1) {
                l.add(x);
            }
        }
        return l.toArray(new MolAtom[0]);
    }

    private static boolean hasDoubleBond(MolAtom a) {
        for (MolBond b : a.getBondArray()) {
            if (b.getType() == MolBond.DOUBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if x has a double bond to O or S other than to the given atom.
     */
    private static boolean hasDoubleBondedHetero(MolAtom x, MolAtom except) {
        for (MolBond b : x.getBondArray()) {
            MolAtom o = b.getOtherAtom(x);
            if (o != except && b.getType() == MolBond.DOUBLE && (o.getAtno() == 8 || o.getAtno() == 16)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the trained group pKa values of a correction library: each entry
     * {@code <id>/<group>/param1.txt} holds the pKa on its first line.
     */
    static Map<String, Double> readLibrary(String path) {
        Map<String, Double> values = new HashMap<String, Double>();
        if (path == null || !new File(path).isFile()) {
            return values;
        }
        try {
            ZipFile zip = new ZipFile(path);
            try {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    String[] parts = entry.getName().replace('\\', '/').split("/");
                    if (parts.length >= 2 && parts[parts.length - 1].equals(createpKaCenterDataFile.PARAMETER_FILE)) {
                        InputStream is = zip.getInputStream(entry);
                        String text = new String(is.readAllBytes(), "UTF-8").trim();
                        is.close();
                        values.put(createpKaCenterDataFile.groupOf(parts[parts.length - 2]),
                                Double.parseDouble(text.split("\\s+")[0]));
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException ex) {
            // an unreadable library corrects nothing
        } catch (NumberFormatException ex) {
            // likewise
        }
        return values;
    }
}
