package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

/**
 * Sets the z coordinates of all atoms to zero, making the molecule two-dimensional.
 */
@FixerInfo(name = "Remove Z Coordinate Fixer",
        description = "Sets the z-coordinates of atoms to zero",
        actionStringToken = "removezcoordinate",
        errorTypes = StructureCheckerErrorType.THREE_D)
public class RemoveZCoordinateFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            molecule.getAtom(i).setZ(0);
        }
        if (molecule.getDim() == 3) {
            molecule.setDim(2);
        }
        return true;
    }
}
