package beldetia.sss.screen;

import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Hash codes of structures for duplicate screening: structures that are the same (whatever their
 * atom order) have the same hash code.
 */
public class HashCode {

    /**
     * Returns the hash code of a molecule: made of its sorted graph invariants.
     */
    public int getHashCode(Molecule mol) {
        int n = mol.getAtomCount();
        int[] gi = new int[n];
        mol.getGrinv(gi);
        Arrays.sort(gi);
        int h = 17;
        for (int v : gi) {
            h = 31 * h + v;
        }
        return 31 * h + mol.getBondCount();
    }

    /**
     * Returns the hash code of a molecule and its fingerprint.
     */
    public int getHashCode(Molecule mol, int[] fp) {
        return 31 * getHashCode(mol) + Arrays.hashCode(fp);
    }
}
