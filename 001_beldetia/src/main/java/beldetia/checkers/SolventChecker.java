package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Detects common solvents, recognized by their formula, appearing as components beside a larger
 * main component.
 */
@CheckerInfo(name = "Solvent Checker",
        localMenuName = "Solvent",
        description = "Detects common solvents appearing by a main component",
        noErrorMessage = "No solvent found",
        oneErrorMessage = "solvent found",
        moreErrorMessage = "solvents found",
        actionStringToken = "solvent")
public class SolventChecker extends AbstractStructureChecker {

    /**
     * Water, methanol, ethanol and dimethyl ether, acetone, DMSO, DMF, dichloromethane,
     * chloroform, tetrachloromethane, THF, acetonitrile, benzene, toluene, ethyl acetate and
     * dioxane, diethyl ether, hexane, isopropanol, pyridine, acetic acid.
     */
    private static final Set<String> SOLVENT_FORMULAS = new HashSet<String>(Arrays.asList(
            "H2O", "CH4O", "C2H6O", "C3H6O", "C2H6OS", "C3H7NO", "CH2Cl2", "CHCl3", "CCl4", "C4H8O",
            "C2H3N", "C6H6", "C7H8", "C4H8O2", "C4H10O", "C6H14", "C3H8O", "C5H5N", "C2H4O2"));

    public SolventChecker() {
        super(StructureCheckerErrorType.SOLVENT);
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
        int count = 0;
        for (int i = 0; i < fragments.length; i++) {
            if (i == largest || fragments[i].length >= fragments[largest].length) {
                continue;
            }
            Molecule fragment = new Molecule();
            molecule.clonecopy(fragments[i], fragment);
            if (SOLVENT_FORMULAS.contains(fragment.getFormula())) {
                count++;
                for (int a : fragments[i]) {
                    atoms.add(molecule.getAtom(a));
                }
            }
        }
        if (count == 0) {
            return null;
        }
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < molecule.getBondCount(); i++) {
            if (atoms.contains(molecule.getBond(i).getAtom1())) {
                bonds.add(molecule.getBond(i));
            }
        }
        return new DefaultStructureCheckerResult(this, atoms, bonds, errorType, molecule,
                getErrorDescription(count), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }
}
