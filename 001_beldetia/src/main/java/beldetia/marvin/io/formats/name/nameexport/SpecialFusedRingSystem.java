package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * A fused ring system with a name of its own kind (acenes, alenes, phenylenes): the subclass
 * recognizes it and gives its numberings and name.
 */
abstract class SpecialFusedRingSystem extends SimplePart {

    final RingSystem rs;
    final int[] atomIndexMap;

    SpecialFusedRingSystem(Molecule m, int[] atomIndexMap, RingSystem rs) {
        super(m);
        this.atomIndexMap = atomIndexMap;
        this.rs = rs;
    }

    /**
     * The numberings of the system as {descriptor, numbering} pairs; unused slots are null.
     */
    abstract int[][][] recognize();

    /**
     * The name of the system with the given numbering.
     */
    abstract String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix);

    /**
     * True if numberings with more interior (fusion) atoms first are preferred.
     */
    boolean maximizeFusions() {
        return false;
    }

    @Override
    int[][][] bestNumberings(boolean all) {
        int[][][] found = recognize();
        int n = 0;
        for (int[][] f : found) {
            n += f == null ? 0 : 1;
        }
        int[][] candidates = new int[n][];
        n = 0;
        for (int[][] f : found) {
            if (f != null) {
                candidates[n++] = f[1];
            }
        }
        return new int[][][] {{null, lowestLocants(candidates)}};
    }

    @Override
    String parentName(int[] numbering) {
        return nameDescriptor(null, numbering, false, false);
    }

    @Override
    boolean cyclic() {
        return true;
    }

    /**
     * The special system the ring system is, or null.
     */
    static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        SpecialFusedRingSystem res = Polyacene.create(m, atomIndexMap, rs);
        if (res == null) {
            res = Polyalene.create(m, atomIndexMap, rs);
        }
        if (res == null) {
            res = Polyphenylene.create(m, atomIndexMap, rs);
        }
        return res;
    }
}
