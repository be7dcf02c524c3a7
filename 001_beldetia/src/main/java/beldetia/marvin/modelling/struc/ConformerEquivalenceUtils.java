package beldetia.marvin.modelling.struc;

import beldetia.struc.Molecule;

/**
 * Helpers for comparing conformers.
 */
public class ConformerEquivalenceUtils {

    private ConformerEquivalenceUtils() {
    }

    /**
     * One {x, y, z} row per atom.
     */
    public static double[][] getMolCoordinates(Molecule m) {
        return MolGeom.getCoordniates(m);
    }
}
