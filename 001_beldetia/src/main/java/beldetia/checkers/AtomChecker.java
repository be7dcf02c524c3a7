package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Super class of checkers which detect problems on the basis of single atoms.
 */
public abstract class AtomChecker extends ComponentChecker<MolAtom> {

    public AtomChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    @Override
    protected int getComponentCount(Molecule molecule) {
        return molecule.getAtomCount();
    }

    @Override
    protected MolAtom getComponent(Molecule molecule, int index) {
        return molecule.getAtom(index);
    }

    /**
     * Returns null if <code>atoms</code> is empty, otherwise a result highlighting the atoms.
     */
    @Override
    protected StructureCheckerResult createResult(Molecule molecule, List<MolAtom> atoms) {
        return atoms.isEmpty() ? null : new DefaultStructureCheckerResult(this, atoms,
                new ArrayList<MolBond>(), errorType, molecule, getErrorDescription(atoms.size()),
                getName(), getLocalMenuName(), getHelpText(), getIcon());
    }
}
