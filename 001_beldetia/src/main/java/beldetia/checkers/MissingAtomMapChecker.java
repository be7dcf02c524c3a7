package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects atoms without atom map number; hydrogens are not counted.
 */
@CheckerInfo(name = "Missing Atom Map Checker",
        localMenuName = "Missing Atom Map",
        description = "Detects atoms without atom map number",
        noErrorMessage = "No unmapped atom found",
        oneErrorMessage = "unmapped atom found",
        moreErrorMessage = "unmapped atoms found",
        actionStringToken = "missingatommap")
public class MissingAtomMapChecker extends AtomChecker {

    public MissingAtomMapChecker() {
        super(StructureCheckerErrorType.MISSING_ATOM_MAP);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        return atom.getAtno() != 1 && atom.getAtomMap() == 0;
    }
}
