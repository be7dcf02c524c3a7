package beldetia.calculations.hydrogenize;

import beldetia.struc.Molecule;

/**
 * Adds and removes the explicit hydrogen atoms of molecules.
 */
public class Hydrogenize {

    private Hydrogenize() {
    }

    /**
     * Makes every implicit hydrogen explicit.
     */
    public static void addHAtoms(Molecule mol) {
        mol.addExplicitHydrogens(0);
    }

    /**
     * Makes the explicit hydrogens implicit.
     */
    public static void removeHAtoms(Molecule mol) {
        removeHAtoms(mol, 0);
    }

    /**
     * Makes the explicit hydrogens implicit; the flags tell which special hydrogens (isotopes,
     * mapped ones …) are also removed, as for Molecule.implicitizeHydrogens.
     */
    public static void removeHAtoms(Molecule mol, int flags) {
        mol.implicitizeHydrogens(flags);
    }
}
