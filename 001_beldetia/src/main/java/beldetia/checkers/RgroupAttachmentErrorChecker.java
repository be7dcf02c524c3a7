package beldetia.checkers;

import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.RgroupInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects molecules containing incorrectly attached R-groups.
 * The R-atoms of an R-group must have the same attachments, and every member of the R-group must have
 * the same attachments as the R-atoms. If the R-group has no R-atoms, every member must have the same
 * attachments as the first member.
 */
@CheckerInfo(name = "R-group Attachment Error Checker", localMenuName = "R-group Attachment Error", description = "Detects molecules containing invalid R-group attachments", noErrorMessage = "No R-group attachment errors found", oneErrorMessage = "R-group has attachment error", moreErrorMessage = "R-groups have attachment errors", severity = CheckerSeverity.ERROR, actionStringToken = "rgroupattachmenterror")
public class RgroupAttachmentErrorChecker extends AbstractStructureChecker {

    /**
     * {@link RgroupAttachmentErrorChecker} constructor creating an instance with default settings.
     */
    public RgroupAttachmentErrorChecker() {
        super(StructureCheckerErrorType.RGROUP_ATTACHMENT_ERROR);
    }

    /**
     * Locate errornous R-groups.
     *
     * @param molecule the molecule to be checked
     * @return the result holding the erroneous R-groups, or null if no errors have been found.
     */
    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<RgroupInfo> rgroups;
        List<RgroupInfo> rerrors = new ArrayList<>();
        boolean bError;

        // collect the R-groups of the molecule
        rgroups = RgroupInfo.collectRgroups(molecule);
        // A null list from collectRgroups means there is nothing to check.
        if (rgroups == null) {
            return null;
        }
        RgroupInfo rgroup;
        for (int ri = 0; ri < rgroups.size(); ++ri) {
            bError = false;
            // the attachments of the R-atoms must match
            List<Integer> attorder = null;
            List<MolAtom> atoms = rgroups.get(ri).getAtoms();
            for (int ai = 0; ai < atoms.size(); ++ai) {
                // The first R-atom sets the reference attachment order and every later one is
                // compared with it. The first mismatch stops the comparison.
                if (attorder == null) {
                    attorder = RgroupInfo.collectAttachments(atoms.get(ai));
                } else {
                    List<Integer> ai_attorder = RgroupInfo.collectAttachments(atoms.get(ai));
                    if (RgroupInfo.compare(attorder, ai_attorder) != 0) {
                        bError = true;
                        break;
                    }
                }
            }
            // A fresh RgroupInfo with the same id collects only what is to be highlighted, not the
            // whole group.
            rgroup = new RgroupInfo(rgroups.get(ri).getId());
            if (bError) {
                // RGroup is erroneous
                // all atoms must be highlighted
                for (MolAtom atom : atoms) {
                    rgroup.getAtoms().add(atom);
                }
                // all members will be highlighted
                for (Molecule member : rgroups.get(ri).getMembers()) {
                    rgroup.getMembers().add(member);
                }
                rerrors.add(rgroup);
                // the members of this R-group are not checked further
                continue;
            }
            // check the members against the R-atom attachments, or against the first member if there are no R-atoms
            List<Integer> mattorder = attorder;
            for (int mi = 0; mi < rgroups.get(ri).getMembers().size(); ++mi) {
                Molecule member = rgroups.get(ri).getMembers().get(mi);
                // With no R-atoms, mattorder stays null until the first member sets it. That first
                // member is never flagged on its own.
                if (mattorder == null) {
                    // take the first member
                    mattorder = RgroupInfo.collectAttachments(member);
                    continue;
                }
                // check the remaining members
                List<Integer> mi_attorder = RgroupInfo.collectAttachments(member);
                if (RgroupInfo.compare(mattorder, mi_attorder) != 0) {
                    // Without R-atoms the group has no reference order of its own, so one mismatch
                    // marks every member and ends the member loop.
                    if (attorder == null) {
                        rgroup.getMembers().clear();
                        // all members will be highlighted
                        for (Molecule m : rgroups.get(ri).getMembers()) {
                            rgroup.getMembers().add(m);
                        }
                        bError = true;
                        break;
                    }
                    // When compared against R-atom attachments, only the differing members are
                    // marked, and the loop goes on to the rest.
                    rgroup.getMembers().add(member);
                    bError = true;
                }
            }
            if (bError) {
                // The R-atoms are highlighted for member errors as well, even though none of them
                // mismatched.
                if (rgroup.getAtoms().isEmpty()) {
                    // all atoms must be highlighted
                    rgroup.getAtoms().addAll(atoms);
                }
                rerrors.add(rgroup);
            }
        }
        if (rerrors.isEmpty()) {
            return null;
        }
        List<MolAtom> atoms = new ArrayList<>();
        List<MolBond> bonds = new ArrayList<>();
        for (RgroupInfo rinfo : rerrors) {
            // collect the atoms for highlight
            for (MolAtom atom : rinfo.getAtoms()) {
                atoms.add(atom);
            }
            // collect the member atoms and bonds for highlight
            for (Molecule member : rinfo.getMembers()) {
                for (int i = 0; i < member.getAtomCount(); ++i) {
                    atoms.add(member.getAtom(i));
                }
                for (int i = 0; i < member.getBondCount(); ++i) {
                    bonds.add(member.getBond(i));
                }
            }
        }
        // The message count is the number of erroneous R-groups, not of atoms.
        return new RgroupCheckerResult(this, atoms, bonds, rerrors,
                StructureCheckerErrorType.RGROUP_ATTACHMENT_ERROR, molecule, getErrorDescription(rerrors.size()),
                getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

}
