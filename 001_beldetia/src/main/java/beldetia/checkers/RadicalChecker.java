package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects radical atoms.
 */
@CheckerInfo(name = "Radical Checker",
        localMenuName = "Radical",
        description = "Detects radicals",
        noErrorMessage = "No radical found",
        oneErrorMessage = "radical found",
        moreErrorMessage = "radicals found",
        actionStringToken = "radical")
public class RadicalChecker extends AtomChecker {

    public RadicalChecker() {
        super(StructureCheckerErrorType.RADICAL);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        return atom.getRadical() != MolAtom.RAD_OFF;
    }
}
