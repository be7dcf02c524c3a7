package beldetia.core.calculations;

import beldetia.struc.MolAtom;

/**
 * Valence check of single atoms: sets the implicit hydrogen count and the
 * valence error flag of the atom from its element, charge and bonds, whether
 * or not valence checking is enabled in its molecule.
 */
public final class ValenceCheck {

    private ValenceCheck() {
    }

    /**
     * Checks the valence of an atom.
     *
     * @param atom the atom
     */
    public static void check(MolAtom atom) {
        atom.valenceCheck();
    }
}
