package beldetia.checkers;

import beldetia.calculations.stereo.Stereochemistry;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects asymmetric tetrahedral atoms whose configuration is not given.
 */
@CheckerInfo(name = "Racemate Checker",
        localMenuName = "Racemate",
        description = "Detects asymmetric tetrahedral atoms without specific stereo configuration",
        noErrorMessage = "No racemate found",
        oneErrorMessage = "stereocenter without configuration found",
        moreErrorMessage = "stereocenters without configuration found",
        actionStringToken = "racemate")
public class RacemateChecker extends AtomChecker {

    /**
     * The chirality value of a stereocenter whose configuration is not given.
     */
    private static final int CHIRALITY_EITHER = 3;

    private int[] centers = new int[0];

    public RacemateChecker() {
        super(StructureCheckerErrorType.RACEMATE);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        Stereochemistry sc = new Stereochemistry();
        sc.setMolecule(molecule);
        centers = sc.chiralCenters();
        return super.check1(molecule);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        int index = molecule.indexOf(atom);
        for (int center : centers) {
            if (center == index) {
                return molecule.getChirality(index) == CHIRALITY_EITHER;
            }
        }
        return false;
    }
}
