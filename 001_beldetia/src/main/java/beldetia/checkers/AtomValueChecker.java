package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects atoms having an atom value (an extra label).
 */
@CheckerInfo(name = "Atom Value Checker",
        localMenuName = "Atom Value",
        description = "Detects atoms with atom value",
        noErrorMessage = "No atom value found",
        oneErrorMessage = "atom value found",
        moreErrorMessage = "atom values found",
        actionStringToken = "atomvalue")
public class AtomValueChecker extends AtomChecker {

    public AtomValueChecker() {
        super(StructureCheckerErrorType.ATOM_VALUE);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        String value = atom.getExtraLabel();
        return value != null && !value.isEmpty();
    }
}
