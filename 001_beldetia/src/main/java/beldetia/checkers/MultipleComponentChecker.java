package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects molecules of disconnected parts; the atoms and bonds of the parts other than the
 * largest one are reported.
 */
@CheckerInfo(name = "Multiple Component Checker",
        localMenuName = "Multiple Component",
        description = "Detects molecules containing disconnected parts",
        noErrorMessage = "No multiple component found",
        oneErrorMessage = "additional component found",
        moreErrorMessage = "additional components found",
        actionStringToken = "multicomponent")
public class MultipleComponentChecker extends AbstractStructureChecker {

    public MultipleComponentChecker() {
        super(StructureCheckerErrorType.MULTIPLE_COMPONENT);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (molecule.isReaction()) {
            return null;
        }
        int[][] fragments = molecule.getFragments();
        if (fragments.length < 2) {
            return null;
        }
        int largest = 0;
        for (int i = 1; i < fragments.length; i++) {
            if (fragments[i].length > fragments[largest].length) {
                largest = i;
            }
        }
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < fragments.length; i++) {
            if (i != largest) {
                for (int a : fragments[i]) {
                    atoms.add(molecule.getAtom(a));
                }
            }
        }
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            if (atoms.contains(bond.getAtom1())) {
                bonds.add(bond);
            }
        }
        return new DefaultStructureCheckerResult(this, atoms, bonds, errorType, molecule,
                getErrorDescription(fragments.length - 1), getName(), getLocalMenuName(), getHelpText(),
                getIcon());
    }
}
