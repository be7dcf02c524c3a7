package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects multicenters: the multicenter atoms and the atoms of multicenter S-groups.
 */
@CheckerInfo(name = "Multicenter Checker",
        localMenuName = "Multicenter",
        description = "Detects multicenters",
        noErrorMessage = "No multicenter found",
        oneErrorMessage = "multicenter found",
        moreErrorMessage = "multicenters found",
        actionStringToken = "multicenter")
public class MulticenterChecker extends AbstractStructureChecker {

    public MulticenterChecker() {
        super(StructureCheckerErrorType.MULTICENTER);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        int count = 0;
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            if (molecule.getSgroup(i) instanceof MulticenterSgroup) {
                count++;
                for (MolAtom atom : molecule.getSgroup(i).getAtomArray()) {
                    atoms.add(atom);
                }
            }
        }
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getAtno() == MolAtom.MULTICENTER && !atoms.contains(atom)) {
                count++;
                atoms.add(atom);
            }
        }
        return count == 0 ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(),
                errorType, molecule, getErrorDescription(count), getName(), getLocalMenuName(),
                getHelpText(), getIcon());
    }
}
