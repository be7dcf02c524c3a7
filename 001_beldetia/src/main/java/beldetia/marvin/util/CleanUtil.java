package beldetia.marvin.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Small coordinate clean-ups: placing one ligand, laying fragments side by side, turning wavy
 * bonds at double bonds into crossed double bonds.
 */
public final class CleanUtil {

    /** Bond length used for new atoms. */
    private static final double BOND_LENGTH = 1.54;

    private CleanUtil() {
    }

    /**
     * Places a ligand next to an atom, in the middle of the widest free angle (2D).
     */
    public static void setBestLigandPosition(MolAtom atom, MolAtom ligand) {
        java.util.List<Double> angles = new java.util.ArrayList<Double>();
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom l = atom.getLigand(i);
            if (l == ligand) {
                continue;
            }
            double dx = l.getX() - atom.getX(), dy = l.getY() - atom.getY();
            if (dx != 0 || dy != 0) {
                angles.add(Math.atan2(dy, dx));
            }
        }
        double best;
        if (angles.isEmpty()) {
            best = 0;
        } else if (angles.size() == 1) {
            best = angles.get(0) + 2 * Math.PI / 3;
        } else {
            java.util.Collections.sort(angles);
            best = 0;
            double gap = -1;
            for (int i = 0; i < angles.size(); i++) {
                double a = angles.get(i);
                double b = i + 1 < angles.size() ? angles.get(i + 1) : angles.get(0) + 2 * Math.PI;
                if (b - a > gap) {
                    gap = b - a;
                    best = (a + b) / 2;
                }
            }
        }
        ligand.setXYZ(atom.getX() + BOND_LENGTH * Math.cos(best), atom.getY() + BOND_LENGTH * Math.sin(best),
                atom.getZ());
    }

    /**
     * Moves the fragments of a 2D molecule so that they stand side by side, left to right in
     * the order of their first atoms.
     *
     * @param mol the molecule
     * @param horizontal true: in a row, false: in a column
     * @param keepFirst true: the first fragment stays where it is
     */
    public static void arrangeComponents(Molecule mol, boolean horizontal, boolean keepFirst) {
        int[][] frags = mol.getFragments();
        if (frags.length < 2) {
            return;
        }
        double gap = BOND_LENGTH * 1.5;
        double next = 0;
        for (int f = 0; f < frags.length; f++) {
            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (int i : frags[f]) {
                MolAtom a = mol.getAtom(i);
                minX = Math.min(minX, a.getX());
                maxX = Math.max(maxX, a.getX());
                minY = Math.min(minY, a.getY());
                maxY = Math.max(maxY, a.getY());
            }
            double shift;
            if (f == 0 && keepFirst) {
                shift = 0;
                next = (horizontal ? maxX : maxY) + gap;
                continue;
            }
            shift = next - (horizontal ? minX : minY);
            DPoint3 v = horizontal ? new DPoint3(shift, 0, 0) : new DPoint3(0, shift, 0);
            for (int i : frags[f]) {
                MolAtom a = mol.getAtom(i);
                a.setXYZ(a.getX() + v.x, a.getY() + v.y, a.getZ());
            }
            next = (horizontal ? maxX : maxY) + shift + gap;
        }
        mol.changed();
    }

    /**
     * Replaces wavy single bonds at the ends of double bonds by a crossed double bond (unknown
     * cis/trans). The molecule counts as changed only if such a bond was found.
     */
    public static void setCTCrossedBond(Molecule mol) {
        boolean changed = false;
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if ((b.getFlags() & MolBond.STEREO1_MASK) != MolBond.WAVY || b.getType() != MolBond.SINGLE) {
                continue;
            }
            for (MolAtom end : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
                for (int k = 0; k < end.getBondCount(); k++) {
                    MolBond d = end.getBond(k);
                    if (d != b && d.getType() == MolBond.DOUBLE) {
                        d.setFlags(MolBond.CTUNKNOWN, MolBond.STEREO2_MASK);
                        b.setFlags(0, MolBond.STEREO1_MASK);
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            mol.changed();
        }
    }
}
