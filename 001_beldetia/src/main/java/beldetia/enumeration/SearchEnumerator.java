package beldetia.enumeration;

import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates the structures a query stands for, feature by feature (the
 * ENUM_ constants of {@link SearchUtil}): each R-atom replaced by each member
 * of its R-group, and each atom list by each of its elements.
 * <p>
 * Stand-in for the Markush enumeration engine of the search: R-groups (without
 * R-logic) and atom lists are enumerated; link nodes, position variation,
 * bond lists, tautomers and homology groups are not, and a query with only
 * those features is not enumerable.
 */
public class SearchEnumerator extends MolEnumerator {

    /** Number of structures enumerated at most. */
    public static final int MAX_ENUMERATED = 100000;

    private final int features;
    private final Molecule query;
    private boolean markushSearch = false;
    private boolean origNeeded = false;
    private List<Molecule> results = null;
    private int next = 0;

    /**
     * @param features the features to enumerate, a combination of the ENUM_
     * constants of {@link SearchUtil}
     * @param query the query
     */
    public SearchEnumerator(int features, Molecule query) {
        this.features = features;
        this.query = query;
    }

    /**
     * Creates an enumerator of the structures of a Markush structure.
     */
    public static MolEnumerator createMarkushEnumerator(int features, Molecule markush) {
        return new SearchEnumerator(features, markush);
    }

    /**
     * Tells whether the query has a feature to enumerate.
     */
    public static boolean isEnumerable(Molecule query, int features) {
        if (query == null) {
            return false;
        }
        if ((features & SearchUtil.ENUM_RGROUPS) != 0 && hasRgroupAtom(query)) {
            return true;
        }
        if ((features & SearchUtil.ENUM_ATOM_LISTS) != 0) {
            Molecule m = root(query);
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (m.getAtom(i).getAtno() == MolAtom.LIST) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Molecule root(Molecule m) {
        return (m instanceof RgMolecule) ? ((RgMolecule) m).getRoot() : m;
    }

    private static boolean hasRgroupAtom(Molecule query) {
        if (!(query instanceof RgMolecule)) {
            return false;
        }
        RgMolecule rg = (RgMolecule) query;
        Molecule root = rg.getRoot();
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom a = root.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP && rg.findRgroupIndex(a.getRgroup()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether a Markush table is searched (the enumeration is the same). */
    public void setMarkushSearch(boolean markushSearch) {
        this.markushSearch = markushSearch;
    }

    /** Whether the query itself is returned first, before its enumerated forms. */
    public void setOrigNeeded(boolean origNeeded) {
        this.origNeeded = origNeeded;
    }

    @Override
    public boolean hasMoreElements() {
        enumerate();
        return next < results.size();
    }

    @Override
    public Molecule nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        return results.get(next++);
    }

    private void enumerate() {
        if (results != null) {
            return;
        }
        results = new ArrayList<Molecule>();
        if (origNeeded) {
            results.add(query);
        }
        List<Molecule> current = new ArrayList<Molecule>();
        if ((features & SearchUtil.ENUM_RGROUPS) != 0 && hasRgroupAtom(query)) {
            current.addAll(expandRgroups((RgMolecule) query));
        } else {
            current.add(root(query).cloneMolecule());
        }
        if ((features & SearchUtil.ENUM_ATOM_LISTS) != 0) {
            List<Molecule> expanded = new ArrayList<Molecule>();
            for (Molecule m : current) {
                expandLists(m, expanded);
            }
            current = expanded;
        }
        results.addAll(current);
    }

    /**
     * Replaces the R-atoms of the root, repeatedly (members may hold R-atoms),
     * by every member of their R-group.
     */
    private static List<Molecule> expandRgroups(RgMolecule rg) {
        List<Molecule> done = new ArrayList<Molecule>();
        List<Molecule> todo = new ArrayList<Molecule>();
        todo.add(rg.getRoot().cloneMolecule());
        while (!todo.isEmpty() && done.size() < MAX_ENUMERATED) {
            Molecule m = todo.remove(todo.size() - 1);
            int r = -1;
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (a.getAtno() == MolAtom.RGROUP && rg.findRgroupIndex(a.getRgroup()) >= 0) {
                    r = i;
                    break;
                }
            }
            if (r < 0) {
                done.add(m);
                continue;
            }
            int g = rg.findRgroupIndex(m.getAtom(r).getRgroup());
            for (int j = 0; j < rg.getRgroupMemberCount(g); j++) {
                todo.add(substitute(m, r, rg.getRgroupMember(g, j)));
            }
        }
        return done;
    }

    /**
     * Returns a copy of a molecule with its R-atom r replaced by a member: the
     * ligands of the R-atom are bound to the attachment atoms of the member in
     * the order of the attachment points.
     */
    private static Molecule substitute(Molecule m, int r, Molecule member) {
        Molecule result = m.cloneMolecule();
        MolAtom ratom = result.getAtom(r);
        Molecule part = member.cloneMolecule();
        List<MolAtom> ligands = new ArrayList<MolAtom>();
        List<Integer> types = new ArrayList<Integer>();
        List<Integer> orders = new ArrayList<Integer>();
        for (int i = 0; i < ratom.getBondCount(); i++) {
            MolBond b = ratom.getBond(i);
            MolAtom l = b.getOtherAtom(ratom);
            ligands.add(l);
            types.add(b.getType());
            orders.add(ratom.getLigandOrder(l));
        }
        result.removeAtom(r);
        List<MolAtom> partAtoms = new ArrayList<MolAtom>();
        for (int i = 0; i < part.getAtomCount(); i++) {
            partAtoms.add(part.getAtom(i));
        }
        result.fuse(part, false);
        for (int k = 0; k < ligands.size(); k++) {
            int bit = 1 << (orders.get(k) - 1);
            MolAtom attach = null;
            for (MolAtom pa : partAtoms) {
                if ((pa.getAttach() & bit) != 0) {
                    attach = pa;
                    break;
                }
            }
            if (attach == null && !partAtoms.isEmpty() && ligands.size() == 1) {
                attach = partAtoms.get(0);
            }
            if (attach != null) {
                result.add(new MolBond(ligands.get(k), attach, types.get(k)));
            }
        }
        for (MolAtom pa : partAtoms) {
            pa.setAttach(0);
        }
        return result;
    }

    /**
     * Adds to out every form of a molecule with its atom lists replaced by
     * their elements.
     */
    private static void expandLists(Molecule m, List<Molecule> out) {
        List<Molecule> todo = new ArrayList<Molecule>();
        todo.add(m);
        while (!todo.isEmpty() && out.size() < MAX_ENUMERATED) {
            Molecule cur = todo.remove(todo.size() - 1);
            int l = -1;
            for (int i = 0; i < cur.getAtomCount(); i++) {
                if (cur.getAtom(i).getAtno() == MolAtom.LIST) {
                    l = i;
                    break;
                }
            }
            if (l < 0) {
                out.add(cur);
                continue;
            }
            int[] list = cur.getAtom(l).getList();
            for (int k = list.length - 1; k >= 0; k--) {
                Molecule c = cur.cloneMolecule();
                c.getAtom(l).setAtno(list[k]);
                todo.add(c);
            }
        }
    }
}
