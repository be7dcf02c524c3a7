package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Finds the rings of a molecule that are drawn as aromatic: rings all of whose bonds are
 * aromatic, and rings of sp2 atoms with alternating single and double bonds.
 */
public class AromatiCalc {

    private final DPoint3[] coords;
    private final Molecule mol;

    /**
     * @param coords the drawing coordinates of the atoms
     */
    public AromatiCalc(DPoint3[] coords, Molecule mol) {
        this.coords = coords;
        this.mol = mol;
    }

    /**
     * The atoms of the aromatic rings among the given SSSR ring indices, in ring order.
     */
    public ArrayList<ArrayList<Integer>> getAromaticRings(ArrayList<Integer> rings, int[][] sssr) {
        ArrayList<ArrayList<Integer>> result = new ArrayList<ArrayList<Integer>>();
        for (int r : rings) {
            int[] ring = sssr[r];
            if (ring.length < 3 || !isAromatic(ring)) {
                continue;
            }
            ArrayList<Integer> atoms = new ArrayList<Integer>(ring.length);
            for (int a : ring) {
                atoms.add(a);
            }
            result.add(atoms);
        }
        return result;
    }

    private boolean isAromatic(int[] ring) {
        int n = ring.length;
        int[] types = new int[n];
        for (int i = 0; i < n; i++) {
            MolBond b = mol.getAtom(ring[i]).getBondTo(mol.getAtom(ring[(i + 1) % n]));
            if (b == null) {
                return false;
            }
            types[i] = b.getType();
        }
        boolean allAromatic = true;
        for (int t : types) {
            allAromatic &= t == MolBond.AROMATIC;
        }
        if (allAromatic) {
            return true;
        }
        if (n != 6) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (types[i] + types[(i + 1) % n] != 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * The drawing position of an atom.
     */
    public DPoint3 getCoords(int atom) {
        return coords[atom];
    }
}
