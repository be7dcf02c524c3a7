package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * R-group query search: an R-group query (a root with R atoms and R-group definitions) matches a
 * target if one of the definite structures it stands for does. The definite structures are made
 * by putting a member of its R-group in the place of each R atom.
 */
public class RgSearch {

    /**
     * If set, R-group queries are not enumerated into definite structures; their R atoms then
     * match any atom.
     */
    public static boolean enumerationModeDisabled = false;

    /** The largest number of definite structures made of one query. */
    public static final int MAX_ENUMERATED = 1000;

    private RgSearch() {
    }

    /**
     * Returns the definite structures of an R-group query (at most {@link #MAX_ENUMERATED}), or
     * null if the query has R atoms without definition or too many structures.
     */
    public static List<Molecule> enumerate(RgMolecule query) {
        List<Molecule> out = new ArrayList<Molecule>();
        out.add(query.getRoot().cloneMolecule());
        boolean changed = true;
        while (changed) {
            changed = false;
            List<Molecule> next = new ArrayList<Molecule>();
            for (Molecule m : out) {
                int r = -1;
                for (int i = 0; i < m.getAtomCount() && r < 0; i++) {
                    if (m.getAtom(i).getAtno() == MolAtom.RGROUP) {
                        r = i;
                    }
                }
                if (r < 0) {
                    next.add(m);
                    continue;
                }
                changed = true;
                int g = query.findRgroupIndex(m.getAtom(r).getRgroup());
                if (g < 0) {
                    return null;
                }
                for (int j = 0; j < query.getRgroupMemberCount(g); j++) {
                    next.add(substitute(m, r, query.getRgroupMember(g, j)));
                    if (next.size() > MAX_ENUMERATED) {
                        return null;
                    }
                }
            }
            out = next;
        }
        return out;
    }

    /**
     * Puts a copy of an R-group member in the place of an R atom. The member atoms with
     * attachment bits (or attachment point atoms) take the bonds of the R atom in order.
     */
    static Molecule substitute(Molecule m, int r, Molecule member) {
        Molecule res = m.cloneMolecule();
        MolAtom ra = res.getAtom(r);
        Molecule mem = member.cloneMolecule();
        List<MolAtom> attach = new ArrayList<MolAtom>();
        List<MolAtom> points = new ArrayList<MolAtom>();
        for (int order = 1; order <= 2; order++) {
            for (int i = 0; i < mem.getAtomCount(); i++) {
                MolAtom a = mem.getAtom(i);
                if (a.getAtno() == MolAtom.RGROUP_ATTACHMENT && Math.max(1, a.getRgroupAttachmentPointOrder()) == order
                        && a.getBondCount() == 1) {
                    attach.add(a.getLigand(0));
                    points.add(a);
                } else if ((a.getAttach() & order) != 0) {
                    attach.add(a);
                }
            }
        }
        for (MolAtom p : points) {
            mem.removeAtom(p);
        }
        if (attach.isEmpty() && mem.getAtomCount() > 0) {
            attach.add(mem.getAtom(0));
        }
        IdentityHashMap<MolAtom, Boolean> added = new IdentityHashMap<MolAtom, Boolean>();
        for (int i = 0; i < mem.getAtomCount(); i++) {
            added.put(mem.getAtom(i), Boolean.TRUE);
        }
        res.fuse(mem);
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int k = 0; k < ra.getBondCount(); k++) {
            bonds.add(ra.getBond(k));
        }
        for (int k = 0; k < bonds.size(); k++) {
            MolBond b = bonds.get(k);
            MolAtom other = b.getOtherAtom(ra);
            if (added.containsKey(other)) {
                continue;
            }
            MolAtom to = attach.get(Math.min(k, attach.size() - 1));
            res.add(new MolBond(other, to, b.getType()));
        }
        res.removeAtom(ra);
        return res;
    }
}
