package beldetia.checkers.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An R-group of a molecule as the R-group checkers see it: its id, the R-atoms referring to it,
 * its members and, for each R-atom, the index of the R-group whose member holds the atom (-1 for
 * the root structure).
 */
public class RgroupInfo {

    private final int id;
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<Integer> nests = new ArrayList<Integer>();
    private final List<Molecule> members = new ArrayList<Molecule>();
    private boolean valid = true;

    public RgroupInfo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public List<MolAtom> getAtoms() {
        return atoms;
    }

    public List<Integer> getNests() {
        return nests;
    }

    public List<Molecule> getMembers() {
        return members;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Collects the R-groups of a molecule: the defined ones in definition order, then the ones
     * only referred to by R-atoms.
     *
     * @return the R-groups, or null if the molecule has neither R-atoms nor R-group definitions
     */
    public static List<RgroupInfo> collectRgroups(Molecule molecule) {
        List<RgroupInfo> groups = new ArrayList<RgroupInfo>();
        Molecule root = molecule;
        if (molecule instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) molecule;
            root = rgmol.getRoot();
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                RgroupInfo info = new RgroupInfo(rgmol.getRgroupId(i));
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                    info.members.add(rgmol.getRgroupMember(i, j));
                }
                groups.add(info);
            }
        }
        addRatoms(groups, root, -1);
        int definedCount = groups.size();
        for (int g = 0; g < definedCount; g++) {
            for (Molecule member : new ArrayList<Molecule>(groups.get(g).members)) {
                addRatoms(groups, member, g);
            }
        }
        return groups.isEmpty() ? null : groups;
    }

    private static void addRatoms(List<RgroupInfo> groups, Molecule molecule, int nest) {
        if (molecule == null) {
            return;
        }
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getAtno() != MolAtom.RGROUP) {
                continue;
            }
            RgroupInfo info = null;
            for (RgroupInfo g : groups) {
                if (g.id == atom.getRgroup()) {
                    info = g;
                    break;
                }
            }
            if (info == null) {
                info = new RgroupInfo(atom.getRgroup());
                groups.add(info);
            }
            info.atoms.add(atom);
            info.nests.add(nest);
        }
    }

    /**
     * Returns the attachment orders of an R-atom's ligands, sorted.
     */
    public static List<Integer> collectAttachments(MolAtom ratom) {
        List<Integer> orders = new ArrayList<Integer>();
        for (int i = 0; i < ratom.getBondCount(); i++) {
            orders.add(ratom.getLigandOrder(ratom.getLigand(i)));
        }
        Collections.sort(orders);
        return orders;
    }

    /**
     * Returns the orders of the attachment points of an R-group member, sorted.
     */
    public static List<Integer> collectAttachments(Molecule member) {
        List<Integer> orders = new ArrayList<Integer>();
        for (int i = 0; i < member.getAtomCount(); i++) {
            MolAtom atom = member.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                orders.add(atom.getRgroupAttachmentPointOrder());
            }
        }
        Collections.sort(orders);
        return orders;
    }

    /**
     * Compares two attachment lists element by element, then by length.
     *
     * @return 0 if they are equal
     */
    public static int compare(List<Integer> a, List<Integer> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = a.get(i).compareTo(b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    }
}
