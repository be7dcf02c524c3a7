package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A reaction: reactant, agent and product molecules and the reaction arrow. The atoms of the
 * reaction are those of its components in this order (reactants, agents, products). Without
 * components it behaves as a plain molecule (its root).
 */
public class RxnMolecule extends RgMolecule {
    private static final long serialVersionUID = 1L;

    public static final int REACTANTS = 0;
    public static final int AGENTS = 1;
    public static final int PRODUCTS = 2;

    /** Arrow types. */
    public static final int REGULAR = 0;
    public static final int EQUILIBRIUM = 1;
    public static final int RESONANCE = 2;
    public static final int RETROSYNTHETIC = 3;

    @SuppressWarnings("unchecked")
    private List<Molecule>[] components = new List[] {new ArrayList<Molecule>(), new ArrayList<Molecule>(),
        new ArrayList<Molecule>()};
    private DPoint3[] arrow;
    private int arrowType = REGULAR;
    private transient SelectionMolecule union;
    private transient long unionCC = -1;

    public RxnMolecule() {
    }

    /**
     * Returns the molecule as a reaction: the molecule itself, the root of an R-group
     * molecule if that is a reaction, else null.
     */
    public static RxnMolecule getReaction(Molecule m) {
        if (m instanceof RxnMolecule) {
            return (RxnMolecule) m;
        }
        if (m instanceof RgMolecule && ((RgMolecule) m).getRoot() instanceof RxnMolecule) {
            return (RxnMolecule) ((RgMolecule) m).getRoot();
        }
        return null;
    }

    private boolean hasComponents() {
        return !components[0].isEmpty() || !components[1].isEmpty() || !components[2].isEmpty();
    }

    @Override
    public boolean isReaction() {
        return hasComponents();
    }

    private long componentCC() {
        long cc = getRoot().getGrinvCC() * 31;
        for (List<Molecule> l : components) {
            cc = cc * 31 + l.size();
            for (Molecule m : l) {
                cc = cc * 31 + m.getGrinvCC();
            }
        }
        return cc;
    }

    @Override
    protected MoleculeGraph graph() {
        if (components == null || !hasComponents()) {
            return getRoot();
        }
        long cc = componentCC();
        if (union == null || unionCC != cc) {
            SelectionMolecule u = new SelectionMolecule();
            u.setDim(getRoot().getDim());
            List<Molecule> all = new ArrayList<Molecule>();
            all.add(getRoot());
            for (List<Molecule> l : components) {
                all.addAll(l);
            }
            for (Molecule m : all) {
                for (int i = 0; i < m.getAtomCount(); i++) {
                    u.add(m.getAtom(i));
                }
                u.setDim(Math.max(u.getDim(), m.getDim()));
            }
            for (Molecule m : all) {
                for (int i = 0; i < m.getBondCount(); i++) {
                    u.add(m.getBond(i));
                }
            }
            union = u;
            unionCC = cc;
        }
        return union;
    }

    @Override
    public long getGrinvCC() {
        return super.getGrinvCC() + (components == null ? 0 : componentCC());
    }

    // ------------------------------------------------------------------ components

    public int getComponentCount(int type) {
        return components[type].size();
    }

    public Molecule getComponent(int type, int i) {
        return components[type].get(i);
    }

    public int getReactantCount() {
        return components[REACTANTS].size();
    }

    public int getAgentCount() {
        return components[AGENTS].size();
    }

    public int getProductCount() {
        return components[PRODUCTS].size();
    }

    public Molecule getReactant(int i) {
        return components[REACTANTS].get(i);
    }

    public Molecule getAgent(int i) {
        return components[AGENTS].get(i);
    }

    /**
     * Returns the i-th product, or null if there is none.
     */
    public Molecule getProduct(int i) {
        return i < components[PRODUCTS].size() ? components[PRODUCTS].get(i) : null;
    }

    public Molecule[] getReactants() {
        return components[REACTANTS].toArray(new Molecule[0]);
    }

    public Molecule[] getProducts() {
        return components[PRODUCTS].toArray(new Molecule[0]);
    }

    public Molecule[] getAgents() {
        return components[AGENTS].toArray(new Molecule[0]);
    }

    /**
     * Adds a component.
     *
     * @param m the molecule
     * @param type {@link #REACTANTS}, {@link #AGENTS} or {@link #PRODUCTS}
     */
    public void addComponent(Molecule m, int type) {
        components[type].add(m);
        if (m.getDim() > getRoot().getDim()) {
            getRoot().setDim(m.getDim());
        }
        changed();
    }

    public void addComponent(Molecule m, int type, boolean b) {
        addComponent(m, type);
    }

    public void removeComponent(int type, int i) {
        components[type].remove(i);
        changed();
    }

    /**
     * Returns the component type (REACTANTS, AGENTS, PRODUCTS) an atom belongs to, -1 if none.
     */
    public int getComponentType(MolAtom a) {
        for (int t = 0; t < 3; t++) {
            for (Molecule m : components[t]) {
                if (m.contains(a)) {
                    return t;
                }
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ arrow

    public DPoint3[] getReactionArrow() {
        return arrow;
    }

    public void setReactionArrow(DPoint3[] a) {
        arrow = a;
    }

    public void setReactionArrow(DPoint3 start, DPoint3 end) {
        arrow = new DPoint3[] {start, end};
    }

    public int getReactionArrowType() {
        return arrowType;
    }

    public void setReactionArrowType(int t) {
        arrowType = t;
    }

    // ------------------------------------------------------------------ chemistry and copies

    @Override
    public void aromatize(int method) {
        super.aromatize(method);
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                m.aromatize(method);
            }
        }
    }

    @Override
    public boolean dearomatize() {
        boolean ok = super.dearomatize();
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                ok &= m.dearomatize();
            }
        }
        return ok;
    }

    @Override
    public void implicitizeHydrogens(int f) {
        super.implicitizeHydrogens(f);
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                m.implicitizeHydrogens(f);
            }
        }
    }

    @Override
    public void addExplicitHydrogens(int f) {
        super.addExplicitHydrogens(f);
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                m.addExplicitHydrogens(f);
            }
        }
    }

    /** The space between the components of a 2D reaction, and the shortest arrow. */
    private static final double GAP = 1.5;
    private static final double ARROW = 3;

    /**
     * Cleans the components; in 2D they are then laid out side by side, reactants left and
     * products right of the arrow, agents above it.
     */
    @Override
    public void clean(int dim, String opts) {
        super.clean(dim, opts);
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                m.clean(dim, opts);
            }
        }
        if (dim == 2 && hasComponents()) {
            double x1 = row(components[REACTANTS], 0, 0, false);
            double x2 = Math.max(x1 + ARROW, row(components[AGENTS], x1 + GAP, GAP / 2, true));
            setReactionArrow(new DPoint3(x1, 0, 0), new DPoint3(x2, 0, 0));
            row(components[PRODUCTS], x2 + GAP, 0, false);
        }
    }

    /**
     * Moves the molecules side by side from x on, centred on the height y (or with their bottom
     * on y), and returns the x a gap past the last one.
     */
    private static double row(List<Molecule> l, double x, double y, boolean above) {
        for (Molecule m : l) {
            DPoint3[] box = m.getEnclosingCube();
            m.moveBy(new DPoint3(x - box[0].x, y - (above ? box[0].y : (box[0].y + box[1].y) / 2), 0));
            x += box[1].x - box[0].x + GAP;
        }
        return x;
    }

    @Override
    public void valenceCheck() {
        super.valenceCheck();
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                m.valenceCheck();
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        if (components != null) {
            for (List<Molecule> l : components) {
                l.clear();
            }
        }
    }

    @Override
    public void clearForImport(String fmt) {
        super.clearForImport(fmt);
        arrow = null;
        arrowType = REGULAR;
    }

    @Override
    public void clonecopy(MoleculeGraph g) {
        super.clonecopy(g);
        if (g instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) g;
            for (int t = 0; t < 3; t++) {
                r.components[t].clear();
                for (Molecule m : components[t]) {
                    r.components[t].add(m.cloneMolecule());
                }
            }
            r.arrow = arrow == null ? null : new DPoint3[] {new DPoint3(arrow[0]), new DPoint3(arrow[1])};
            r.arrowType = arrowType;
            r.changed();
        }
    }

    @Override
    public MoleculeGraph getGraphUnion() {
        return hasComponents() ? graph() : super.getGraphUnion();
    }
}
