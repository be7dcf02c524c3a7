/*
 * Validates Markush structures before expansion and prepares the fragments an expansion graph is
 * built from. checkMarkush throws UnsupportedMarkushException on the first unsupported construct
 * it finds. addAttachment gives a fragment a new R-group attachment atom joined to a given atom by
 * a clone of the original bond. When a reference atom carries the "MARKUSH_ATOM_INDEX" property,
 * for example as written by setAtomIndexProperties, it also copies that atom's hydrogen state onto
 * the attachment as "IS_H". The remaining public methods normalize R-group members:
 * addMissingAttachments, convertAttachmentBonds and setIsHAttachmentProperties, all driven by how
 * the matching R-atom is bonded in the graph union.
 */
package beldetia.markush.graph;

import beldetia.checkers.RgroupAttachmentCountErrorChecker;
import beldetia.checkers.RgroupOrphanAttachmentErrorChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.StaticRgMoleculeUtil;
import beldetia.markush.MarkushDataProvider;
import beldetia.markush.MarkushDataProvider.IsHAtom;
import beldetia.markush.MarkushFeature;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class ExpansionGraphUtil {
    /**
     * Bond type 0 and the three either-or query types are all treated as bond lists; every other
     * type returns false.
     */
    public static boolean isBondList(MolBond bond) {
        switch (bond.getType()) {
            case 0:
            case MolBond.SINGLE_OR_DOUBLE:
            case MolBond.SINGLE_OR_AROMATIC:
            case MolBond.DOUBLE_OR_AROMATIC:
                return true;
            default:
                return false;
        }
    }

    /**
     * Same as the feature overload, with no feature stored on the attachment.
     */
    public static void addAttachment(MolAtom atom, MolBond bond,
                                     MoleculeGraph part, RgMolecule markush) {
        addAttachment(atom, bond, part, markush, null);
    }

    /**
     * The reference atom is the bond's other end. If atom is on neither end, refatom stays null,
     * and the attachment gets no coordinates and no IS_H state.
     */
    public static void addAttachment(MolAtom atom, MolBond bond,
                                     MoleculeGraph part, RgMolecule markush,
                                     MarkushFeature feature) {
        MolAtom refatom = null;
        if (bond.getAtom1() == atom) {
            refatom = bond.getAtom2();
        } else if (bond.getAtom2() == atom) {
            refatom = bond.getAtom1();
        }
        addAttachment(atom, bond, part, markush, feature, refatom);
    }

    public static void addAttachment(MolAtom atom, MolBond bond,
                                     MoleculeGraph part, RgMolecule markush,
                                     MarkushFeature feature, MolAtom refatom) {
        // Counts the attachments already in part. The new one is numbered after them, so a part
        // that already has two attachments gets attachment order 3.
        int count = MolImportUtil.countAttachments(part);

        // 138: attachment point atom
        MolAtom attachment = new MolAtom(MolAtom.RGROUP_ATTACHMENT);
        // -1 marks an atom with no counterpart in the Markush union, the same sentinel
        // setAtomIndexProperties writes for attachment atoms.
        attachment.putProperty("MARKUSH_ATOM_INDEX", -1);

        if (refatom != null) {
            // The attachment sits on the reference atom's coordinates, because it stands in for
            // that neighbour.
            attachment.setXYZ(refatom.getX(), refatom.getY(), refatom.getZ());

            // The property is cast to Integer and unboxed in the comparison below, so refatom must
            // carry it.
            Integer refindex = (Integer)refatom.getProperty("MARKUSH_ATOM_INDEX");
            // -1 means the reference atom is itself an attachment, with no union atom to resolve.
            if (refindex != -1) {
                IsHAtom isH = isHAtom(markush.getGraphUnion().getAtom(refindex), markush);
                // Only YES or MAYBE is stored; a missing IS_H property stands for NO.
                if (isH != IsHAtom.NO) {
                    attachment.putProperty("IS_H", isH);
                }
            }
        }

        if (feature != null) {
            attachment.putProperty("MARKUSH_FEATURE", feature);
        }

        attachment.setRgroupAttachmentPointOrder(count + 1);
        part.add(attachment);

        // The attachment is added to part before the cloned bond that joins atom to it, so that
        // both ends of the bond are already in the part.
        MolBond attachBond = bond.cloneBond(atom, attachment);
        part.add(attachBond);
    }

    public static void setFeatureInAttachments(MoleculeGraph m, MarkushFeature feature) {
        // Every attachment atom in m gets the feature, replacing any feature set before.
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            if (m.getAtom(i).getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                m.getAtom(i).putProperty("MARKUSH_FEATURE", feature);
            }
        }
    }

    public static void checkMarkush(Molecule mol) throws UnsupportedMarkushException {
        // The checks run in a fixed order and the first failure throws. The two R-group checks run
        // only for an RgMolecule.
        checkCrossingBonds(mol);
        checkMulticenters(mol);
        if (mol instanceof RgMolecule) {
            checkMultipleRAtomLigands((RgMolecule)mol);
            checkRgroups((RgMolecule)mol);
        }
    }

    /**
     * For each link node, its up to two outer bonds must not be bond lists and must share one
     * type. Repeating-unit s-groups follow the same rule for their crossing bonds. type stays -1
     * until the first bond is seen. For example, a link node with one single and one double outer
     * bond throws.
     */
    private static void checkCrossingBonds(Molecule mol) throws UnsupportedMarkushException {
        // link nodes ...
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = union.getAtom(i);
            if (atom.isLinkNode()) {
                int type = -1;
                for (int j = 0; j < 2; j++) {
                    // The outer index points into the atom's own bond list; -1 means that side has
                    // no outer bond.
                    int idx = atom.getLinkNodeOuterAtom(j);
                    if (idx != -1) {
                        MolBond bond = atom.getBond(idx);
                        if (isBondList(bond)) {
                            // The message reports the atom as a 1-based number, i + 1.
                            throw new UnsupportedMarkushException(
                                    "Link atom with bond list link bond is not supported (atom " +
                                    (i + 1) + ").");
                        }
                        if (type == -1) {
                            type = bond.getType();
                        } else if (type != bond.getType()) {
                            throw new UnsupportedMarkushException(
                                    "Link atom with different link bond types is not supported (atom " +
                                    (i + 1) + ").");
                        }
                    }
                }
            }
        }
        // s-groups
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getType() == Sgroup.ST_SRU) {
                int type = -1;
                MolBond[] xbonds = sg.findCrossingBonds();
                for (MolBond xbond : xbonds) {
                    if (isBondList(xbond)) {
                        throw new UnsupportedMarkushException(
                            "Repeating unit with bond list crossing bond is not supported.");
                    }
                    if (type == -1) {
                        type = xbond.getType();
                    } else if (type != xbond.getType()) {
                        throw new UnsupportedMarkushException(
                            "Repeating unit with different crossing bond types is not supported.");
                    }
                }
            }
        }
    }

    private static void checkMulticenters(Molecule mol) throws UnsupportedMarkushException {
        // Maps each atom of a multicenter s-group to the central-atom ligands already paired with
        // it. Seeing the same atom–ligand pair a second time, whether from another s-group or the
        // same one, is reported as overlap.
        HashMap<MolAtom, List<MolAtom>> multicenterAtoms = new HashMap<MolAtom, List<MolAtom>>();
        RgMolecule rgmol = mol instanceof RgMolecule ? (RgMolecule)mol : null;

        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            if (mol.getSgroup(i).getType() == Sgroup.ST_MULTICENTER) {
                MulticenterSgroup sg = (MulticenterSgroup)mol.getSgroup(i);
                for (int j = sg.getAtomCount() - 1; j >= 0; j--) {
                    MolAtom atom = sg.getAtom(j);
                    // The ligands come from the central atom, not from the member atom, so every
                    // member atom is paired with the same central ligand set.
                    for (MolAtom ligand : sg.getCentralAtom().getLigands()) {
                        if (multicenterAtoms.containsKey(atom)) {
                            if (multicenterAtoms.get(atom).contains(ligand)) {
                                throw new UnsupportedMarkushException(
                                    "Overlapping multicenters are not supported.");
                            } else {
                                multicenterAtoms.get(atom).add(ligand);
                            }
                        } else {
                            multicenterAtoms.put(atom, new ArrayList<MolAtom>());
                            multicenterAtoms.get(atom).add(ligand);
                        }
                    }
                    // 134: R-atom
                    if (rgmol != null && atom.getAtno() == MolAtom.RGROUP &&
                        rgmol.findRgroupIndex(atom.getRgroup()) != -1) {
                        throw new UnsupportedMarkushException(
                            "R-group within multicenter is not supported.");
                    }
                    if (atom.isLinkNode()) {
                        int idx0 = atom.getLinkNodeOuterAtom(0);
                        int idx1 = atom.getLinkNodeOuterAtom(1);
                        // A link node fails only when one of its outer neighbours lies inside the
                        // same multicenter s-group.
                        if ((idx0 != -1 && sg.indexOf(atom.getLigand(idx0)) != -1) ||
                            (idx1 != -1 && sg.indexOf(atom.getLigand(idx1)) != -1)) {
                            throw new UnsupportedMarkushException(
                                "Link atom within multicenter is not supported.");
                        }
                    }
                }
            }
        }
    }

    private static void checkMultipleRAtomLigands(RgMolecule mol) throws UnsupportedMarkushException {
        // Keyed by R-group id. The first R-atom seen for an id sets the reference bond types, and
        // each later R-atom with that id must match them exactly.
        Hashtable<Integer, int[]> rid2bondtypes = new Hashtable<Integer, int[]>();

        MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = union.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP && mol.findRgroupIndex(atom.getRgroup()) != -1) {
                int rid = atom.getRgroup();
                int[] bondtypes = rid2bondtypes.get(rid);
                if (bondtypes == null) {
                    rid2bondtypes.put(rid, getBondTypesInOrder(atom));
                } else if (!Arrays.equals(bondtypes, getBondTypesInOrder(atom))) {
                    throw new UnsupportedMarkushException("Multiple R-atoms: R" + rid +
                                                          " with different R-ligand bond types are not supported.");
                }
            }
        }
    }

    private static int[] getBondTypesInOrder(MolAtom atom) {
        // Slot k holds the type of the bond whose ligand has attachment order k + 1. The orders
        // must cover 1 to bondCount exactly once; a missing order leaves its slot at 0, and an
        // order outside that range goes out of bounds.
        int[] bondtypes = new int[atom.getBondCount()];
        for (int i = 0; i < bondtypes.length; i++) {
            MolAtom ligand = atom.getLigand(i);
            MolBond bond = atom.getBond(i);
            bondtypes[atom.getLigandOrder(ligand) - 1] = bond.getType();
        }
        return bondtypes;
    }

    private static void checkRgroups(Molecule mol) throws UnsupportedMarkushException {
        // Any result from the two R-group checkers means failure. Their descriptions are joined
        // with newlines and trimmed into one exception message, and checkAndWait returns only when
        // both checkers are done.
        List<StructureChecker> rgroupCheckers = new ArrayList<StructureChecker>();
        rgroupCheckers.add(new RgroupAttachmentCountErrorChecker());
        rgroupCheckers.add(new RgroupOrphanAttachmentErrorChecker());
        
        BasicCheckerRunner checkerRunner = new BasicCheckerRunner(rgroupCheckers);
        checkerRunner.setMolecule(mol);
        List<StructureCheckerResult> results = checkerRunner.checkAndWait();
        
        if (!results.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (StructureCheckerResult result : results) {
                sb.append(result.getDescription());
                sb.append("\n");
            }
            throw new UnsupportedMarkushException(sb.toString().trim());
        }
    }

    public static void setAtomIndexProperties(Molecule mol, String prop) {
        MoleculeGraph union = mol.getGraphUnion();
        // Each atom's value is its index in the graph union, or -1 for attachment atoms. Lookups
        // such as getGraphUnion().getAtom(index) stay correct only while the union keeps this atom
        // order.
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = union.getAtom(i);
            atom.putProperty(prop,
                             atom.getAtno() == MolAtom.RGROUP_ATTACHMENT ? -1 : i);
        }
    }

    public static void convertAttachmentBonds(RgMolecule mol) {
        Molecule root = mol.getRoot();
        MoleculeGraph union = mol.getGraphUnion();
        StaticRgMoleculeUtil srgmu = new StaticRgMoleculeUtil(mol);

        // Only bonds inside R-group members are visited, since root bonds are skipped. A bond that
        // touches an attachment atom takes the type of the R-atom bond with the same attachment
        // order. Example: if R1 has a double bond at order 1, a single bond to attachment 1 in a
        // member becomes double.
        for (int i = union.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = union.getBond(i);
            if (bond.getParent() != root) {
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                if (atom1.getAtno() == MolAtom.RGROUP_ATTACHMENT ||
                    atom2.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                    MolBond rbond = getRBond(mol, bond, union, srgmu);
                    if (rbond != null && rbond.getType() != bond.getType()) {
                        bond.setType(rbond.getType());
                    }
                }
            }
        }
    }

    public static void addMissingAttachments(RgMolecule mol) {
        // Only members made of exactly one atom are handled. The atom gets one attachment for each
        // bond of an R-atom carrying that R-group id, with the same ligand order and bond type,
        // and each new attachment is marked -1.
        for (int i = mol.getRgroupCount() - 1; i >= 0; i--) {
            for (int j = mol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                Molecule m = mol.getRgroupMember(i, j);
                if (m.getAtomCount() == 1) {
                    MolAtom atom = m.getAtom(0);
                    MolAtom ratom = getRAtom(mol, atom);
                    if (ratom != null) {
                        for(int k = ratom.getBondCount() - 1; k >= 0; k--) {
                            MolAtom rligand = ratom.getLigand(k);
                            MolBond rbond = ratom.getBond(k);
                            int order = ratom.getLigandOrder(rligand);
                            int type = rbond.getType();
                            MolAtom attachment =
                                MolImportUtil.addCleanedRgroupAttachmentPoint(atom, order, type);
                            attachment.putProperty("MARKUSH_ATOM_INDEX", -1);
                        }
                        // A hydrogen with mass number 0 that gained attachments has its charge set
                        // to 0.
                        if (atom.getAtno() == 1 && atom.getMassno() == 0) {
                            atom.setCharge(0);
                        }
                    }
                }
            }
        }
    }

    public static void setIsHAttachmentProperties(RgMolecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        int count = union.getAtomCount();
        // Every R-atom in the union is visited; R-atoms with undefined R-groups return early in
        // the helper.
        for (int i = 0; i < count; i++) {
            MolAtom atom = union.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) {
                setIsHAttachmentProperties(mol, atom);
            }
        }
    }

    private static void setIsHAttachmentProperties(RgMolecule mol, MolAtom ratom) {
        int i = mol.findRgroupIndex(ratom.getRgroup());
        if (i == -1) return;
        // isHStates[k] holds the hydrogen state of the ligand with attachment order k + 1. It is
        // then paired with the k-th entry of getAttachments, so that array must follow attachment
        // order.
        IsHAtom[] isHStates = new IsHAtom[ratom.getBondCount()];
        boolean found = false;

        for (int k = 0; k < isHStates.length; k++) {
            MolAtom ligand = ratom.getLigand(k);
            IsHAtom isH = isHAtom(ligand, mol);
            isHStates[ratom.getLigandOrder(ligand) - 1] = isH;
            if (isH != IsHAtom.NO) {
                found = true;
            }
        }

        // If no neighbour of the R-atom can be hydrogen, no member gets an IS_H property.
        if (!found) return;

        int memberCount = mol.getRgroupMemberCount(i);

        for (int j = 0; j < memberCount; j++) {
            Molecule m = mol.getRgroupMember(i, j);
            MolAtom[] attachments = MolImportUtil.getAttachments(m);
            for (int k = 0; k < attachments.length; k++) {
                if (isHStates[k] != IsHAtom.NO) {
                    attachments[k].putProperty("IS_H", isHStates[k]);
                }
            }
        }
    }

    // R-atoms are resolved recursively through their single-atom members
    private static IsHAtom isHAtom(MolAtom atom, RgMolecule mol) {
        // An undefined R-atom gives NO. For a defined one, a two-atom member is judged by its
        // non-attachment atom, recursively; a member of any other size counts as NO. YES needs
        // every member to be YES, any MAYBE returns at once, and a mix gives MAYBE. Example:
        // members H and CH3 give foundYes and foundNo, so MAYBE. An R-group with no members gives
        // NO.
        switch (atom.getAtno()) {
            case MolAtom.RGROUP:
                int i = mol.findRgroupIndex(atom.getRgroup());
                if (i == -1) return IsHAtom.NO;
                boolean foundNo = false;
                boolean foundYes = false;
                int memberCount = mol.getRgroupMemberCount(i);

                for (int j = 0; j < memberCount; j++) {
                    Molecule m = mol.getRgroupMember(i, j);
                    if (m.getAtomCount() == 2) {
                        MolAtom atom1 = m.getAtom(0);
                        MolAtom atom2 = m.getAtom(1);
                        MolAtom realAtom = atom1.getAtno() != MolAtom.RGROUP_ATTACHMENT ? atom1 : atom2;
                        switch (isHAtom(realAtom, mol)) {
                            case NO:    foundNo = true; break;
                            case YES:   foundYes = true; break;
                            case MAYBE: return IsHAtom.MAYBE;
                        }
                    } else {
                        foundNo = true;
                    }
                }

                if (foundYes) {
                    return foundNo ? IsHAtom.MAYBE : IsHAtom.YES;
                }
                return IsHAtom.NO;

            default:
                return MarkushDataProvider.isHAtom(atom);
        }
    }

    private static MolBond getRBond(RgMolecule mol, MolBond bond, MoleculeGraph union, StaticRgMoleculeUtil srgmu) {
        // One end of the bond is taken to be an attachment; if atom1 is not one, atom2 is used.
        MolAtom attachment =
            bond.getAtom1().getAtno() == MolAtom.RGROUP_ATTACHMENT
                    ? bond.getAtom1() : bond.getAtom2();

        int attachmentIndex = union.indexOf(attachment);
        // Only the first parent index is used as the owning R-atom. With no parent the method
        // returns null, and convertAttachmentBonds then leaves the bond alone.
        IntVector parentIndexes = srgmu.getParentIndexes(attachmentIndex);
        if (parentIndexes.size() == 0) return null;

        MolAtom ratom = union.getAtom(parentIndexes.get(0));
        int order = attachment.getRgroupAttachmentPointOrder();

        // Returns the R-atom bond whose ligand has the attachment's order, or null if no ligand
        // has that order.
        for (int i = ratom.getBondCount() - 1; i >= 0; i--) {
            MolAtom ligand = ratom.getLigand(i);
            if (ratom.getLigandOrder(ligand) == order) {
                return ratom.getBond(i);
            }
        }

        return null;
    }

    private static MolAtom getRAtom(RgMolecule mol, MolAtom atom) {
        // Returns the first R-atom in union order whose id matches; any further R-atoms with the
        // same id are ignored.
        int rid = mol.rgroupIdOf(atom);
        if (rid == -1) return null;

        MoleculeGraph union = mol.getGraphUnion();
        int count = union.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom a = union.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP && a.getRgroup() == rid) {
                return a;
            }
        }

        return null;
    }

    /**
     * Scans the selection's bonds rather than the atom's own bond list, so bonds to atoms outside
     * part are left out. Order follows part's bond order, and the array is empty if atom has no
     * bond in part.
     */
    public static MolBond[] getBonds(SelectionMolecule part, MolAtom atom) {
        List<MolBond> list = new ArrayList<MolBond>();
        int count = part.getBondCount();
        for (int i = 0; i < count; i++) {
            MolBond bond = part.getBond(i);
            if (bond.getAtom1() == atom || bond.getAtom2() == atom) {
                list.add(bond);
            }
        }
        return list.toArray(new MolBond[list.size()]);
    }
}
