package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects atoms with a mass number set.
 */
@CheckerInfo(name = "Isotope Checker",
        localMenuName = "Isotope",
        description = "Detects isotopes",
        noErrorMessage = "No isotope found",
        oneErrorMessage = "isotope found",
        moreErrorMessage = "isotopes found",
        actionStringToken = "isotope")
public class IsotopeChecker extends AtomChecker {

    public IsotopeChecker() {
        super(StructureCheckerErrorType.ISOTOPE);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        return atom.getMassno() != 0;
    }
}
