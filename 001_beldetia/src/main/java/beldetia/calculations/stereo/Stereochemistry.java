package beldetia.calculations.stereo;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stereo analysis of a molecule.
 */
public class Stereochemistry {

    private Molecule molecule;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Returns the indexes of the tetrahedral stereocenters: atoms with four ligands of different
     * priority, whether their configuration is given or not.
     */
    public int[] chiralCenters() {
        List<Integer> centers = new ArrayList<Integer>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            if (molecule.getChirality(i) != 0) {
                centers.add(i);
            }
        }
        int[] result = new int[centers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = centers.get(i);
        }
        return result;
    }
}
