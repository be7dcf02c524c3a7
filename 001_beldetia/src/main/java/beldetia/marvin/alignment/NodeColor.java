package beldetia.marvin.alignment;

import beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase;
import beldetia.marvin.alignment.AlignmentProperties.ColoringScheme;
import beldetia.marvin.modelling.mm.Dreiding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains information about weighting of pairs of node types
 * (as encoded by integer type numbers) and methods for testing matching
 * of a pair of types.
 *
 */
public abstract class NodeColor implements Serializable {
    /**
     * Node weights set up explicitly by the user.
     */
    private List<UserAdded> user;

    /**
     * The defined case when a weight is not explicitly specified.
     */
    private ColorNotSpecifiedCase notSpec =
            ColorNotSpecifiedCase.ACCEPT_ONLY_SAME;

    /**
     * This node color's scheme.
     */
    private ColoringScheme scheme;

    /**
     * Adding SHAPE to a type gives its shape-labelled code; labelled codes lie in [SHAPE,
     * 2*SHAPE).
     */
    public static final int SHAPE = Pharmacophore3D.SHAPE;

    /**
     * Constructor.
     *
     * @param s ColoringScheme
     */
    private NodeColor(ColoringScheme s) {
        this.scheme = s;
        // Atom type codes up to 61 must stay apart from the ring-center and shape codes. Otherwise
        // an atom type would test as a ring center or as shape-labelled.
        if (61 >= Pharmacophore3D.AROMATIC_RINGCENTER ||
                61 >= Pharmacophore3D.ALIPHATIC_RINGCENTER ||
                61 >= Pharmacophore3D.SHAPE) {
            throw new IllegalStateException(
                    "Extended atomtype conflicts with RingCenters or shape types");
        }

    }

    /**
     * A null or unlisted scheme matches no branch and ends in IllegalArgumentException.
     */
    public static NodeColor create(ColoringScheme s) {
        if (s == ColoringScheme.ATOM_TYPES) {
            return new AtomTypeColoring(s);
        } else if (s == ColoringScheme.EXTENDED_ATOMTYPES) {
            return new ExtendedAtomColoring(s);
        } else if (s == ColoringScheme.PHARMACOPHORE) {
            return new PharmacophoreColoring(s);
        } else if (s == ColoringScheme.SAME) {
            return new SameColoring(s);
        } else {
            throw new IllegalArgumentException("Invalid ColoringScheme.");
        }
    }

    public ColoringScheme getScheme() {
        return scheme;
    }

    /**
     * Returns the shape-labelled version of a given type. A shape label shifts the
     * type coding, thus a single type can have two values: original and shape-labelled.
     * For another NodeColor scheme, the shape-labelled versions
     * of types are different.
     *
     * @param type An integer corresponding to the type of a node.
     */
    int labelWithShape(int type) {
        // Example: type 7 becomes 7 + SHAPE. PharmacophoreColoring replaces this offset with
        // Pharmacophore3D's own labelling.
        return type + SHAPE;
    }

    /**
     * Private inner class representing a type-type interaction value.
     */
    private static class UserAdded {
        int type1;
        int type2;
        double weight;

        /**
         * Constructor.
         *
         * @param type1  An integer corresponding to a type of a node.
         * @param type2  An integer corresponding to another type of a node.
         * @param weight Weight of interaction.
         */
        UserAdded(int type1, int type2, double weight) {
            this.type1 = type1;
            this.type2 = type2;
            this.weight = weight;
        }
    }

    /**
     * Adds an interaction weight for a given pair of types: explicitly prior to calculation.
     *
     * @param type1 An integer corresponding to a type of a node.
     * @param type2 An integer corresponding to another type of a node.
     * @param w     Weight corresponding to the given types.
     */
    public void addWeight(int type1, int type2, double w) {
        // The list is created only on the first added weight, so null means no weight was ever
        // added. getWeight relies on that.
        if (user == null) {
            user = new ArrayList<UserAdded>();
        }
        user.add(new UserAdded(type1, type2, w));
    }

    /**
     * Sets the <CODE>notSpec</CODE> value.
     *
     * @param notSpec A constant value.
     * @see beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase
     */
    public void setNotSpec(ColorNotSpecifiedCase notSpec) {
        this.notSpec = notSpec;
    }

    /**
     * Gives the weight of two node type against each other.
     * If no weight is explicitly specified, then
     * 1 is the weight for equality of two not aromatic or aliphatic
     * ringcenters and 0 for nonequality.
     *
     * @param t1 An integer corresponding to a type of a node.
     * @param t2 An integer corresponding to another type of a node.
     * @return weight Weight of interaction between <CODE>t1</CODE> and <CODE>t2</CODE> types.
     */
    public double getWeight(int t1, int t2) throws AlignmentException {
        // DENY_IF_NOT_SPECIFIED throws only when no weight exists at all. Once any weight is
        // added, unmatched pairs get 0.
        if (notSpec == ColorNotSpecifiedCase.DENY_IF_NOT_SPECIFIED &&
                user == null) {
            throw new AlignmentException();
        }
        // EVERY_WEIGHT_IS_ONE ignores user weights. Any ring center on either side gives 0.
        if (notSpec == ColorNotSpecifiedCase.EVERY_WEIGHT_IS_ONE) {
            if (!(isAliphaticRingCenter(t1) || isAromaticRingCenter(t1)) &&
                    !(isAliphaticRingCenter(t2) || isAromaticRingCenter(t2))) {
                return 1.0;
            } else {
                return 0.0;
            }
        } else {
            if (user != null) {
                // The first matching entry in insertion order wins, so later entries for the same
                // pair never apply. Matching uses isSameType, so shape labels are ignored.
                for (Iterator<UserAdded> iter = user.iterator();
                     iter.hasNext(); ) {
                    UserAdded u = iter.next();
                    if (isSameType(u.type1, t1) && isSameType(u.type2, t2)) {
                        return u.weight;
                    }
                }
            }
            // Only ACCEPT_ONLY_SAME gives 1 for an unweighted same-type pair; every other
            // unmatched case gives 0.
            if (notSpec == ColorNotSpecifiedCase.ACCEPT_ONLY_SAME &&
                    isSameType(t1, t2)) {
                return 1.0;
            }
            return 0.0;
        }
    }

    /**
     * Adds all types to a bitset corresponding to a given type only duplicating the matching information. This can be used for speedups if
     * there are only a few matching combinations.
     *
     * @param b    Bitset to hold the types.
     * @param type An integer corresponding to a type of a node.
     */
    abstract BitSet markSingleTypes(BitSet b, int type);

    /**
     * Checks whether the given type is selected for finding mcs.
     *
     * @param t An integer corresponding to a type of a node.
     */
    public abstract boolean isSelected(int t);

    /**
     * This method checks whether the two types are the same, in case of compound types, like pharmacophore types,
     * if the two types have at least one common type, then the method returns with true. Shape labels do not matter.
     *
     * @param type1 An integer corresponding to a type of a node.
     * @param type2 An integer corresponding to another type of a node.
     */
    public abstract boolean isSameType(int type1, int type2);

    public abstract String getLabel();

    /**
     * Tests if two types are the same (disregarding their shape status)
     * or both of them are shape labelled.
     *
     * @param t1 An integer corresponding to a type of a node.
     * @param t2 An integer corresponding to another type of a node.
     */
    public boolean isSameTypeOrBothShapeLabelled(int t1, int t2) {
        return isSameType(t1, t2) ||
                (isShapeLabelled(t1) && isShapeLabelled(t2));
    }

    /**
     * Returns the text description of the given type.
     *
     * @param type An integer corresponding to a type of a node.
     */
    public abstract String typeLabel(int type);

    /**
     * Checks if a given type is shape labelled.
     *
     * @param type An integer corresponding to type of a node.
     */
    public boolean isShapeLabelled(int type) {
        // With SHAPE = S, S + 5 counts as labelled, while 5 and 2S do not.
        int c = type - SHAPE;
        return c >= 0 && c < SHAPE;
    }

    /**
     * Checks if a given type is an aromatic ring center.
     *
     * @param type An integer corresponding to a type of a node.
     */
    public static boolean isAromaticRingCenter(int type) {
        return type == Pharmacophore3D.AROMATIC_RINGCENTER;
    }

    /**
     * Checks if a given type is an aliphatic ring center.
     *
     * @param type An integer corresponding to the type of a node.
     */
    public static boolean isAliphaticRingCenter(int type) {
        return type == Pharmacophore3D.ALIPHATIC_RINGCENTER;
    }

    /**
     * If the <CODE>type</CODE> is shape labelled, returns the <CODE>type</CODE> without its shape label.
     *
     * @param type An integer corresponding to a type of a node.
     */
    public int withoutShapeLabel(int type) {
        // Removes one label only; an unlabelled type comes back unchanged.
        if (!isShapeLabelled(type)) {
            return type;
        } else {
            return type - SHAPE;
        }
    }

    public static class ExtendedAtomColoring extends NodeColor {
        public static final int OFFSET = 1;

        public ExtendedAtomColoring(ColoringScheme s) {
            super(s);
        }

        public boolean isSelected(int t) {
            // Extended codes are stored shifted by OFFSET, so a stored 0 (-1 after the shift) is
            // never selected. The tests below use the shifted value.
            t = t - OFFSET;
            if (t == -1) {
                return false;
            }
            if (isShapeLabelled(t) || isAliphaticRingCenter(t) ||
                    isAromaticRingCenter(t)) {
                return true;
            }
            if ((t == 12) || (t == 11) || (t == 9) || (t == 10)) {
                return true;
            }
            if ((t == 16) || (t == 15) || (t == 13) || (t == 14) || (t == 59)) {
                return true;
            }
            if ((t == 20) || (t == 56)) {
                return true;
            }
            if ((t == 21) || (t == 43)) {
                return true;
            }
            if ((t == 17) || (t == 22)) {
                return true;
            }
            return false;
        }

        /**
         * Each side drops its shape label first, so a labelled node matches its unlabelled type.
         */
        public boolean isSameType(int type1, int type2) {
            if (isShapeLabelled(type1)) {
                type1 = type1 - SHAPE;
            }
            if (isShapeLabelled(type2)) {
                type2 = type2 - SHAPE;
            }
            return type1 == type2;
        }

        int getTypeWithoutShapeLabel(Node n) {
            int ret = n.getType();
            if (isShapeLabelled(ret)) {
                ret -= SHAPE;
            }
            return ret;
        }

        /**
         * Sets exactly one bit, the unlabelled type. Bits already in b stay set.
         */
        BitSet markSingleTypes(BitSet b, int t) {
            if (isShapeLabelled(t)) {
                t = t - SHAPE;
            }
            b.set(t, true);
            return b;
        }

        public String typeLabel(int t) {
            if (isAliphaticRingCenter(t)) {
                return "ALIPHRC";
            } else if (isAromaticRingCenter(t)) {
                return "AROMRC";
            }
            int tl = withoutShapeLabel(t);
            // A labelled code whose base is 0 is plain shape. Other codes drop OFFSET before the
            // Dreiding lookup.
            if (tl == 0 && isShapeLabelled(t)) {
                return "SHAPE";
            }
            tl -= 1;
            String s = Dreiding.getDreidingAtomTypeLabel(tl);
            s = s.replace("_", "");
            if (isShapeLabelled(t)) {
                s += ";SHAPE";
            }
            return s;
        }

        public String getLabel() {
            return "extended atom types";
        }
    }

    public static class AtomTypeColoring extends NodeColor {
        public AtomTypeColoring(ColoringScheme s) {
            super(s);
        }

        /**
         * Atom type codes are tested as stored, with no OFFSET shift.
         */
        public boolean isSelected(int t) {
            if (isShapeLabelled(t) || isAliphaticRingCenter(t) ||
                    isAromaticRingCenter(t)) {
                return true;
            }
            if ((t == 7) || (t == 8) || (t == 9) || (t == 17) || (t == 15) ||
                    (t == 16)) {
                return true;
            }
            return false;
        }

        public boolean isSameType(int type1, int type2) {
            if (isShapeLabelled(type1)) {
                type1 = type1 - SHAPE;
            }
            if (isShapeLabelled(type2)) {
                type2 = type2 - SHAPE;
            }
            return type1 == type2;
        }

        BitSet markSingleTypes(BitSet b, int t) {
            if (isShapeLabelled(t)) {
                t = t - SHAPE;
            }
            b.set(t, true);
            return b;
        }

        public String typeLabel(int t) {
            String s = "";
            // Codes outside this switch give an empty label.
            switch (withoutShapeLabel(t)) {
                case 7:
                    s = "N";
                    break;
                case 8:
                    s = "O";
                    break;
                case 9:
                    s = "F";
                    break;
                case 15:
                    s = "P";
                    break;
                case 16:
                    s = "S";
                    break;
                case 17:
                    s = "Cl";
                    break;
            }
            if (isShapeLabelled(t)) {
                s += ";SHAPE";
            }
            return s;
        }

        public String getLabel() {
            return "atom types";
        }
    }

    public static class PharmacophoreColoring extends NodeColor {
        public PharmacophoreColoring(ColoringScheme s) {
            super(s);
        }

        /**
         * Pharmacophore types are bit masks, so shape labelling goes through Pharmacophore3D
         * instead of the SHAPE offset.
         */
        int labelWithShape(int type) {
            return Pharmacophore3D.labelWithShape(type);
        }

        public boolean isShapeLabelled(int type) {
            return Pharmacophore3D.isShape(type);
        }

        public int withoutShapeLabel(int type) {
            return Pharmacophore3D.withoutType(type, Pharmacophore3D.SHAPE);
        }

        public boolean isSelected(int t) {
            if (t == -1) {
                return false;
            }
            if (isShapeLabelled(t) || isAliphaticRingCenter(t) ||
                    isAromaticRingCenter(t)) {
                return true;
            }
            // Selected when all bits of at least one listed feature mask are present.
            return (t & Pharmacophore3D.DONR) == Pharmacophore3D.DONR ||
                    (t & Pharmacophore3D.ACCP) == Pharmacophore3D.ACCP ||
                    (t & Pharmacophore3D.POS) == Pharmacophore3D.POS ||
                    (t & Pharmacophore3D.NEG) == Pharmacophore3D.NEG ||
                    (t & Pharmacophore3D.LP) == Pharmacophore3D.LP;
        }

        public boolean isSameType(int type1, int type2) {
            int t1 = Pharmacophore3D.withoutType(type1,
                    Pharmacophore3D.SHAPE);
            int t2 = Pharmacophore3D.withoutType(type2,
                    Pharmacophore3D.SHAPE);
            // Types match on any shared feature bit; example: DONR|ACCP matches ACCP. Types with
            // no common bit never match, even when both are equal to 0.
            return (t1 & t2) > 0;
        }

        /**
         * Sets one bit per feature present, indexed by the feature mask value itself.
         */
        BitSet markSingleTypes(BitSet b, int t) {
            t = Pharmacophore3D.withoutType(t, Pharmacophore3D.SHAPE);
            mark(Pharmacophore3D.ACCP, t, b);
            mark(Pharmacophore3D.AROMATIC_ATOM, t, b);
            mark(Pharmacophore3D.DONR, t, b);
            mark(Pharmacophore3D.H, t, b);
            mark(Pharmacophore3D.HYDR, t, b);
            mark(Pharmacophore3D.LP, t, b);
            mark(Pharmacophore3D.NEG, t, b);
            mark(Pharmacophore3D.POS, t, b);
            return b;
        }

        /**
         * A feature counts only when every bit of its mask is set in currentType.
         */
        private void mark(int phtype, int currentType, BitSet b) {
            if ((currentType & phtype) == phtype) {
                b.set(phtype, true);
            }
        }

        public String typeLabel(int t) {
            String s = Pharmacophore3D.typeLabel(t);
            if (isShapeLabelled(t)) {
                s += ";SHAPE";
            }
            return s;
        }

        public String getLabel() {
            return "pharmacophore types";
        }
    }

    public static class SameColoring extends NodeColor {
        public SameColoring(ColoringScheme s) {
            super(s);
        }

        /**
         * Only shape-labelled nodes and ring centers are selected.
         */
        public boolean isSelected(int t) {
            return isShapeLabelled(t) || isAliphaticRingCenter(t) ||
                    isAromaticRingCenter(t);
        }

        public boolean isSameType(int type1, int type2) {
            if (isShapeLabelled(type1)) {
                type1 = type1 - SHAPE;
            }
            if (isShapeLabelled(type2)) {
                type2 = type2 - SHAPE;
            }
            return type1 == type2;
        }

        BitSet markSingleTypes(BitSet b, int t) {
            if (isShapeLabelled(t)) {
                t = t - SHAPE;
            }
            b.set(t, true);
            return b;
        }

        public String typeLabel(int t) {
            if (isAliphaticRingCenter(t)) {
                return "ALIPHRINGC";
            } else if (isAromaticRingCenter(t)) {
                return "AROMRINGC";
            }
            int tl = withoutShapeLabel(t);
            // Shows the numeric code without its shape label.
            String s = "T:" + tl;
            if (isShapeLabelled(t)) {
                s += ";SHAPE";
            }
            return s;
        }

        public String getLabel() {
            return "same";
        }
    }
}
