package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.util.RgroupInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * Result of the R-group checkers, holding the R-groups concerned as well.
 */
public class RgroupCheckerResult extends DefaultStructureCheckerResult {

    private final List<RgroupInfo> rgroups;

    public RgroupCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            List<RgroupInfo> rgroups, StructureCheckerErrorType errorType, Molecule molecule,
            String description, String name, String localMenuName, String helpText, Icon icon) {
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon);
        this.rgroups = rgroups;
    }

    /**
     * @return the R-groups concerned
     */
    public List<RgroupInfo> getRgroups() {
        return rgroups;
    }
}
