package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects atoms having an atom map number.
 */
@CheckerInfo(name = "Atom Map Checker",
        localMenuName = "Atom Map",
        description = "Detects atoms with atom map number",
        noErrorMessage = "No atom map found",
        oneErrorMessage = "mapped atom found",
        moreErrorMessage = "mapped atoms found",
        actionStringToken = "atommap")
public class AtomMapChecker extends AtomChecker {

    public AtomMapChecker() {
        super(StructureCheckerErrorType.ATOM_MAP);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        return atom.getAtomMap() != 0;
    }
}
