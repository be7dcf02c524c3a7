package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Super class of detectors, which detect problems on the basis of examined bond single items.
 */
public abstract class BondChecker extends ComponentChecker<MolBond> {
    /**
     * Constructs a new BondChecker.
     *
     * @param errorType the type of error this component checker detects
     */
    public BondChecker(StructureCheckerErrorType errorType){
        super(errorType);

    }

    /**
     * {@inheritDoc}
     * <br>This method returns molecule.getBondCount().
     */
    @Override
    protected int getComponentCount(Molecule molecule) {
        return molecule.getBondCount();
    }

    /**
     * {@inheritDoc}
     * <br>This method returns molecule.getBond(index).
     */
    @Override
    protected MolBond getComponent(Molecule molecule, int index) {
        return molecule.getBond(index);
    }

    /**
     * {@inheritDoc}
     * <br>This method returns null, if <code>bonds</code> is empty. Otherwise it creates and returns
     * a new DefaultStructureCheckerResult instance.
     */
    @Override
    protected StructureCheckerResult createResult(Molecule molecule, List<MolBond> bonds) {
        // A null result means no error was found. Only bonds are highlighted, so the atom list is
        // empty, and the message is chosen from the number of flagged bonds.
        return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(
        		this,
        		new ArrayList<MolAtom>(),
        		bonds,
        		errorType,
        		molecule,
        		getErrorDescription(bonds.size()),
        		getName(),
                getLocalMenuName(),
                getHelpText(),
                getIcon());
    }
}
