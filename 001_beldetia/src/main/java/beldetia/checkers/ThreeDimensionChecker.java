package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects atoms with a z coordinate different from zero.
 */
@CheckerInfo(name = "3D Checker",
        localMenuName = "3D",
        description = "Detects atoms with 3D coordinates",
        noErrorMessage = "No atom with 3D coordinates found",
        oneErrorMessage = "atom with 3D coordinate found",
        moreErrorMessage = "atoms with 3D coordinates found",
        actionStringToken = "3d")
public class ThreeDimensionChecker extends AtomChecker {

    public ThreeDimensionChecker() {
        super(StructureCheckerErrorType.THREE_D);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        return Math.abs(atom.getZ()) > 1e-4;
    }
}
