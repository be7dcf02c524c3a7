package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.RgroupInfo;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Adds the missing attachment points to R-group members of a single atom, the only location where
 * they can be: the attachment orders of the R-group's first R-atom.
 */
@FixerInfo(name = "Fix R-group Attachment Fixer",
        description = "Adds missing attachment points to members with single location",
        actionStringToken = "fixrgroupattachment",
        errorTypes = StructureCheckerErrorType.RGROUP_ATTACHMENT_ERROR)
public class FixRgroupAttachmentFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        if (!(result instanceof RgroupCheckerResult)) {
            return false;
        }
        boolean fixed = false;
        for (RgroupInfo rgroup : ((RgroupCheckerResult) result).getRgroups()) {
            if (rgroup.getAtoms().isEmpty()) {
                continue;
            }
            List<Integer> orders = RgroupInfo.collectAttachments(rgroup.getAtoms().get(0));
            for (Molecule member : rgroup.getMembers()) {
                if (member.getAtomCount() == 1 && RgroupInfo.collectAttachments(member).isEmpty()) {
                    for (int order : orders) {
                        MolImportUtil.addCleanedRgroupAttachmentPoint(member.getAtom(0), order, MolBond.SINGLE);
                    }
                    fixed = true;
                }
            }
        }
        return fixed;
    }
}
