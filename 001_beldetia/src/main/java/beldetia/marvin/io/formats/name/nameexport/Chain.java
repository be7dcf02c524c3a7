package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * An unbranched saturated carbon chain: the parent "…ane", or the substituent "…yl" attached at
 * its first atom. The atoms are in chain order.
 */
class Chain extends SimplePart {

    private final boolean substituent;

    /**
     * @param m the chain, atoms in chain order
     * @param substituent true for a substituent attached at atom 0
     */
    Chain(Molecule m, boolean substituent) {
        super(m);
        this.substituent = substituent;
        if (substituent) {
            root = m.getAtom(0);
        }
    }

    @Override
    int[][][] bestNumberings(boolean all) {
        int n = getAtomCount();
        int[] forward = new int[n];
        int[] backward = new int[n];
        for (int i = 0; i < n; i++) {
            forward[i] = i + 1;
            backward[i] = n - i;
        }
        int[] best = substituent ? forward : lowestLocants(new int[][] {forward, backward});
        return new int[][][] {{null, best}};
    }

    @Override
    String parentName(int[] numbering) {
        return Chem.alkaneStem(getAtomCount()) + (substituent ? "yl" : "ane");
    }

    @Override
    boolean needsLocants() {
        return getAtomCount() > 2;
    }
}
