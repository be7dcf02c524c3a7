package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Turns the part of a molecule on one side of a bond about that bond.
 */
public class DihedralRotator {

    private final Molecule mol;

    public DihedralRotator(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Turns the atoms on the c side of bond b-c (the side of d) by angle radians about the b→c
     * axis, which changes the dihedral a-b-c-d by angle. In a ring both sides are one and
     * nothing moves.
     */
    public void rotateBy(double angle, int a, int b, int c, int d) {
        int[][] ctab = mol.getCtab();
        BitSet side = new BitSet();
        side.set(c);
        java.util.ArrayDeque<Integer> stack = new java.util.ArrayDeque<Integer>();
        stack.push(c);
        while (!stack.isEmpty()) {
            int x = stack.pop();
            for (int y : ctab[x]) {
                if (x == c && y == b) {
                    continue;
                }
                if (!side.get(y)) {
                    side.set(y);
                    stack.push(y);
                }
            }
        }
        if (side.get(b)) {
            return;
        }
        MolAtom ab = mol.getAtom(b), ac = mol.getAtom(c);
        double[] o = {ac.getX(), ac.getY(), ac.getZ()};
        double[] k = {ac.getX() - ab.getX(), ac.getY() - ab.getY(), ac.getZ() - ab.getZ()};
        double l = Math.sqrt(k[0] * k[0] + k[1] * k[1] + k[2] * k[2]);
        k[0] /= l;
        k[1] /= l;
        k[2] /= l;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (int i = side.nextSetBit(0); i >= 0; i = side.nextSetBit(i + 1)) {
            MolAtom at = mol.getAtom(i);
            double[] v = {at.getX() - o[0], at.getY() - o[1], at.getZ() - o[2]};
            double kv = k[0] * v[0] + k[1] * v[1] + k[2] * v[2];
            double[] kxv = {k[1] * v[2] - k[2] * v[1], k[2] * v[0] - k[0] * v[2], k[0] * v[1] - k[1] * v[0]};
            // Rodrigues: v cosθ + (k × v) sinθ + k (k·v)(1 − cosθ)
            at.setXYZ(o[0] + v[0] * cos + kxv[0] * sin + k[0] * kv * (1 - cos),
                    o[1] + v[1] * cos + kxv[1] * sin + k[1] * kv * (1 - cos),
                    o[2] + v[2] * cos + kxv[2] * sin + k[2] * kv * (1 - cos));
        }
    }
}
