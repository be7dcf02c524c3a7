package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects molecules whose total charge is not zero; the charged atoms are reported.
 */
@CheckerInfo(name = "Molecule Charge Checker",
        localMenuName = "Molecule Charge",
        description = "Detects non-neutral molecules",
        noErrorMessage = "No charged molecule found",
        oneErrorMessage = "charged molecule found",
        moreErrorMessage = "charged molecules found",
        actionStringToken = "moleculecharge")
public class MoleculeChargeChecker extends AbstractStructureChecker {

    public MoleculeChargeChecker() {
        super(StructureCheckerErrorType.MOLECULE_CHARGE);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        int charge = 0;
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getCharge() != 0) {
                charge += atom.getCharge();
                atoms.add(atom);
            }
        }
        if (charge == 0) {
            return null;
        }
        return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), errorType, molecule,
                getErrorDescription(1), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }
}
