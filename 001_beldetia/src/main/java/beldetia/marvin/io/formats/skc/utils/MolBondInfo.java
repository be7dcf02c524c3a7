package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.util.List;

/**
 * A bond while an skc file is read: the bond itself, its end atoms as numbers (first the
 * positions in the file section, then indices into the reader's atom list) and the drawing
 * settings (color, thickness, crossing) that are applied once the molecule is built.
 * <p>
 * The file's bond codes are this project's own: the type byte is the bond type of
 * {@link MolBond}, the stereo byte is the wedge bits of {@link MolBond#STEREO1_MASK} shifted
 * down (1 up, 2 down, 3 wavy), the topology byte the bits of {@link MolBond#TOPOLOGY_MASK}
 * shifted down (1 ring, 2 chain), and the reacting center byte the bits of
 * {@link MolBond#REACTING_CENTER_MASK} shifted down (15 stands for -1).
 */
public class MolBondInfo extends MolBond {
    private static final long serialVersionUID = 1L;

    /** Shift of the wedge bits in the bond flags. */
    public static final int STEREO_SHIFT = 4;
    /** Shift of the topology bits in the bond flags. */
    public static final int TOPOLOGY_SHIFT = 10;
    /** Shift of the reacting center bits in the bond flags. */
    public static final int REACTING_CENTER_SHIFT = 12;

    private int atom1Number = -1;
    private int atom2Number = -1;
    private Color color;
    private double thicknuess;
    private boolean bondCrossed;
    private boolean stereoBoldBondFlag;

    private MolBondInfo() {
        super(null, null);
    }

    /**
     * Creates a single bond with no atoms yet.
     */
    public static MolBondInfo createMolBond() {
        return new MolBondInfo();
    }

    /**
     * Rounds to the given number of decimals, halves away from zero.
     */
    public static double round(double value, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(value * f) / f;
    }

    /**
     * Returns this bond with its ends set to the atoms that the atom numbers index, or null if
     * a number indexes no atom.
     */
    public MolBond getMolBondByMolAtoms(List<MolAtom> molAtoms) {
        if (atom1Number < 0 || atom2Number < 0 || atom1Number >= molAtoms.size()
                || atom2Number >= molAtoms.size()) {
            return null;
        }
        MolAtom a1 = molAtoms.get(atom1Number);
        MolAtom a2 = molAtoms.get(atom2Number);
        if (a1 == null || a2 == null) {
            return null;
        }
        if (getAtom1() != a1) {
            setAtom1(a1);
        }
        if (getAtom2() != a2) {
            setAtom2(a2);
        }
        return this;
    }

    public int getAtom1Number() {
        return atom1Number;
    }

    public void setAtom1Number(int n) {
        atom1Number = n;
    }

    public int getAtom2Number() {
        return atom2Number;
    }

    public void setAtom2Number(int n) {
        atom2Number = n;
    }

    /**
     * Sets the wedge from the file's stereo code.
     */
    public void setStereoType(int stereo) {
        setFlags(stereo << STEREO_SHIFT, STEREO1_MASK);
    }

    /**
     * Sets the query topology from the file's code.
     */
    public void setQtopo(int topo) {
        setFlags(topo << TOPOLOGY_SHIFT, TOPOLOGY_MASK);
    }

    /**
     * Sets the reacting center; -1 marks a bond that is not a center.
     */
    public void setRxnCenter(int center) {
        setFlags(center << REACTING_CENTER_SHIFT, REACTING_CENTER_MASK);
    }

    public void setStereoCare(boolean b) {
        setFlags(b ? STEREO_CARE : 0, STEREO_CARE);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    /**
     * Returns the drawn thickness, 0 for the default.
     */
    public double getThicknuess() {
        return thicknuess;
    }

    public void setThicknuess(double t) {
        thicknuess = t;
    }

    public boolean isBondCrossed() {
        return bondCrossed;
    }

    /**
     * Marks a double bond drawn crossed (unknown cis/trans configuration).
     */
    public void setBondCrossed(boolean b) {
        bondCrossed = b;
    }

    public void setStereoBoldBondFlag(boolean b) {
        stereoBoldBondFlag = b;
    }
}
