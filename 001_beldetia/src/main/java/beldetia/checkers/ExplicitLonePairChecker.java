package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects lone pairs drawn as atoms.
 */
@CheckerInfo(name = "Explicit Lone Pair Checker",
        localMenuName = "Explicit Lone Pair",
        description = "Detects explicit lone pairs",
        noErrorMessage = "No explicit lone pair found",
        oneErrorMessage = "explicit lone pair found",
        moreErrorMessage = "explicit lone pairs found",
        actionStringToken = "explicitlp")
public class ExplicitLonePairChecker extends AtomChecker {

    public ExplicitLonePairChecker() {
        super(StructureCheckerErrorType.EXPLICIT_LONE_PAIR);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        return atom.getAtno() == MolAtom.LP;
    }
}
