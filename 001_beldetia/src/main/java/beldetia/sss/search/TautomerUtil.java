package beldetia.sss.search;

import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Generic tautomers: one form that stands for every tautomer of a structure, so that tautomers
 * can be compared by ordinary search and hash codes.
 * <p>
 * A tautomeric region is a conjugated system (atoms joined by double or aromatic bonds, and the
 * single bonds between such atoms) together with the heteroatoms (N, O, S, Se) bonded to it,
 * where hydrogens can move: it holds a heteroatom that carries hydrogen and another heteroatom
 * that could take it. In the generic tautomer the bonds of each region have any bond type and
 * the heteroatoms of the region carry no hydrogen; a data S-group of the field
 * {@link #MOBILE_H_FIELD} on the atoms of the region keeps the number of its mobile hydrogens.
 */
public class TautomerUtil {

    /** Field name of the data S-groups that give the number of mobile hydrogens of a region. */
    public static final String MOBILE_H_FIELD = "BEC";

    private TautomerUtil() {
    }

    /**
     * Makes the generic tautomer of a molecule (a new molecule).
     *
     * @param mol                    the molecule
     * @param protectChirality       if true, stereocentres stay out of tautomeric regions
     * @param switchOffAllProtection if true, carbons next to the conjugated system also give
     *                               their hydrogens (keto-enol tautomerism), and stereocentres
     *                               are not protected
     * @param removeIsotopes         if true, isotope information is removed
     * @return the generic tautomer
     * @throws PluginException if the molecule cannot be handled (query or reaction)
     */
    public static Molecule createGenericTautomer(Molecule mol, boolean protectChirality,
                                                 boolean switchOffAllProtection,
                                                 boolean removeIsotopes) throws PluginException {
        if (mol.isReaction()) {
            throw new PluginException("Generic tautomers of reactions are not supported.");
        }
        Molecule m = mol.cloneMolecule();
        m.hydrogenize(false);
        if (removeIsotopes) {
            removeIsotopeInfoFromGenericTautomer(m);
        }
        int n = m.getAtomCount();
        boolean[] conj = new boolean[n];
        for (int j = 0; j < m.getBondCount(); j++) {
            MolBond b = m.getBond(j);
            int t = b.getType();
            if (t == MolBond.DOUBLE || t == MolBond.AROMATIC) {
                conj[m.indexOf(b.getAtom1())] = true;
                conj[m.indexOf(b.getAtom2())] = true;
            }
        }
        boolean[] protect = new boolean[n];
        if (protectChirality && !switchOffAllProtection) {
            for (int i = 0; i < n; i++) {
                int p = m.getParity(i);
                protect[i] = p == 1 || p == 2;
            }
        }
        // atoms of the regions: conjugated atoms and the heteroatoms and (without protection)
        // carbons bonded to them
        boolean[] member = new boolean[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            if (protect[i]) {
                continue;
            }
            if (conj[i]) {
                member[i] = true;
            } else if ((isHetero(a) || (switchOffAllProtection && a.getAtno() == 6))
                    && a.getHcount() > 0 && hasConjugatedNeighbour(m, i, conj, protect)) {
                member[i] = true;
            }
        }
        int[] region = new int[n];
        java.util.Arrays.fill(region, -1);
        int regions = 0;
        for (int s = 0; s < n; s++) {
            if (!member[s] || region[s] >= 0) {
                continue;
            }
            // collect the region of atom s
            Deque<Integer> stack = new ArrayDeque<Integer>();
            stack.push(s);
            region[s] = regions;
            java.util.List<Integer> atoms = new java.util.ArrayList<Integer>();
            while (!stack.isEmpty()) {
                int i = stack.pop();
                atoms.add(i);
                MolAtom a = m.getAtom(i);
                for (int k = 0; k < a.getBondCount(); k++) {
                    MolBond b = a.getBond(k);
                    int o = m.indexOf(b.getOtherAtom(a));
                    if (!member[o] || region[o] >= 0 || !isRegionBond(b, conj[i], conj[o])) {
                        continue;
                    }
                    region[o] = regions;
                    stack.push(o);
                }
            }
            int donorH = 0;
            int hetero = 0;
            boolean donor = false;
            for (int i : atoms) {
                MolAtom a = m.getAtom(i);
                if (isHetero(a)) {
                    hetero++;
                    if (a.getHcount() > 0) {
                        donor = true;
                    }
                }
            }
            if (!donor || hetero < 2 && !switchOffAllProtection) {
                // no hydrogen can move: the atoms stay as they are
                for (int i : atoms) {
                    region[i] = -2;
                }
                regions++;
                continue;
            }
            for (int i : atoms) {
                MolAtom a = m.getAtom(i);
                if (isHetero(a) || (switchOffAllProtection && a.getAtno() == 6 && !conj[i])) {
                    donorH += a.getImplicitHcount();
                    a.setImplicitHcount(0);
                }
            }
            for (int j = 0; j < m.getBondCount(); j++) {
                MolBond b = m.getBond(j);
                int i1 = m.indexOf(b.getAtom1());
                int i2 = m.indexOf(b.getAtom2());
                if (region[i1] == regions && region[i2] == regions) {
                    b.setType(MolBond.ANY);
                }
            }
            DataSgroup sg = new DataSgroup(m);
            sg.setFieldName(MOBILE_H_FIELD);
            sg.setData(String.valueOf(donorH));
            for (int i : atoms) {
                sg.add(m.getAtom(i));
            }
            m.addSgroup(sg, false);
            regions++;
        }
        return m;
    }

    private static boolean isHetero(MolAtom a) {
        int z = a.getAtno();
        return z == 7 || z == 8 || z == 16 || z == 34;
    }

    private static boolean hasConjugatedNeighbour(Molecule m, int i, boolean[] conj, boolean[] protect) {
        MolAtom a = m.getAtom(i);
        for (int k = 0; k < a.getBondCount(); k++) {
            int o = m.indexOf(a.getLigand(k));
            if (conj[o] && !protect[o]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bonds inside a region: double and aromatic bonds, single bonds with a conjugated end.
     */
    private static boolean isRegionBond(MolBond b, boolean conj1, boolean conj2) {
        int t = b.getType();
        return t == MolBond.DOUBLE || t == MolBond.AROMATIC || (t == MolBond.SINGLE && (conj1 || conj2));
    }

    /**
     * Switches off every protection of a tautomerization plug-in (the protection setters it has),
     * as {@code createGenericTautomer} does when all protection is switched off.
     */
    public static void switchOffAllProtects(TautomerizationPlugin plugin) {
        plugin.setProtectAllTetrahedralStereoCenters(false);
    }

    /**
     * Removes the isotope information from a generic tautomer (in place).
     */
    public static void removeIsotopeInfoFromGenericTautomer(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setMassno(0);
        }
    }
}
