package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Detects abbreviated groups, the expanded or the contracted ones or both.
 */
@CheckerInfo(name = "Abbreviated Group Checker",
        localMenuName = "Abbreviated Group",
        description = "Detects abbreviated groups",
        noErrorMessage = "No abbreviated group found",
        oneErrorMessage = "abbreviated group found",
        moreErrorMessage = "abbreviated groups found",
        actionStringToken = "abbrevgroup")
public class AbbreviatedGroupChecker extends AbstractStructureChecker {

    public static final String PROPERTY_KEY_EXPANDED = "expanded";
    public static final String PROPERTY_KEY_CONTRACTED = "contracted";

    @Persistent(alias = PROPERTY_KEY_EXPANDED)
    private boolean detectExpanded = true;

    @Persistent(alias = PROPERTY_KEY_CONTRACTED)
    private boolean detectContracted = true;

    public AbbreviatedGroupChecker() {
        super(StructureCheckerErrorType.ABBREVIATED_GROUP);
    }

    /**
     * A missing key turns that detection off.
     */
    public AbbreviatedGroupChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.ABBREVIATED_GROUP);
        detectExpanded = Boolean.parseBoolean(params.get(PROPERTY_KEY_EXPANDED));
        detectContracted = Boolean.parseBoolean(params.get(PROPERTY_KEY_CONTRACTED));
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        int count = 0;
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            if (molecule.getSgroup(i) instanceof SuperatomSgroup) {
                SuperatomSgroup group = (SuperatomSgroup) molecule.getSgroup(i);
                boolean expanded = group.isExpanded();
                if ((expanded && detectExpanded) || (!expanded && detectContracted)) {
                    count++;
                    for (MolAtom atom : group.getAtomArray()) {
                        atoms.add(atom);
                    }
                }
            }
        }
        return count == 0 ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(),
                errorType, molecule, getErrorDescription(count), getName(), getLocalMenuName(),
                getHelpText(), getIcon());
    }
}
