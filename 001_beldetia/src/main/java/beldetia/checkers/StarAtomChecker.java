package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects star atoms.
 */
@CheckerInfo(name = "Star Atom Checker",
        localMenuName = "Star Atom",
        description = "Detects star atoms",
        noErrorMessage = "No star atom found",
        oneErrorMessage = "star atom found",
        moreErrorMessage = "star atoms found",
        actionStringToken = "staratom")
public class StarAtomChecker extends AtomChecker {

    public StarAtomChecker() {
        super(StructureCheckerErrorType.STAR_ATOM);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        return atom.getAtno() == MolAtom.STAR;
    }
}
