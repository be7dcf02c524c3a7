package beldetia.calculations.nmr;

import beldetia.struc.Molecule;

/**
 * A molecule with one of its atoms marked: the atom whose shift is predicted.
 */
public class MoleculeWithFocusAtom {

    private final Molecule molecule;
    private final int atomIndex;

    public MoleculeWithFocusAtom(Molecule molecule, int atomIndex) {
        this.molecule = molecule;
        this.atomIndex = atomIndex;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public int getAtomIndex() {
        return atomIndex;
    }
}
