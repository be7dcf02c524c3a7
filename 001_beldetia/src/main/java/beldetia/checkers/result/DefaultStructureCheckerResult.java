package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * Result holding the atoms and bonds a checker found.
 */
public class DefaultStructureCheckerResult implements StructureCheckerResult {

    private final StructureChecker source;
    private final List<MolAtom> atoms;
    private final List<MolBond> bonds;
    private final StructureCheckerErrorType errorType;
    private final Molecule molecule;
    private final String description;
    private final String name;
    private final String localMenuName;
    private final String helpText;
    private final Icon icon;

    public DefaultStructureCheckerResult(StructureChecker source, List<MolAtom> atoms,
            List<MolBond> bonds, StructureCheckerErrorType errorType, Molecule molecule,
            String description, String name, String localMenuName, String helpText, Icon icon) {
        this.source = source;
        this.atoms = atoms;
        this.bonds = bonds;
        this.errorType = errorType;
        this.molecule = molecule;
        this.description = description;
        this.name = name;
        this.localMenuName = localMenuName;
        this.helpText = helpText;
        this.icon = icon;
    }

    @Override
    public StructureChecker getSource() {
        return source;
    }

    @Override
    public Molecule getMolecule() {
        return molecule;
    }

    @Override
    public List<MolAtom> getAtoms() {
        return atoms;
    }

    @Override
    public List<MolBond> getBonds() {
        return bonds;
    }

    @Override
    public StructureCheckerErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLocalMenuName() {
        return localMenuName;
    }

    @Override
    public String getHelpText() {
        return helpText;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return name + ": " + description;
    }
}
