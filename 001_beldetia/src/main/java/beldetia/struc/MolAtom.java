package beldetia.struc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An atom of a molecule graph: element or special atom type, coordinates, charge, isotope,
 * radical, hydrogen counts, labels, query properties and the bonds it takes part in.
 */
public class MolAtom implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Atom list (query). */
    public static final int LIST = 128;
    /** Negated atom list (query). */
    public static final int NOTLIST = 129;
    /** Lone pair. */
    public static final int LP = 130;
    /** Any atom (A). */
    public static final int ANY = 131;
    /** Any hetero atom (Q). */
    public static final int HETERO = 132;
    /** Star atom (*). */
    public static final int STAR = 133;
    /** R-group reference atom. */
    public static final int RGROUP = 134;
    /** Metal atom (M). */
    public static final int METAL = 135;
    /** Pseudo atom, named by its alias. */
    public static final int PSEUDO = 136;
    /** Center of a multicenter (coordination) group. */
    public static final int MULTICENTER = 137;
    /** R-group attachment point. */
    public static final int RGROUP_ATTACHMENT = 138;
    /** Any halogen (X). */
    public static final int HALOGEN = 139;
    /** Any atom or hydrogen. */
    public static final int ANY_OR_H = 140;

    /** No radical. */
    public static final int RAD_OFF = 0;
    /** Monovalent radical (doublet). */
    public static final int RAD1 = 1;
    /** Divalent radical, singlet. */
    public static final int RAD2_SINGLET = 2;
    /** Trivalent radical (quartet). */
    public static final int RAD3 = 4;
    /** Divalent radical, unspecified. */
    public static final int RAD2 = 6;
    /** Divalent radical, triplet. */
    public static final int RAD2_TRIPLET = 10;

    /** Stereo group types (enhanced stereo). */
    public static final int STGRP_NONE = 0;
    public static final int STGRP_ABS = 1;
    public static final int STGRP_OR = 2;
    public static final int STGRP_AND = 3;

    /** Hybridization states. */
    public static final int HS_UNKNOWN = 0;
    public static final int HS_S = 1;
    public static final int HS_SP = 2;
    public static final int HS_SP2 = 3;
    public static final int HS_SP3 = 4;

    int atno;
    private double x, y, z;
    private int charge;
    private int massno;
    private int radical;
    private int implicitH = -1;
    private int explicitH;
    private String aliasstr;
    private String extraLabel;
    private int setSeq;
    private int atomMap;
    private int rgroup;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int valenceProp = -1;
    private int[] list;
    private String querystr;
    private Map<String, Object> qprops;
    private LinkedHashMap<String, Object> props;
    private int minRepetitions = 1;
    private int maxRepetitions = 1;
    private int[] linkNodeOuters;
    private int attachPointOrder;
    private int attach;
    private int reactionStereo;
    private int hybridization;
    private int flags;
    private boolean selected;
    private boolean valenceError;
    private double vdwRadius = -1;
    int localParity;

    transient MoleculeGraph parent;
    MolBond[] bonds = new MolBond[4];
    int bondCount;
    transient int indexHint = -1;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y) {
        this(atno);
        this.x = x;
        this.y = y;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this(atno, x, y);
        this.z = z;
    }

    /**
     * Creates a carbon at the given 2D position.
     */
    public MolAtom(double x, double y) {
        this(6, x, y);
    }

    // ---------------------------------------------------------------- element, labels

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
        changed();
    }

    /**
     * Returns the element symbol, the alias of a pseudo atom or "R" + number of an R-atom.
     */
    public String getSymbol() {
        if (atno == PSEUDO && aliasstr != null) {
            return aliasstr;
        }
        if (atno == RGROUP) {
            return "R" + (rgroup > 0 ? String.valueOf(rgroup) : "");
        }
        if (atno == 1 && massno == 2) {
            return "D";
        }
        if (atno == 1 && massno == 3) {
            return "T";
        }
        return PeriodicSystem.getSymbol(atno);
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = (s == null || s.length() == 0) ? null : s;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    public boolean isPseudo() {
        return atno == PSEUDO;
    }

    public boolean isQuery() {
        return (atno >= LIST && atno != PSEUDO && atno != RGROUP_ATTACHMENT && atno != MULTICENTER && atno != LP)
                || querystr != null || (qprops != null && !qprops.isEmpty());
    }

    // ---------------------------------------------------------------- coordinates

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    public void getLocation(DPoint3 p) {
        p.set(x, y, z);
    }

    public void setLocation(DPoint3 p) {
        setXYZ(p.x, p.y, p.z);
    }

    // ---------------------------------------------------------------- charge, isotope, radical

    public int getCharge() {
        return charge;
    }

    public void setCharge(int c) {
        charge = c;
        changed();
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int m) {
        massno = m;
        changed();
    }

    /**
     * Returns the isotope mass if the mass number is set, else the standard atomic weight.
     */
    public double getMass() {
        return PeriodicSystem.getMass(atno, massno);
    }

    /**
     * Returns the exact mass of the isotope set, or of the most frequent natural isotope.
     */
    public double getExactMass() {
        if (massno > 0) {
            double m = PeriodicSystem.getIsotopeMass(atno, massno);
            return m > 0 ? m : massno;
        }
        return PeriodicSystem.getMostFrequentNaturalIsotopeMass(atno);
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int r) {
        radical = r;
        changed();
    }

    /**
     * Returns the number of unpaired valences the radical state takes: 1 for monovalent,
     * 2 for divalent and 3 for trivalent radicals.
     */
    public int getRadicalCount() {
        return radicalCount(radical);
    }

    static int radicalCount(int r) {
        switch (r) {
            case RAD_OFF:
                return 0;
            case RAD1:
                return 1;
            case RAD2_SINGLET:
            case RAD2:
            case RAD2_TRIPLET:
                return 2;
            default:
                return 3;
        }
    }

    // ---------------------------------------------------------------- hydrogens, valence

    /**
     * Returns the number of implicit hydrogens: the number set with
     * {@link #setImplicitHcount(int)}, else the number the standard valence leaves.
     */
    public int getImplicitHcount() {
        if (implicitH >= 0) {
            return implicitH;
        }
        return calcImplicitHcount();
    }

    public void setImplicitHcount(int h) {
        implicitH = h;
        changed();
    }

    /**
     * Returns true if the implicit hydrogen count was set rather than computed.
     */
    public boolean isImplicitHcountFixed() {
        return implicitH >= 0;
    }

    /**
     * Drops a fixed implicit hydrogen count so that it is computed from the valence again.
     */
    public void resetImplicitHcount() {
        implicitH = -1;
    }

    /**
     * Returns the number of explicit hydrogen atoms bonded to this atom.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < bondCount; i++) {
            MolAtom a = bonds[i].getOtherAtom(this);
            if (a != null && a.atno == 1) {
                n++;
            }
        }
        return n + explicitH;
    }

    public void setExplicitHcount(int h) {
        explicitH = h;
    }

    /**
     * Returns the number of implicit and explicit hydrogens.
     */
    public int getHcount() {
        return getImplicitHcount() + getExplicitHcount();
    }

    /**
     * Twice the sum of the bond orders: aromatic bonds count 3 (1.5 each), query and
     * coordinate bonds as given by the flags.
     *
     * @param arom5 count aromatic bonds as 3 (else as 2)
     * @param coord count coordinate bonds (else they are left out)
     */
    public int twicesumbonds(boolean arom5, boolean coord) {
        int s = 0;
        for (int i = 0; i < bondCount; i++) {
            int t = bonds[i].getType();
            switch (t) {
                case MolBond.SINGLE:
                    s += 2;
                    break;
                case MolBond.DOUBLE:
                    s += 4;
                    break;
                case MolBond.TRIPLE:
                    s += 6;
                    break;
                case MolBond.AROMATIC:
                    s += arom5 ? 3 : 2;
                    break;
                case MolBond.SINGLE_OR_AROMATIC: // SMARTS "cc": aromatic between aromatic atoms
                    s += arom5 && getQPropAsInt("a") == 1 && bonds[i].getOtherAtom(this).getQPropAsInt("a") == 1 ? 3 : 2;
                    break;
                case MolBond.COORDINATE:
                    if (coord) {
                        s += 2;
                    }
                    break;
                default:
                    s += 2;
            }
        }
        return s;
    }

    /**
     * Returns the sum of bond orders (aromatic bonds counted 1.5, rounded down), plus the
     * explicit hydrogen count stored without atoms.
     */
    public int getValence() {
        return twicesumbonds(true, false) / 2 + explicitH + (implicitH >= 0 ? implicitH : calcImplicitHcount());
    }

    /**
     * The standard valences of an element after the charge is taken into account, smallest
     * first; null if no rule is known (metals, special atoms).
     */
    static int[] standardValences(int atno, int charge) {
        int group = PeriodicSystem.getGroup(atno);
        if (atno == 1) {
            return charge == 0 ? new int[] {1} : (Math.abs(charge) == 1 ? new int[] {0} : null);
        }
        if (atno > PeriodicSystem.MAX_ATNO || atno < 1 || group < 13 || group > 17) {
            return null;
        }
        int row = PeriodicSystem.getRow(atno);
        int eff = group - charge;
        if (atno == 5 || atno == 6 || atno == 7 || atno == 8 || atno == 9) {
            // second row: octet rule only
            switch (eff) {
                case 13:
                    return new int[] {3};
                case 14:
                    return new int[] {4};
                case 15:
                    return new int[] {3};
                case 16:
                    return new int[] {2};
                case 17:
                    return new int[] {1};
                case 12:
                    return new int[] {2};
                default:
                    return eff == 18 ? new int[] {0} : null;
            }
        }
        if (row < 3) {
            return null;
        }
        switch (eff) {
            case 13:
                return new int[] {3};
            case 14:
                return new int[] {4};
            case 15:
                return new int[] {3, 5};
            case 16:
                return new int[] {2, 4, 6};
            case 17:
                return new int[] {1, 3, 5, 7};
            case 18:
                return new int[] {0, 2, 4, 6};
            case 12:
                return new int[] {2};
            default:
                return null;
        }
    }

    int calcImplicitHcount() {
        if (atno >= LIST || atno == 0) {
            return 0;
        }
        int[] vals = standardValences(atno, charge);
        if (vals == null) {
            return 0;
        }
        int used = twicesumbonds(true, false) / 2 + explicitH + getRadicalCount();
        // an aromatic atom whose aromatic bonds as single bonds fill a valence (thiophene S) has no H
        int single = hasAromaticBond() ? twicesumbonds(false, false) / 2 + explicitH + getRadicalCount() : -1;
        for (int v : vals) {
            if (v == single) {
                return 0;
            }
            if (v >= used) {
                return v - used;
            }
        }
        return 0;
    }

    /**
     * Checks the valence of the atom and records whether it is wrong.
     */
    public void valenceCheck() {
        valenceError = false;
        if (atno >= LIST || atno == 0) {
            return;
        }
        int[] vals = standardValences(atno, charge);
        if (vals == null) {
            return;
        }
        int twice = twicesumbonds(true, false);
        boolean arom = hasAromaticBond();
        int used = twice / 2 + explicitH + getRadicalCount() + (implicitH >= 0 ? implicitH : 0);
        int max = vals[vals.length - 1];
        if (valenceProp >= 0) {
            max = Math.max(max, valenceProp);
        }
        if (used > max && !(arom && (twice + 1) / 2 - 1 <= max)) {
            valenceError = true;
        }
    }

    public boolean hasValenceError() {
        return valenceError;
    }

    public void setValenceError(boolean b) {
        valenceError = b;
    }

    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
    }

    /**
     * Returns true for a hydrogen atom that can be made implicit: a plain (no isotope, charge,
     * radical or map) hydrogen with one single bond to a non-hydrogen atom.
     *
     * @param options bits: 1 also isotopes, 2 also mapped atoms
     */
    public boolean isImplicitizableH(int options) {
        if (atno != 1 || charge != 0 || radical != 0) {
            return false;
        }
        if (massno != 0 && (options & 1) == 0) {
            return false;
        }
        if (atomMap != 0 && (options & 2) == 0) {
            return false;
        }
        if (bondCount != 1) {
            return false;
        }
        MolBond b = bonds[0];
        if (b.getType() != MolBond.SINGLE) {
            return false;
        }
        MolAtom o = b.getOtherAtom(this);
        return o != null && o.atno != 1 && o.atno < LIST;
    }

    public int getHybridizationState() {
        return hybridization;
    }

    public void setHybridizationState(int h) {
        hybridization = h;
    }

    // ---------------------------------------------------------------- bonds

    public int getBondCount() {
        return bondCount;
    }

    /**
     * Returns the number of bonds other than coordinate bonds.
     */
    public int getRealBondCount() {
        int n = 0;
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getType() != MolBond.COORDINATE) {
                n++;
            }
        }
        return n;
    }

    public MolBond getBond(int i) {
        return bonds[i];
    }

    /**
     * Returns the atom at the other end of the i-th bond.
     */
    public MolAtom getLigand(int i) {
        return bonds[i].getOtherAtom(this);
    }

    public int getLigandCount() {
        return bondCount;
    }

    public MolAtom[] getLigands() {
        MolAtom[] a = new MolAtom[bondCount];
        for (int i = 0; i < bondCount; i++) {
            a[i] = getLigand(i);
        }
        return a;
    }

    public MolBond[] getBondArray() {
        MolBond[] a = new MolBond[bondCount];
        System.arraycopy(bonds, 0, a, 0, bondCount);
        return a;
    }

    /**
     * Returns the bond between this atom and another one, or null.
     */
    public MolBond getBondTo(MolAtom other) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getOtherAtom(this) == other) {
                return bonds[i];
            }
        }
        return null;
    }

    public boolean isBoundTo(MolAtom other) {
        return getBondTo(other) != null;
    }

    public boolean hasAromaticBond() {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    void addBond(MolBond b) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i] == b) {
                return;
            }
        }
        if (bondCount == bonds.length) {
            MolBond[] n = new MolBond[bondCount * 2 + 1];
            System.arraycopy(bonds, 0, n, 0, bondCount);
            bonds = n;
        }
        bonds[bondCount++] = b;
    }

    void removeBond(MolBond b) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i] == b) {
                System.arraycopy(bonds, i + 1, bonds, i, bondCount - i - 1);
                bonds[--bondCount] = null;
                return;
            }
        }
    }

    void replaceBond(MolBond old, MolBond b) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i] == old) {
                bonds[i] = b;
                return;
            }
        }
    }

    void clearBonds() {
        for (int i = 0; i < bondCount; i++) {
            bonds[i] = null;
        }
        bondCount = 0;
    }

    /**
     * Returns the size of the smallest ring this atom is in, Integer.MAX_VALUE if none.
     */
    public int sringsize() {
        if (parent == null) {
            return Integer.MAX_VALUE;
        }
        int idx = parent.indexOf(this);
        if (idx < 0) {
            return Integer.MAX_VALUE;
        }
        int s = parent.getSmallestRingSizeForIdx(idx);
        return s <= 0 ? Integer.MAX_VALUE : s;
    }

    // ---------------------------------------------------------------- graph membership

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

    // ---------------------------------------------------------------- numbers and groups

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
    }

    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
    }

    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int s) {
        reactionStereo = s;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public double getVanDerWaalsRadius() {
        return vdwRadius >= 0 ? vdwRadius : PeriodicSystem.getVanDerWaalsRadius(atno);
    }

    public void setVanDerWaalsRadius(double r) {
        vdwRadius = r;
    }

    // ---------------------------------------------------------------- query features

    /**
     * Returns the atomic numbers of an atom list, or null.
     */
    public int[] getList() {
        return list == null ? null : list.clone();
    }

    /**
     * Sets an atom list; the atom becomes a LIST or NOTLIST atom.
     */
    public void setList(int[] l, boolean not) {
        list = l == null ? null : l.clone();
        if (l != null) {
            atno = not ? NOTLIST : LIST;
        }
    }

    public void setList(int[] l) {
        setList(l, atno == NOTLIST);
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
    }

    /**
     * Returns a query property such as "H" (total hydrogens), "rb" (ring bond count),
     * "s" (substitution count), "u" (unsaturated), "R" (ring count), "r" (ring size),
     * "X" (connections), "D" (degree), "a" (aromatic).
     */
    public Object getQProp(String key) {
        return qprops == null ? null : qprops.get(key);
    }

    /**
     * Returns an integer query property, -1 if it is not set.
     */
    public int getQPropAsInt(String key) {
        Object o = getQProp(key);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        if (o instanceof String) {
            try {
                return Integer.parseInt((String) o);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public void setQProp(String key, int value) {
        if (qprops == null) {
            qprops = new HashMap<String, Object>();
        }
        qprops.put(key, value);
    }

    public void setQProp(String key, String value) {
        if (qprops == null) {
            qprops = new HashMap<String, Object>();
        }
        if (value == null) {
            qprops.remove(key);
        } else {
            qprops.put(key, value);
        }
    }

    public void removeQProp(String key) {
        if (qprops != null) {
            qprops.remove(key);
        }
    }

    public Set<String> getQPropNames() {
        if (qprops == null) {
            qprops = new HashMap<String, Object>();
        }
        return qprops.keySet();
    }

    // ---------------------------------------------------------------- link nodes

    public boolean isLinkNode() {
        return maxRepetitions > 1 || minRepetitions != 1;
    }

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int n) {
        minRepetitions = n;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int n) {
        maxRepetitions = n;
    }

    /**
     * Sets the outer atoms of a link node: its two ligands (by ligand index).
     */
    public void setLinkNodeDefaultOuters() {
        linkNodeOuters = new int[] {0, bondCount > 1 ? 1 : 0};
    }

    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        if (linkNodeOuters == null) {
            setLinkNodeDefaultOuters();
        }
        linkNodeOuters[i] = ligandIndex;
    }

    /**
     * Returns the ligand index of the i-th (0 or 1) outer atom of a link node, -1 if not set.
     */
    public int getLinkNodeOuterAtom(int i) {
        if (linkNodeOuters == null) {
            return bondCount > i ? i : -1;
        }
        return linkNodeOuters[i];
    }

    // ---------------------------------------------------------------- R-group attachments

    /**
     * Returns the attachment bits (bit 0 first, bit 1 second attachment point) of an R-group
     * member atom.
     */
    public int getAttach() {
        return attach;
    }

    public void setAttach(int a) {
        attach = a;
    }

    public int getRgroupAttachmentPointOrder() {
        return attachPointOrder;
    }

    public void setRgroupAttachmentPointOrder(int o) {
        attachPointOrder = o;
    }

    /**
     * Adds an R-group attachment point atom bound to this atom.
     *
     * @param order attachment point order (1, 2, ...)
     * @param bondType type of the bond to the attachment point
     * @return the attachment point atom
     */
    public MolAtom addRgroupAttachmentPoint(int order, int bondType) {
        MolAtom ap = new MolAtom(RGROUP_ATTACHMENT, x, y, z);
        ap.attachPointOrder = order;
        attach |= 1 << (order - 1);
        if (parent != null) {
            parent.add(ap);
            parent.add(new MolBond(this, ap, bondType));
        }
        return ap;
    }

    /**
     * Returns the order (1-based) of a ligand of an R-atom: the attachment point order of the
     * ligand if it has one, else its position among the ligands by molecule index.
     */
    public int getLigandOrder(MolAtom ligand) {
        if (ligand.attachPointOrder > 0 && atno == RGROUP) {
            return ligand.attachPointOrder;
        }
        int idx = parent != null ? parent.indexOf(ligand) : -1;
        int order = 1;
        for (int i = 0; i < bondCount; i++) {
            MolAtom l = getLigand(i);
            if (l != ligand && parent != null && parent.indexOf(l) < idx) {
                order++;
            }
        }
        return order;
    }

    // ---------------------------------------------------------------- properties

    public void putProperty(String key, Object value) {
        if (props == null) {
            props = new LinkedHashMap<String, Object>();
        }
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    public Object getProperty(String key) {
        return props == null ? null : props.get(key);
    }

    public boolean containsPropertyKey(String key) {
        return props != null && props.containsKey(key);
    }

    public Set<String> propertySet() {
        if (props == null) {
            props = new LinkedHashMap<String, Object>();
        }
        return props.keySet();
    }

    public int propertyCount() {
        return props == null ? 0 : props.size();
    }

    public void clearProperties() {
        if (props != null) {
            props.clear();
        }
    }

    // ---------------------------------------------------------------- static helpers

    /**
     * Returns the row (period) of an element.
     */
    public static int getRow(int atno) {
        return PeriodicSystem.getRow(atno);
    }

    /**
     * Returns the atomic number of an element symbol.
     */
    public static int numOf(String symbol) {
        if ("R".equals(symbol)) {
            return RGROUP;
        }
        if ("A".equals(symbol)) {
            return ANY;
        }
        if ("Q".equals(symbol)) {
            return HETERO;
        }
        if ("LP".equals(symbol)) {
            return LP;
        }
        return PeriodicSystem.getAtomicNumber(symbol);
    }

    /**
     * Returns the i-th most common oxidation state of an element: the standard valence, signed
     * negative for nonmetals that take electrons. 0 if none is known.
     */
    public static int oxstateOf(int atno, int i) {
        int group = PeriodicSystem.getGroup(atno);
        if (atno == 1) {
            return i == 0 ? 1 : (i == 1 ? -1 : 0);
        }
        int[] v = standardValences(atno, 0);
        if (v != null) {
            if (i >= v.length) {
                return 0;
            }
            return group >= 15 && i == 0 ? -v[i] : v[i];
        }
        if (group == 1 || group == 2) {
            return i == 0 ? group : 0;
        }
        if (group >= 3 && group <= 12) {
            return i == 0 ? Math.min(group, 3) : 0;
        }
        return 0;
    }

    /**
     * Returns the sign of the permutation that sorts four numbers: 1 if even, -1 if odd.
     */
    public static int paritySign(int a, int b, int c, int d) {
        int[] p = {a, b, c, d};
        int swaps = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3 - i; j++) {
                if (p[j] > p[j + 1]) {
                    int t = p[j];
                    p[j] = p[j + 1];
                    p[j + 1] = t;
                    swaps++;
                }
            }
        }
        return (swaps & 1) == 0 ? 1 : -1;
    }

    // ---------------------------------------------------------------- copy

    /**
     * Copies the atom's own data (not its bonds or parent) into another atom.
     */
    public void copyTo(MolAtom a) {
        a.atno = atno;
        a.x = x;
        a.y = y;
        a.z = z;
        a.charge = charge;
        a.massno = massno;
        a.radical = radical;
        a.implicitH = implicitH;
        a.explicitH = explicitH;
        a.aliasstr = aliasstr;
        a.extraLabel = extraLabel;
        a.setSeq = setSeq;
        a.atomMap = atomMap;
        a.rgroup = rgroup;
        a.stereoGroupType = stereoGroupType;
        a.stereoGroupNumber = stereoGroupNumber;
        a.valenceProp = valenceProp;
        a.list = list == null ? null : list.clone();
        a.querystr = querystr;
        a.qprops = qprops == null ? null : new HashMap<String, Object>(qprops);
        a.props = props == null ? null : new LinkedHashMap<String, Object>(props);
        a.minRepetitions = minRepetitions;
        a.maxRepetitions = maxRepetitions;
        a.linkNodeOuters = linkNodeOuters == null ? null : linkNodeOuters.clone();
        a.attachPointOrder = attachPointOrder;
        a.attach = attach;
        a.reactionStereo = reactionStereo;
        a.hybridization = hybridization;
        a.flags = flags;
        a.vdwRadius = vdwRadius;
        a.localParity = localParity;
        a.valenceError = valenceError;
    }

    /**
     * Returns a copy of the atom without bonds and parent.
     */
    public MolAtom cloneAtom() {
        MolAtom a = new MolAtom(atno);
        copyTo(a);
        return a;
    }

    @Override
    public Object clone() {
        return cloneAtom();
    }

    @Override
    public String toString() {
        return getSymbol() + (charge != 0 ? (charge > 0 ? "+" + charge : String.valueOf(charge)) : "");
    }
}
