package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the tautomer engine (no served package enumerates tautomers the way the
 * callers need): after the license check, the only rule applied is the keto form of simple enols
 * and of hydroxy groups on a ring carbon next to a ring nitrogen (2-pyridinol gives 2-pyridone);
 * the result, structure 0, is that form for every mode (canonical, generic, dominant). The
 * protection and display settings are kept but change nothing.
 */
public class TautomerizationPlugin extends CalculatorPlugin {

    private Molecule input;
    private Molecule result;
    private boolean takeGenericTautomer;
    private boolean takeCanonicalForm;
    private boolean dominantDistribution;
    private boolean protectTetrahedralStereo;
    private boolean wigglyBondVisibility = true;

    public String getProductName() {
        return "Tautomerization Plugin";
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        input = mol;
        result = null;
    }

    public void setTakeGenericTautomer(boolean b) {
        takeGenericTautomer = b;
    }

    public void setTakeCanonicalForm(boolean b) {
        takeCanonicalForm = b;
    }

    public void setDominantTautomerDistributionCalculation(boolean b) {
        dominantDistribution = b;
    }

    public void setProtectAllTetrahedralStereoCenters(boolean b) {
        protectTetrahedralStereo = b;
    }

    public void setWigglyBondVisibility(boolean b) {
        wigglyBondVisibility = b;
    }

    public boolean run() throws PluginException {
        checkLicense();
        Molecule m = input.cloneMolecule();
        m.dearomatize();
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < m.getAtomCount() && !changed; i++) {
                changed = toKeto(m, m.getAtom(i));
            }
        }
        m.aromatize();
        result = m;
        return true;
    }

    /**
     * Moves the hydrogen of an O-H on a carbon with a double bond to C or N onto that neighbour;
     * on an aromatic carbon it goes only onto a ring nitrogen next to that carbon.
     */
    private static boolean toKeto(Molecule m, MolAtom o) {
        if (o.getAtno() != 8 || o.getCharge() != 0 || o.getImplicitHcount() == 0 || o.getBondCount() != 1) {
            return false;
        }
        MolBond co = o.getBond(0);
        MolAtom c = co.getOtherAtom(o);
        if (c.getAtno() != 6 || co.getType() != MolBond.SINGLE) {
            return false;
        }
        Molecule t = m.cloneMolecule();
        t.aromatize();
        boolean aromatic = false;
        List<MolAtom> nitrogens = new ArrayList<MolAtom>();
        for (MolBond b : c.getBondArray()) {
            if (t.getBond(m.indexOf(b)).getType() == MolBond.AROMATIC) {
                aromatic = true;
                if (b.getOtherAtom(c).getAtno() == 7) {
                    nitrogens.add(b.getOtherAtom(c));
                }
            }
        }
        if (aromatic) {
            for (MolAtom n : nitrogens) {
                if (shiftToNitrogen(m, t, c, n)) {
                    toCarbonyl(co, o, n);
                    return true;
                }
            }
            return false;
        }
        for (MolBond b : c.getBondArray()) {
            MolAtom x = b.getOtherAtom(c);
            if (b.getType() == MolBond.DOUBLE && (x.getAtno() == 6 || x.getAtno() == 7)) {
                b.setType(MolBond.SINGLE);
                toCarbonyl(co, o, x);
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the C-O bond double and recounts the hydrogens of the oxygen and of the atom that
     * takes its hydrogen.
     */
    private static void toCarbonyl(MolBond co, MolAtom o, MolAtom x) {
        co.setType(MolBond.DOUBLE);
        o.resetImplicitHcount();
        x.resetImplicitHcount();
        o.valenceCheck();
        x.valenceCheck();
    }

    /**
     * Swaps single and double bonds along an alternating aromatic path from c to n, starting with
     * the double bond of c and ending with the double bond of n.
     */
    private static boolean shiftToNitrogen(Molecule m, Molecule t, MolAtom c, MolAtom n) {
        List<MolBond> path = new ArrayList<MolBond>();
        MolAtom a = c;
        while (path.size() < m.getBondCount()) {
            int want = path.size() % 2 == 0 ? MolBond.DOUBLE : MolBond.SINGLE;
            MolBond next = null;
            for (MolBond b : a.getBondArray()) {
                if (b.getType() == want && !path.contains(b)
                        && t.getBond(m.indexOf(b)).getType() == MolBond.AROMATIC) {
                    next = b;
                }
            }
            if (next == null) {
                return false;
            }
            path.add(next);
            a = next.getOtherAtom(a);
            if (a == n && want == MolBond.DOUBLE) {
                for (MolBond b : path) {
                    b.setType(b.getType() == MolBond.DOUBLE ? MolBond.SINGLE : MolBond.DOUBLE);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The tautomer computed by {@link #run}; only index 0 exists.
     */
    public Molecule getStructure(int index) throws PluginException {
        if (result == null || index != 0) {
            throw new PluginException("No tautomer " + index + ".");
        }
        return result;
    }
}
