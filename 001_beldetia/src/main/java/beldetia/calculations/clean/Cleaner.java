package beldetia.calculations.clean;

import beldetia.struc.Molecule;

/**
 * Generates coordinates for molecules.
 */
public class Cleaner {

    private Cleaner() {
    }

    /**
     * Cleans the molecule in 2 or 3 dimensions with the given options.
     *
     * @return whether the molecule got coordinates of that dimension
     */
    public static boolean clean(Molecule mol, int dim, String opts) {
        try {
            mol.clean(dim, opts);
        } catch (RuntimeException e) {
            return false;
        }
        return mol.getDim() == dim && (mol.getAtomCount() < 2 || mol.hasCoordinates());
    }
}
