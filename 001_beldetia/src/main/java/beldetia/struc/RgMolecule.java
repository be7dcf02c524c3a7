package beldetia.struc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A molecule with R-groups: a root structure whose R-atoms ({@link MolAtom#RGROUP}) refer to
 * R-group definitions, each a list of member molecules. The atoms and bonds of the RgMolecule
 * itself are those of the root, and so are its S-groups; {@link #getGraphUnion()} holds root
 * and members together.
 */
public class RgMolecule extends Molecule {
    private static final long serialVersionUID = 1L;

    /** One R-group definition: its number, members and R-logic. */
    private static final class Rgroup implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        int id;
        List<Molecule> members = new ArrayList<Molecule>();
        /**
         * The R-logic packed into one number: the R-group number in bits 0-14, the then-R flag
         * at bit 15, the then-R number in bits 16-30 and rest-H at bit 31.
         */
        int rlogic;
        /** Occurrence range such as "&gt;0" or "1-3". */
        String range = ">0";
    }

    private Molecule root = new Molecule();
    private List<Rgroup> rgroups = new ArrayList<Rgroup>();

    public RgMolecule() {
        useSgroupsOf(root);
    }

    // ------------------------------------------------------------------ root

    public Molecule getRoot() {
        return root;
    }

    public MoleculeGraph getRootG() {
        return root;
    }

    public void setRoot(Molecule m) {
        root = m == null ? new Molecule() : m;
        useSgroupsOf(root);
        changed();
    }

    /**
     * The graph that holds this molecule's own atoms and bonds.
     */
    protected MoleculeGraph graph() {
        return root;
    }

    // ------------------------------------------------------------------ R-groups

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupId(int i) {
        return rgroups.get(i).id;
    }

    /**
     * Returns the index of the R-group with the given number, -1 if there is none.
     */
    public int findRgroupIndex(int id) {
        for (int i = 0; i < rgroups.size(); i++) {
            if (rgroups.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    public int getRgroupMemberCount(int i) {
        return rgroups.get(i).members.size();
    }

    public Molecule getRgroupMember(int i, int j) {
        return rgroups.get(i).members.get(j);
    }

    public Molecule getRgroupMemberG(int i, int j) {
        return getRgroupMember(i, j);
    }

    /**
     * Adds a member to the R-group with the given number (made if needed). Returns the index of
     * the R-group.
     */
    public int addRgroup(int id, Molecule member) {
        int i = findRgroupIndex(id);
        Rgroup g;
        if (i < 0) {
            g = new Rgroup();
            g.id = id;
            int k = 0;
            while (k < rgroups.size() && rgroups.get(k).id < id) {
                k++;
            }
            rgroups.add(k, g);
            i = k;
        } else {
            g = rgroups.get(i);
        }
        if (member != null) {
            g.members.add(member);
        }
        changed();
        return i;
    }

    public void removeRgroup(int i) {
        rgroups.remove(i);
        changed();
    }

    public void removeRgroupMember(int i, int j) {
        rgroups.get(i).members.remove(j);
        changed();
    }

    /**
     * Returns the number of the R-group a member molecule belongs to, -1 if none.
     */
    public int rgroupIdOf(MoleculeGraph member) {
        for (Rgroup g : rgroups) {
            for (Molecule m : g.members) {
                if (m == member) {
                    return g.id;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the number of the R-group whose member contains the atom, -1 if none.
     */
    public int rgroupIdOf(MolAtom a) {
        for (Rgroup g : rgroups) {
            for (Molecule m : g.members) {
                if (m.contains(a)) {
                    return g.id;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the R-logic of the i-th R-group packed into one number: the R-group number in
     * bits 0-14, the then-R flag at bit 15, the number of the R-group that must then be present
     * in bits 16-30 and the rest-H flag at bit 31 (0 if no logic is set).
     */
    public int getRlogic(int i) {
        return rgroups.get(i).rlogic;
    }

    /**
     * Sets the R-logic of the i-th R-group, packed as {@link #getRlogic(int)} returns it.
     */
    public void setRlogic(int i, int f) {
        rgroups.get(i).rlogic = f;
    }

    public String getRlogicRange(int i) {
        return rgroups.get(i).range;
    }

    public void setRlogicRange(int i, String range) {
        rgroups.get(i).range = range;
    }

    /**
     * Returns the root with every R-group member: a selection over their atoms and bonds.
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        SelectionMolecule u = new SelectionMolecule();
        u.setDim(getDim());
        MoleculeGraph r = graph();
        for (int i = 0; i < r.getAtomCount(); i++) {
            u.add(r.getAtom(i));
        }
        for (Rgroup g : rgroups) {
            for (Molecule m : g.members) {
                for (int i = 0; i < m.getAtomCount(); i++) {
                    u.add(m.getAtom(i));
                }
            }
        }
        for (int i = 0; i < r.getBondCount(); i++) {
            u.add(r.getBond(i));
        }
        for (Rgroup g : rgroups) {
            for (Molecule m : g.members) {
                for (int i = 0; i < m.getBondCount(); i++) {
                    u.add(m.getBond(i));
                }
            }
        }
        return u;
    }

    // ------------------------------------------------------------------ graph on the root

    @Override
    public int getAtomCount() {
        return graph().getAtomCount();
    }

    @Override
    public int getBondCount() {
        return graph().getBondCount();
    }

    @Override
    public MolAtom getAtom(int i) {
        return graph().getAtom(i);
    }

    @Override
    public MolBond getBond(int i) {
        return graph().getBond(i);
    }

    @Override
    public int indexOf(MolAtom a) {
        return graph().indexOf(a);
    }

    @Override
    public int indexOf(MolBond b) {
        return graph().indexOf(b);
    }

    @Override
    public void add(MolAtom a) {
        graph().add(a);
    }

    @Override
    public void add(MolBond b) {
        graph().add(b);
    }

    @Override
    protected void addBond0(MolBond b) {
        graph().add(b);
    }

    @Override
    public void setAtom(int i, MolAtom a) {
        graph().setAtom(i, a);
    }

    @Override
    public void setBond(int i, MolBond b) {
        graph().setBond(i, b);
    }

    @Override
    public void insertAtom(int i, MolAtom a) {
        graph().insertAtom(i, a);
    }

    @Override
    public void removeAtom(int i) {
        MolAtom a = getAtom(i);
        graph().removeAtom(i);
        for (int k = getSgroupCount() - 1; k >= 0; k--) {
            getSgroup(k).remove(a);
        }
    }

    @Override
    public void removeBond(int i) {
        graph().removeBond(i);
    }

    @Override
    public void clear() {
        graph().clear();
        rgroups.clear();
        changed();
    }

    @Override
    void releaseAll() {
        graph().releaseAll();
    }

    @Override
    public void fuse(MoleculeGraph g, boolean check) {
        graph().fuse(g, check);
    }

    @Override
    public int getDim() {
        return graph() == null ? 0 : graph().getDim();
    }

    @Override
    public void setDim(int d) {
        if (graph() != null) {
            graph().setDim(d);
        }
    }

    private long ownCC;

    @Override
    public void changed() {
        ownCC++;
    }

    @Override
    public long getGrinvCC() {
        long cc = ownCC + graph().getGrinvCC();
        for (Rgroup g : rgroups) {
            for (Molecule m : g.members) {
                cc += m.getGrinvCC();
            }
        }
        return cc;
    }

    // ------------------------------------------------------------------ chemistry on every part

    @Override
    public void aromatize(int method) {
        root.aromatize(method);
        for (Rgroup g : rgroups) {
            for (Molecule m : g.members) {
                m.aromatize(method);
            }
        }
    }

    @Override
    public boolean dearomatize() {
        boolean ok = root.dearomatize();
        for (Rgroup g : rgroups) {
            for (Molecule m : g.members) {
                ok &= m.dearomatize();
            }
        }
        return ok;
    }

    @Override
    public void implicitizeHydrogens(int f) {
        root.implicitizeHydrogens(f);
        for (Rgroup g : rgroups) {
            for (Molecule m : g.members) {
                m.implicitizeHydrogens(f);
            }
        }
    }

    @Override
    public void addExplicitHydrogens(int f) {
        root.addExplicitHydrogens(f);
        for (Rgroup g : rgroups) {
            for (Molecule m : g.members) {
                m.addExplicitHydrogens(f);
            }
        }
    }

    @Override
    public void clean(int dim, String opts) {
        root.clean(dim, opts);
        for (Rgroup g : rgroups) {
            for (Molecule m : g.members) {
                m.clean(dim, opts);
            }
        }
    }

    @Override
    public void valenceCheck() {
        root.valenceCheck();
        for (Rgroup g : rgroups) {
            for (Molecule m : g.members) {
                m.valenceCheck();
            }
        }
    }

    @Override
    public boolean isQuery() {
        return root.isQuery() || !rgroups.isEmpty();
    }

    // ------------------------------------------------------------------ copies

    @Override
    public void clonecopy(MoleculeGraph g) {
        if (g instanceof RgMolecule) {
            RgMolecule r = (RgMolecule) g;
            r.rgroups = new ArrayList<Rgroup>();
            r.root = root.cloneMolecule();
            r.useSgroupsOf(r.root);
            IdentityHashMap<MolAtom, MolAtom> amap = new IdentityHashMap<MolAtom, MolAtom>();
            for (int i = 0; i < root.getAtomCount(); i++) {
                amap.put(root.getAtom(i), r.root.getAtom(i));
            }
            for (Rgroup rg : rgroups) {
                Rgroup c = new Rgroup();
                c.id = rg.id;
                c.rlogic = rg.rlogic;
                c.range = rg.range;
                for (Molecule m : rg.members) {
                    c.members.add(m.cloneMolecule());
                }
                r.rgroups.add(c);
            }
            copyMoleculeData(r, amap);
            r.changed();
        } else {
            super.clonecopy(g);
        }
    }

    /**
     * Returns a copy of the root with the R-group definitions fused in (as separate fragments).
     */
    public Molecule toMoleculeWithMembers() {
        Molecule m = root.cloneMolecule();
        for (Rgroup g : rgroups) {
            for (Molecule mem : g.members) {
                m.fuse(mem.cloneMolecule());
            }
        }
        return m;
    }
}
