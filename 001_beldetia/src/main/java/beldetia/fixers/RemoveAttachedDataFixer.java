package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

/**
 * Removes the data S-groups attached to the atoms found.
 */
@FixerInfo(name = "Remove Attached Data Fixer",
        description = "Removes data attached to atoms",
        actionStringToken = "removeattacheddata",
        errorTypes = StructureCheckerErrorType.ATTACHED_DATA)
public class RemoveAttachedDataFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof DataSgroup) {
                for (MolAtom atom : result.getAtoms()) {
                    if (sgroup.contains(atom)) {
                        molecule.removeSgroup(sgroup);
                        break;
                    }
                }
            }
        }
        return true;
    }
}
