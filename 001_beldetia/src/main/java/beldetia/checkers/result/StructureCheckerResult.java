package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * The problem a structure checker found in a molecule.
 */
public interface StructureCheckerResult {

    /** @return the checker that produced this result */
    StructureChecker getSource();

    /** @return the checked molecule */
    Molecule getMolecule();

    /** @return the atoms concerned */
    List<MolAtom> getAtoms();

    /** @return the bonds concerned */
    List<MolBond> getBonds();

    /** @return the type of the problem */
    StructureCheckerErrorType getErrorType();

    /** @return the description of the problem, e.g. "2 isotopes found" */
    String getDescription();

    /** @return the name of the checker */
    String getName();

    /** @return the short name of the checker for menus */
    String getLocalMenuName();

    /** @return the help text of the checker */
    String getHelpText();

    /** @return the icon of the checker */
    Icon getIcon();
}
