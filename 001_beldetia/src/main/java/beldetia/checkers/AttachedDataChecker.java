package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects data S-groups attached to atoms.
 */
@CheckerInfo(name = "Attached Data Checker",
        localMenuName = "Attached Data",
        description = "Detects atoms with attached data",
        noErrorMessage = "No attached data found",
        oneErrorMessage = "attached data found",
        moreErrorMessage = "attached data found",
        actionStringToken = "attacheddata")
public class AttachedDataChecker extends AbstractStructureChecker {

    public AttachedDataChecker() {
        super(StructureCheckerErrorType.ATTACHED_DATA);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        int count = 0;
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            if (molecule.getSgroup(i) instanceof DataSgroup && molecule.getSgroup(i).getAtomCount() > 0) {
                count++;
                for (MolAtom atom : molecule.getSgroup(i).getAtomArray()) {
                    atoms.add(atom);
                }
            }
        }
        return count == 0 ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(),
                errorType, molecule, getErrorDescription(count), getName(), getLocalMenuName(),
                getHelpText(), getIcon());
    }
}
