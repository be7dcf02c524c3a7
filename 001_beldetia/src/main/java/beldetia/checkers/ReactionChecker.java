package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Super class of checkers that run a molecule checker on each reactant and product of a reaction
 * and report the components whose result is not acceptable.
 */
public abstract class ReactionChecker extends AbstractStructureChecker {

    private final StructureChecker componentChecker;

    /**
     * @param errorType the type of error detected
     * @param componentChecker the checker run on each reaction component
     */
    public ReactionChecker(StructureCheckerErrorType errorType, StructureChecker componentChecker) {
        super(errorType);
        this.componentChecker = componentChecker;
    }

    /**
     * Returns null for molecules that are not reactions.
     */
    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        RxnMolecule reaction = RxnMolecule.getReaction(molecule);
        if (reaction == null) {
            return null;
        }
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        List<MolBond> bonds = new ArrayList<MolBond>();
        int errors = 0;
        List<Molecule> components = new ArrayList<Molecule>();
        for (Molecule m : reaction.getReactants()) {
            components.add(m);
        }
        for (Molecule m : reaction.getProducts()) {
            components.add(m);
        }
        for (Molecule component : components) {
            StructureCheckerResult result = componentChecker.check(component);
            if (result != null && !isCorrect(result)) {
                errors++;
                atoms.addAll(result.getAtoms());
                bonds.addAll(result.getBonds());
            }
        }
        return errors == 0 ? null : new DefaultStructureCheckerResult(this, atoms, bonds, errorType,
                molecule, getErrorDescription(errors), getName(), getLocalMenuName(), getHelpText(),
                getIcon());
    }

    /**
     * @param result the result of the component checker on one reaction component
     * @return true if the component is acceptable in spite of the result
     */
    protected abstract boolean isCorrect(StructureCheckerResult result);
}
