package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Detects molecules containing orphan attachment atoms.
 * The orphan attachment atoms are the isolated atoms of an attachment fragment
 * or the attachment atoms having more than one bond.
 */
@CheckerInfo(name = "R-group Orphan Attachment Error Checker", localMenuName = "R-group Orphan Attachment Error", description = "Detects molecules containing orphan attachments", noErrorMessage = "No orphan attachments found", oneErrorMessage = "Orphan attachment", moreErrorMessage = "orphan attachments", severity = CheckerSeverity.ERROR, actionStringToken = "rgrouporphanattachmenterror")
public class RgroupOrphanAttachmentErrorChecker extends AbstractStructureChecker {

    /**
     * {@link RgroupOrphanAttachmentErrorChecker} constructor creating an instance with default settings
     */
    public RgroupOrphanAttachmentErrorChecker() {
        super(StructureCheckerErrorType.RGROUP_ORPHAN_ATTACHMENT_ERROR);
    }

    /**
     * Locate orphan attachment atoms.
     *
     * @param molecule the molecule to be checked
     * @return the result holding the detected errors, or null if no errors have been found.
     */
    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (!(molecule instanceof RgMolecule)) {
            return null;
        }
        Set<MolAtom> atoms = new HashSet<>();
        Set<MolBond> bonds = new HashSet<>();
        int errorCount = 0;
        RgMolecule rgmol = (RgMolecule) molecule;
        int rgroupCount = rgmol.getRgroupCount();
        // Only R-group members are scanned. Atoms of the root structure are never checked here.
        for (int i = 0; i < rgroupCount; i++) {
            int memberCount = rgmol.getRgroupMemberCount(i);
            for (int j = 0; j < memberCount; j++) {
                Molecule member = rgmol.getRgroupMember(i, j);
                int atomCount = member.getAtomCount();
                for (int k = 0; k < atomCount; k++) {
                    MolAtom atom = member.getAtom(k);
                    if (atom.getAtno() != MolAtom.RGROUP_ATTACHMENT) {
                        continue;
                    }
                    // attachment atom without bond, with more than one bond or bonded to another attachment atom
                    int bondCount = atom.getBondCount();
                    // One bond is an error only if the neighbour is also an attachment atom. Zero bonds, or
                    // two or more, are always an error.
                    switch (bondCount) {
                        case 1:
                            MolAtom ligand = atom.getBond(0).getOtherAtom(atom);
                            if (ligand.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                                atoms.add(atom);
                                atoms.add(ligand);
                                bonds.add(atom.getBond(0));
                                // Both ends of such a bond are visited in turn, so one bond adds
                                // two to errorCount. The sets still keep each atom and bond only
                                // once.
                                errorCount++;
                            }
                            break;
                        case 0:
                        default:
                            atoms.add(atom);
                            // For zero bonds this loop adds nothing, and only the atom is marked.
                            for (int t = 0; t < bondCount; t++) {
                                bonds.add(atom.getBond(t));
                            }
                            errorCount++;
                            break;
                    }
                }
            }
        }
        if (errorCount == 0) {
            return null;
        }
        return new DefaultStructureCheckerResult(this, new ArrayList<>(atoms), new ArrayList<>(bonds), StructureCheckerErrorType.RGROUP_ORPHAN_ATTACHMENT_ERROR, molecule, getErrorDescription(errorCount), getName(),
                getLocalMenuName(), getHelpText(), getIcon());
    }

}
