package beldetia.sss.search.rg;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers of R-group query search.
 */
public class RgSearchUtil {

    private RgSearchUtil() {
    }

    /**
     * Returns the ID of an atom: its position in its molecule plus one.
     */
    public static int getAtomID(MolAtom atom) {
        return atom.getParent().indexOf(atom) + 1;
    }

    /**
     * Tells whether every R-group occurs at one R atom of the root at most.
     */
    public static boolean rNodesAreUnique(RgMolecule query) {
        Set<Integer> seen = new HashSet<Integer>();
        Molecule root = query.getRoot();
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom a = root.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP && !seen.add(a.getRgroup())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the R atoms of a molecule.
     */
    public static void removeRgroups(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) {
                mol.removeAtom(i);
            }
        }
    }

    /**
     * Tells whether a cis/trans value gives a configuration (cis or trans).
     */
    public static boolean isRelevantCT(int ct) {
        return ct == MolBond.CIS || ct == MolBond.TRANS;
    }

    /**
     * Returns the index of the ligand of an atom with the highest index.
     */
    public static int getHighestLigand(Molecule mol, int atomIndex) {
        MolAtom a = mol.getAtom(atomIndex);
        int max = -1;
        for (int i = 0; i < a.getBondCount(); i++) {
            max = Math.max(max, mol.indexOf(a.getLigand(i)));
        }
        return max;
    }

    /**
     * Returns the number of R atoms bonded to an atom.
     */
    public static int getRNodeLigandsCount(MolAtom atom) {
        int n = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getLigand(i).getAtno() == MolAtom.RGROUP) {
                n++;
            }
        }
        return n;
    }
}
