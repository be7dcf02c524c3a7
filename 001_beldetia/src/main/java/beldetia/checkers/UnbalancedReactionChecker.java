package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detects reactions with orphan atoms: heavy atoms of an element that occurs a different number of
 * times on the reactant and the product side.
 */
@CheckerInfo(name = "Unbalanced Reaction Checker",
        localMenuName = "Unbalanced Reaction",
        description = "Detects reactions with orphan atoms",
        noErrorMessage = "No unbalanced reaction found",
        oneErrorMessage = "orphan atom found",
        moreErrorMessage = "orphan atoms found",
        actionStringToken = "unbalancedreaction")
public class UnbalancedReactionChecker extends AbstractStructureChecker {

    public UnbalancedReactionChecker() {
        super(StructureCheckerErrorType.UNBALANCED_REACTION);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        RxnMolecule reaction = RxnMolecule.getReaction(molecule);
        if (reaction == null) {
            return null;
        }
        Map<Integer, Integer> balance = new HashMap<Integer, Integer>();
        count(reaction.getReactants(), balance, 1);
        count(reaction.getProducts(), balance, -1);
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (Molecule[] side : new Molecule[][] {reaction.getReactants(), reaction.getProducts()}) {
            for (Molecule component : side) {
                for (int i = 0; i < component.getAtomCount(); i++) {
                    MolAtom atom = component.getAtom(i);
                    Integer b = balance.get(atom.getAtno());
                    if (b != null && b != 0) {
                        atoms.add(atom);
                    }
                }
            }
        }
        return atoms.isEmpty() ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(),
                errorType, molecule, getErrorDescription(atoms.size()), getName(), getLocalMenuName(),
                getHelpText(), getIcon());
    }

    private static void count(Molecule[] components, Map<Integer, Integer> balance, int sign) {
        for (Molecule component : components) {
            for (int i = 0; i < component.getAtomCount(); i++) {
                int atno = component.getAtom(i).getAtno();
                if (atno > 1) {
                    balance.merge(atno, sign, Integer::sum);
                }
            }
        }
    }
}
