package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Ungroups the abbreviated groups holding the atoms found; their atoms stay as plain atoms.
 */
@FixerInfo(name = "Ungroup Fixer",
        description = "Ungroups all abbreviated groups",
        actionStringToken = "ungroup",
        errorTypes = StructureCheckerErrorType.ABBREVIATED_GROUP)
public class UngroupFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof SuperatomSgroup) {
                for (MolAtom atom : result.getAtoms()) {
                    if (sgroup.contains(atom)) {
                        molecule.ungroupSgroup(sgroup);
                        break;
                    }
                }
            }
        }
        return true;
    }
}
