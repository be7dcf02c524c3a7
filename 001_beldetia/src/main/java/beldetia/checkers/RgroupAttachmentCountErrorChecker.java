package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Detects molecules containing atoms with mismatching attachment counts on fragment boundary.
 * If an R-group member has less attachment than the attachment count of an R-group atom the R-group member is marked.
 * If an R-group member has more attachment than the attachment count of the fragment atom it is not considered as a problem.
 */
@CheckerInfo(name = "R-group Attachment Count Error Checker", localMenuName = "R-group Attachment Count Error", description = "Detects molecules containing inconsistent R-group attachment counts", noErrorMessage = "No R-group attachment count errors found", oneErrorMessage = "R-group definition member has attachment count error", moreErrorMessage = "R-group definition members have attachment count errors", severity = CheckerSeverity.ERROR, actionStringToken = "rgroupattachmentcounterror")
public class RgroupAttachmentCountErrorChecker extends AbstractStructureChecker {

    /**
     * {@link RgroupAttachmentCountErrorChecker} constructor creating an instance with default settings.
     */
    public RgroupAttachmentCountErrorChecker() {
        super(StructureCheckerErrorType.RGROUP_ATTACHMENT_COUNT_ERROR);
    }

    /**
     * Performs the functional checking on a molecule.
     *
     * @param molecule The molecule to be checked.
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
        // R-atoms are taken from the graph union, not only from the molecule's own atom list.
        MoleculeGraph union = molecule.getGraphUnion();
        int atomCount = union.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = union.getAtom(i);
            if (atom.getAtno() != MolAtom.RGROUP) {
                continue;
            }
            int rid = atom.getRgroup();
            int index = rgmol.findRgroupIndex(rid);
            // An R-atom whose id has no R-group definition is skipped.
            if (index == -1) {
                continue;
            }
            int ratomBondCount = atom.getBondCount();
            int memberCount = rgmol.getRgroupMemberCount(index);
            for (int j = 0; j < memberCount; j++) {
                Molecule member = rgmol.getRgroupMember(index, j);
                // Single-atom members are never compared by attachment count. Only a lone RGROUP_ATTACHMENT
                // atom counts as an error, and that atom is marked by itself.
                if (member.getAtomCount() == 1) {
                    if (member.getAtom(0).getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                        atoms.add(member.getAtom(0));
                        errorCount++;
                    }
                    continue;
                }
                int attachmentCount = MolImportUtil.countAttachments(member);
                // Fewer attachments than R-atom bonds is an error; more is accepted. Example: for
                // an R-atom with two bonds, a member with one attachment fails and a member with
                // three passes.
                if (attachmentCount < ratomBondCount) {
                    addAtomWithBonds(atoms, bonds, atom);
                    addAttachments(atoms, member);
                    // errorCount counts each failing pair of R-atom and member, while the sets
                    // drop repeats. The reported count can therefore exceed the number of distinct
                    // highlighted atoms.
                    errorCount++;
                }
            }
        }
        if (errorCount == 0) {
            return null;
        }
        return new DefaultStructureCheckerResult(this, new ArrayList<>(atoms), new ArrayList<>(bonds),
                StructureCheckerErrorType.RGROUP_ATTACHMENT_COUNT_ERROR, molecule, getErrorDescription(errorCount),
                getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

    /**
     * Add an atom to the atom list and the related bond to the bond list.
     *
     * @param atoms the list that will be added to the atom
     * @param bonds the list that will be added to the bonds
     * @param atom  the atom for which to add the bonds
     */
    private static void addAtomWithBonds(Set<MolAtom> atoms, Set<MolBond> bonds, MolAtom atom) {
        atoms.add(atom);
        int bondCount = atom.getBondCount();
        for (int i = 0; i < bondCount; ++i) {
            bonds.add(atom.getBond(i));
        }
    }

    /**
     * Add the attachments of the given molecule to the given set.
     *
     * @param atoms the set to which to add the attachments
     * @param member the molecule
     */
    private static void addAttachments(Set<MolAtom> atoms, Molecule member) {
        MolAtom[] attachments = MolImportUtil.getAttachments(member);
        for (MolAtom attachment : attachments) {
            atoms.add(attachment);
        }
    }
}
