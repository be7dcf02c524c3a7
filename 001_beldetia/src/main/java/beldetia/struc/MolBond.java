package beldetia.struc;

import java.io.Serializable;

/**
 * A bond between two atoms. The flags hold the bond type (lowest four bits), the wedge of the
 * first atom (0x30), the cis/trans state (0x1c0), the stereo-care bit (0x200), the topology
 * query (0xc00) and the reacting center (0xf000).
 */
public class MolBond implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;
    public static final int ANY = 8;
    public static final int COORDINATE = 9;
    public static final int CONJUGATED = 10;
    public static final int HYDROGEN = 11;

    public static final int TYPE_MASK = 0xf;
    /** Wedge at the first atom: up. */
    public static final int UP = 0x10;
    /** Wedge at the first atom: down. */
    public static final int DOWN = 0x20;
    /** Wavy bond: either up or down. */
    public static final int WAVY = 0x30;
    public static final int STEREO1_MASK = 0x30;
    public static final int CIS = 0x40;
    public static final int TRANS = 0x80;
    /** Cis or trans unspecified (crossed double bond). */
    public static final int CTUNKNOWN = CIS | TRANS;
    /** Query: cis or trans not given. */
    public static final int CTUNSPEC = 0x100;
    public static final int STEREO2_MASK = 0x1c0;
    public static final int STEREO_MASK = STEREO1_MASK | STEREO2_MASK;
    public static final int STEREO_CARE = 0x200;
    public static final int TOPOLOGY_RING = 0x400;
    public static final int TOPOLOGY_CHAIN = 0x800;
    public static final int TOPOLOGY_MASK = 0xc00;
    public static final int REACTING_CENTER_MASK = 0xf000;

    MolAtom atom1;
    MolAtom atom2;
    private int flags;
    private String querystr;
    private int setSeq;
    private boolean selected;
    /** Reference ligands of the stored cis/trans flags (for 0D structures). */
    MolAtom ctAtom1;
    MolAtom ctAtom4;

    transient MoleculeGraph parent;
    transient int indexHint = -1;

    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    /**
     * @param flags bond type, possibly with stereo flags
     */
    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        atom1 = a1;
        atom2 = a2;
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public void setAtom1(MolAtom a) {
        replaceAtom(atom1, a);
    }

    public void setAtom2(MolAtom a) {
        replaceAtom(atom2, a);
    }

    /**
     * Replaces an end of the bond, keeping the atoms' bond lists in step when the bond is in a
     * molecule.
     */
    public void replaceAtom(MolAtom old, MolAtom a) {
        boolean linked = old != null && old.getBondTo(getOtherAtom(old)) == this;
        if (linked) {
            old.removeBond(this);
        }
        if (atom1 == old) {
            atom1 = a;
        } else if (atom2 == old) {
            atom2 = a;
        }
        if (linked && a != null) {
            a.addBond(this);
        }
        changed();
    }

    /**
     * Returns the atom at the other end, or null if a is not an end of the bond.
     */
    public MolAtom getOtherAtom(MolAtom a) {
        if (a == atom1) {
            return atom2;
        }
        if (a == atom2) {
            return atom1;
        }
        return null;
    }

    public boolean contains(MolAtom a) {
        return a == atom1 || a == atom2;
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int t) {
        flags = (flags & ~TYPE_MASK) | (t & TYPE_MASK);
        if (t != DOUBLE) {
            flags &= ~STEREO2_MASK;
        }
        changed();
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
        changed();
    }

    /**
     * Sets the bits of mask to those of f.
     */
    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
        changed();
    }

    public boolean isQuery() {
        int t = getType();
        return (t >= SINGLE_OR_DOUBLE && t <= ANY) || querystr != null
                || (flags & (TOPOLOGY_MASK | CTUNSPEC)) != 0;
    }

    public boolean isCoordinate() {
        return getType() == COORDINATE;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public void setParent(MoleculeGraph p) {
        parent = p;
    }

    private void changed() {
        if (parent != null) {
            parent.changed();
        }
    }

    /**
     * Returns the wedge of the bond seen from the given atom: the UP/DOWN/WAVY bits if the atom
     * is the first atom (where the wedge starts), else 0.
     */
    public int getStereo1(MolAtom a) {
        if (a == atom1) {
            return flags & STEREO1_MASK;
        }
        return 0;
    }

    // ---------------------------------------------------------------- cis/trans

    /**
     * Returns the reference ligand of the first atom for the cis/trans state: the one set with
     * {@link #setStereo2Flags}, else the first ligand of atom1 other than atom2.
     */
    public MolAtom getCTAtom1() {
        if (ctAtom1 != null && atom1.getBondTo(ctAtom1) != null) {
            return ctAtom1;
        }
        return firstOtherLigand(atom1, atom2);
    }

    /**
     * Returns the reference ligand of the second atom for the cis/trans state.
     */
    public MolAtom getCTAtom4() {
        if (ctAtom4 != null && atom2.getBondTo(ctAtom4) != null) {
            return ctAtom4;
        }
        return firstOtherLigand(atom2, atom1);
    }

    static MolAtom firstOtherLigand(MolAtom a, MolAtom not) {
        MolAtom best = null;
        int bestIdx = Integer.MAX_VALUE;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom l = a.getLigand(i);
            if (l == not) {
                continue;
            }
            int idx = a.parent != null ? a.parent.indexOf(l) : i;
            if (best == null || idx < bestIdx) {
                best = l;
                bestIdx = idx;
            }
        }
        return best;
    }

    /**
     * Stores the cis/trans state of a double bond relative to the ligands a1 (of atom1) and a4
     * (of atom2).
     *
     * @param stereo2 CIS, TRANS, CIS|TRANS (unknown) or 0
     */
    public void setStereo2Flags(MolAtom a1, MolAtom a4, int stereo2) {
        if (a1 != null && atom2.getBondTo(a1) != null && a1 != atom1) {
            MolAtom t = a1;
            a1 = a4;
            a4 = t;
        }
        ctAtom1 = a1;
        ctAtom4 = a4;
        setFlags(stereo2, STEREO2_MASK);
    }

    /**
     * Returns the cis/trans state (CIS, TRANS, CIS|TRANS for unknown, 0 if none) relative to
     * the reference ligands {@link #getCTAtom1()} and {@link #getCTAtom4()}: from the
     * coordinates if the molecule has them, else from the stored flags.
     */
    public int calcStereo2() {
        return calcStereo2(getCTAtom1(), getCTAtom4());
    }

    /**
     * Returns the cis/trans state relative to the given ligands a1 (of atom1 or atom2) and a4.
     */
    public int calcStereo2(MolAtom a1, MolAtom a4) {
        if (getType() != DOUBLE || a1 == null || a4 == null) {
            return 0;
        }
        int stored = flags & STEREO2_MASK;
        if ((stored & CTUNSPEC) != 0 || stored == CTUNKNOWN) {
            return stored;
        }
        if (a1 != null && atom2.getBondTo(a1) != null && a1 != atom1 && atom1.getBondTo(a1) == null) {
            MolAtom t = a1;
            a1 = a4;
            a4 = t;
        }
        int dim = parent != null ? parent.getDim() : 0;
        if (dim == 0 || !hasCoordinates()) {
            if (stored == 0) {
                return 0;
            }
            MolAtom r1 = ctAtom1 != null ? ctAtom1 : firstOtherLigand(atom1, atom2);
            MolAtom r4 = ctAtom4 != null ? ctAtom4 : firstOtherLigand(atom2, atom1);
            boolean flip = (r1 != a1) ^ (r4 != a4);
            return flip ? (stored == CIS ? TRANS : CIS) : stored;
        }
        if (isWiggly(atom1) || isWiggly(atom2)) {
            return CTUNKNOWN;
        }
        if (dim == 3) {
            return calcStereo2In3D(a1, a4);
        }
        double s = side(a1) * side(a4);
        if (s == 0) {
            return CTUNKNOWN;
        }
        return s > 0 ? CIS : TRANS;
    }

    private boolean isWiggly(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (b != this && (b.getFlags() & STEREO1_MASK) == WAVY && b.getAtom1() == a) {
                return true;
            }
        }
        return false;
    }

    private boolean hasCoordinates() {
        return atom1.getX() != atom2.getX() || atom1.getY() != atom2.getY() || atom1.getZ() != atom2.getZ();
    }

    /**
     * Which side of the bond axis a point lies on in 2D (sign of the cross product).
     */
    private double side(MolAtom a) {
        double ax = atom2.getX() - atom1.getX();
        double ay = atom2.getY() - atom1.getY();
        double px = a.getX() - atom1.getX();
        double py = a.getY() - atom1.getY();
        double c = ax * py - ay * px;
        return Math.abs(c) < 1e-6 ? 0 : Math.signum(c);
    }

    /**
     * Returns the cis/trans state in 3D: the sign of the dot product of the two ligand
     * directions projected perpendicular to the bond axis.
     */
    private int calcStereo2In3D(MolAtom a1, MolAtom a4) {
        double ax = atom2.getX() - atom1.getX();
        double ay = atom2.getY() - atom1.getY();
        double az = atom2.getZ() - atom1.getZ();
        double l2 = ax * ax + ay * ay + az * az;
        double[] p = perp(a1, atom1, ax, ay, az, l2);
        double[] q = perp(a4, atom2, ax, ay, az, l2);
        double d = p[0] * q[0] + p[1] * q[1] + p[2] * q[2];
        return Math.abs(d) < 1e-6 ? CTUNKNOWN : (d > 0 ? CIS : TRANS);
    }

    private static double[] perp(MolAtom a, MolAtom base, double ax, double ay, double az, double l2) {
        double px = a.getX() - base.getX(), py = a.getY() - base.getY(), pz = a.getZ() - base.getZ();
        double t = (px * ax + py * ay + pz * az) / l2;
        return new double[] {px - t * ax, py - t * ay, pz - t * az};
    }

    /**
     * Returns the length of the bond from the atom coordinates.
     */
    public double getLength() {
        double dx = atom1.getX() - atom2.getX();
        double dy = atom1.getY() - atom2.getY();
        double dz = atom1.getZ() - atom2.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** X coordinate of the bond's middle. */
    public double getX() {
        return (atom1.getX() + atom2.getX()) / 2;
    }

    public double getY() {
        return (atom1.getY() + atom2.getY()) / 2;
    }

    public double getZ() {
        return (atom1.getZ() + atom2.getZ()) / 2;
    }

    /**
     * Returns a copy of the bond between other atoms.
     */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2, flags);
        copyTo(b);
        return b;
    }

    /**
     * Copies flags and labels (not the ends) into another bond.
     */
    protected void copyTo(MolBond b) {
        b.flags = flags;
        b.querystr = querystr;
        b.setSeq = setSeq;
    }

    void copyCTRefs(MolBond b, MolAtom newCt1, MolAtom newCt4) {
        b.ctAtom1 = newCt1;
        b.ctAtom4 = newCt4;
    }

    @Override
    public Object clone() {
        return cloneBond(atom1, atom2);
    }

    @Override
    public String toString() {
        return "MolBond(" + atom1 + "-" + atom2 + ", type " + getType() + ")";
    }
}
