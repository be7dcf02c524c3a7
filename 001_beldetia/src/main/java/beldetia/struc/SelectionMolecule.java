package beldetia.struc;

/**
 * A graph that refers to atoms and bonds of other graphs (a selection, a fragment or a union
 * of parts) without taking them over: their parent and bond lists stay as they are.
 */
public class SelectionMolecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    public SelectionMolecule() {
    }

    @Override
    protected boolean isOwner() {
        return false;
    }

    private transient java.util.IdentityHashMap<Object, Integer> index;
    private transient long indexCC = -1;

    /**
     * Looks atoms and bonds up in a table that is made again when the selection changes.
     */
    private Integer lookup(Object o) {
        if (index == null || indexCC != getGrinvCC()) {
            index = new java.util.IdentityHashMap<Object, Integer>();
            for (int i = 0; i < atomCount; i++) {
                index.put(theAtoms[i], i);
            }
            for (int i = 0; i < bondCount; i++) {
                index.put(theBonds[i], i);
            }
            indexCC = getGrinvCC();
        }
        return index.get(o);
    }

    @Override
    public int indexOf(MolAtom a) {
        if (atomCount < 16) {
            return super.indexOf(a);
        }
        Integer i = lookup(a);
        return i == null ? -1 : i;
    }

    @Override
    public int indexOf(MolBond b) {
        if (bondCount < 16) {
            return super.indexOf(b);
        }
        Integer i = lookup(b);
        return i == null ? -1 : i;
    }

    /**
     * Returns the bonds of an atom that are in this selection.
     */
    @Override
    protected MolBond[] getBonds(MolAtom atom) {
        java.util.List<MolBond> l = new java.util.ArrayList<MolBond>();
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            if (indexOf(b) >= 0) {
                l.add(b);
            }
        }
        return l.toArray(new MolBond[l.size()]);
    }

    @Override
    public Object clone() {
        SelectionMolecule g = new SelectionMolecule();
        clonecopy(g);
        return g;
    }

    /**
     * Copies the references (not the atoms) into another selection; into an owning graph the
     * atoms and bonds are copied.
     */
    @Override
    public void clonecopy(MoleculeGraph g) {
        if (g instanceof SelectionMolecule) {
            g.clear();
            g.setDim(getDim());
            for (int i = 0; i < getAtomCount(); i++) {
                g.add(getAtom(i));
            }
            for (int i = 0; i < getBondCount(); i++) {
                g.add(getBond(i));
            }
        } else {
            super.clonecopy(g);
        }
    }
}
