package beldetia.naming.n2s;

import beldetia.struc.MolAtom;

/**
 * Helpers of the name parser kept from its earlier version.
 */
public class UtilLegacy {

    /** Greek letter locants are stored as values just below Integer.MAX_VALUE. */
    private static final int ALPHA = Integer.MAX_VALUE - 3;

    private UtilLegacy() {
    }

    /**
     * True if the name is the given word, ignoring a trailing space or "e" that endings may have
     * (e.g. "ane" and "an").
     */
    public static boolean isName(String name, String word) {
        if (name == null || word == null) {
            return false;
        }
        String n = name.trim();
        String w = word.trim();
        return n.equals(w) || n.equals(w + "e") || (n + "e").equals(w);
    }

    /**
     * True for the values of alpha, beta, gamma and omega locants.
     */
    public static boolean isGreekLetter(int value) {
        return value >= ALPHA;
    }

    /**
     * The chain position that a greek letter locant means: alpha is 1, beta 2, gamma 3; omega
     * stays as it is.
     */
    public static int greekLetterToNumbering(int value) {
        if (value == Integer.MAX_VALUE) {
            return value;
        }
        return value - ALPHA + 1;
    }

    public static boolean isNitrogen(MolAtom a) {
        return a != null && a.getAtno() == 7;
    }

    public static boolean isRingAtom(MolAtom a) {
        return a.getParent() != null && a.getParent().isRingAtom(a.getParent().indexOf(a));
    }
}
