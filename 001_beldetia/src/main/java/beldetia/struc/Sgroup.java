package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import beldetia.struc.graphics.MBracket;

/**
 * A structural group of atoms of a molecule: abbreviations (superatoms), repeating units,
 * data attached to atoms, mixtures and the like. The group refers to atoms of its parent
 * molecule.
 */
public class Sgroup implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int ST_GENERIC_OLD = 0;
    public static final int ST_SUPERATOM = 1;
    public static final int ST_SRU = 2;
    public static final int ST_MONOMER = 3;
    public static final int ST_MER = 4;
    public static final int ST_COPOLYMER = 5;
    public static final int ST_CROSSLINK = 6;
    public static final int ST_MODIFICATION = 7;
    public static final int ST_MIXTURE = 8;
    public static final int ST_FORMULATION = 9;
    public static final int ST_DATA = 10;
    public static final int ST_ANY = 11;
    public static final int ST_GENERIC = 12;
    public static final int ST_COMPONENT = 13;
    public static final int ST_MULTICENTER = 14;
    public static final int ST_GRAFT = 15;
    public static final int ST_MULTIPLE = 16;

    /** No expanded/contracted state. */
    public static final int XSTATE_NONE = 0;
    /** Contracted. */
    public static final int XSTATE_C = 1;
    /** Expanded. */
    public static final int XSTATE_X = 2;
    /** Expanded, shown with the multiplier. */
    public static final int XSTATE_XC = 3;

    private final int type;
    private transient Molecule parentMolecule;
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private int xState = XSTATE_NONE;
    private String subscript;
    private String superscript;
    private String subType;
    private final List<MBracket> brackets = new ArrayList<MBracket>();
    private Sgroup parentSgroup;
    private final List<Sgroup> children = new ArrayList<Sgroup>();

    public Sgroup(Molecule parent, int type) {
        this.parentMolecule = parent;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the molfile name of the type ("SUP", "SRU", "DAT", ...).
     */
    public String getTypeName() {
        switch (type) {
            case ST_SUPERATOM:
                return "SUP";
            case ST_SRU:
                return "SRU";
            case ST_MONOMER:
                return "MON";
            case ST_MER:
                return "MER";
            case ST_COPOLYMER:
                return "COP";
            case ST_CROSSLINK:
                return "CRO";
            case ST_MODIFICATION:
                return "MOD";
            case ST_MIXTURE:
                return "MIX";
            case ST_FORMULATION:
                return "FOR";
            case ST_DATA:
                return "DAT";
            case ST_ANY:
                return "ANY";
            case ST_COMPONENT:
                return "COM";
            case ST_MULTICENTER:
                return "MULTICENTER";
            case ST_GRAFT:
                return "GRA";
            case ST_MULTIPLE:
                return "MUL";
            default:
                return "GEN";
        }
    }

    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    void setParentMolecule(Molecule m) {
        parentMolecule = m;
    }

    // ------------------------------------------------------------------ atoms

    public void add(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    public void remove(MolAtom a) {
        atoms.remove(a);
    }

    public boolean contains(MolAtom a) {
        return atoms.contains(a);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[atoms.size()]);
    }

    /**
     * Returns the atoms of the group and the bonds between them as a selection.
     */
    public SelectionMolecule getSgroupGraph() {
        SelectionMolecule s = new SelectionMolecule();
        for (MolAtom a : atoms) {
            s.add(a);
        }
        for (MolAtom a : atoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if (atoms.contains(b.getOtherAtom(a)) && !s.contains(b)) {
                    s.add(b);
                }
            }
        }
        return s;
    }

    /**
     * Returns the bonds between an atom of the group and an atom outside.
     */
    public MolBond[] findCrossingBonds() {
        List<MolBond> l = new ArrayList<MolBond>();
        for (MolAtom a : atoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if (!atoms.contains(b.getOtherAtom(a)) && !l.contains(b)) {
                    l.add(b);
                }
            }
        }
        return l.toArray(new MolBond[l.size()]);
    }

    // ------------------------------------------------------------------ display

    public int getXState() {
        return xState;
    }

    public void setXState(int s) {
        xState = s;
    }

    /**
     * True if the group can be shown contracted (abbreviations and multiple groups).
     */
    public boolean isExpandable() {
        return false;
    }

    public boolean isExpanded() {
        return xState != XSTATE_C;
    }

    /**
     * Expands the group; returns true if its state changed.
     */
    public boolean expand(int opts) {
        if (isExpandable() && xState == XSTATE_C) {
            xState = XSTATE_X;
            return true;
        }
        return false;
    }

    /**
     * Contracts the group; returns true if its state changed.
     */
    public boolean contract(int opts) {
        if (isExpandable() && xState != XSTATE_C) {
            xState = XSTATE_C;
            return true;
        }
        return false;
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String s) {
        subscript = s;
    }

    public String getSuperscript() {
        return superscript;
    }

    public void setSuperscript(String s) {
        superscript = s;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String s) {
        subType = s;
    }

    public void addBracket(MBracket b) {
        brackets.add(b);
    }

    public List<MBracket> getBrackets() {
        return brackets;
    }

    // ------------------------------------------------------------------ hierarchy

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    void setParentSgroup(Sgroup p) {
        parentSgroup = p;
    }

    public void addChildSgroup(Sgroup c) {
        if (!children.contains(c)) {
            children.add(c);
        }
        c.parentSgroup = this;
    }

    public void removeChildSgroup(Sgroup c) {
        children.remove(c);
        if (c.parentSgroup == this) {
            c.parentSgroup = null;
        }
    }

    public List<Sgroup> getChildSgroups() {
        return new ArrayList<Sgroup>(children);
    }

    public int getChildSgroupCount() {
        return children.size();
    }

    // ------------------------------------------------------------------ copies

    /**
     * Returns a new empty group of the same kind for another molecule.
     */
    protected Sgroup newInstance(Molecule m) {
        return new Sgroup(m, type);
    }

    /**
     * Copies the group's data (not atoms) into another group.
     */
    protected void copyTo(Sgroup sg) {
        sg.xState = xState;
        sg.subscript = subscript;
        sg.superscript = superscript;
        sg.subType = subType;
        sg.brackets.addAll(brackets);
    }

    /**
     * Returns a copy of the group for another molecule; atoms are mapped.
     */
    public Sgroup cloneSgroup(Molecule m, IdentityHashMap<MolAtom, MolAtom> amap) {
        Sgroup sg = newInstance(m);
        copyTo(sg);
        for (MolAtom a : atoms) {
            MolAtom c = amap.get(a);
            if (c != null) {
                sg.atoms.add(c);
            }
        }
        return sg;
    }

    @Override
    public String toString() {
        return getTypeName() + (subscript != null ? " " + subscript : "") + " (" + atoms.size() + " atoms)";
    }
}
