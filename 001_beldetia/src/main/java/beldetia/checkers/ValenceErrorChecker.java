package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects atoms whose valence is not allowed.
 */
@CheckerInfo(name = "Valence Error Checker",
        localMenuName = "Valence Error",
        description = "Detects atoms with valence errors",
        noErrorMessage = "No valence error found",
        oneErrorMessage = "valence error found",
        moreErrorMessage = "valence errors found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "valence")
public class ValenceErrorChecker extends AtomChecker {

    public ValenceErrorChecker() {
        super(StructureCheckerErrorType.VALENCE_ERROR);
    }

    /**
     * Runs the valence check of the molecule first, so the atoms' error flags are current.
     */
    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        molecule.valenceCheck();
        return super.check1(molecule);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        return atom.hasValenceError();
    }
}
