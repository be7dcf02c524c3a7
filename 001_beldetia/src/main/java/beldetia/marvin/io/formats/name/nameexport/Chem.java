package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Chemistry facts that naming needs: valences, element groups, numeral prefixes.
 */
public class Chem {

    /** The six-membered ring groups of the Hantzsch-Widman rules. */
    public enum HantzschWidmanGroup {
        Group6A, Group6B, Group6C, None
    }

    private static final String[] GREEK = {"", "mono", "di", "tri", "tetra", "penta", "hexa", "hepta", "octa",
        "nona", "deca", "undeca", "dodeca", "trideca", "tetradeca", "pentadeca", "hexadeca", "heptadeca",
        "octadeca", "nonadeca", "icosa"};

    private static final String[] ALKANE = {"", "meth", "eth", "prop", "but", "pent", "hex", "hept", "oct", "non",
        "dec", "undec", "dodec", "tridec", "tetradec", "pentadec", "hexadec", "heptadec", "octadec", "nonadec",
        "icos"};

    private Chem() {
    }

    /**
     * The chirality of the atom in its molecule (16 R, 8 S), 0 if it has none.
     */
    public static int getChirality(MolAtom a) {
        MoleculeGraph g = a.getParent();
        if (g == null) {
            return 0;
        }
        int c = g.getChirality(g.indexOf(a));
        return c == 8 || c == 16 ? c : 0;
    }

    /**
     * R becomes S and S becomes R; other values stay.
     */
    public static int reverseChirality(int chirality) {
        switch (chirality) {
            case 16:
                return 8;
            case 8:
                return 16;
            case 64:
                return 32;
            case 32:
                return 64;
            default:
                return chirality;
        }
    }

    public static boolean isRadical(MolAtom a) {
        return a != null && a.getRadicalCount() > 0;
    }

    /**
     * The valence of the atom: its bond orders and hydrogens.
     */
    public static int getValence(MolAtom a) {
        return a.getValence();
    }

    /**
     * The lowest standard valence of the element.
     */
    public static int standardValence(int atno) {
        int[] v = valences(atno);
        return v[0];
    }

    /**
     * The highest valence the element may have.
     */
    public static int maxValence(int atno) {
        int[] v = valences(atno);
        return v[v.length - 1];
    }

    private static int[] valences(int atno) {
        switch (atno) {
            case 1: case 9: case 3: case 11: case 19:
                return new int[] {1};
            case 17: case 35: case 53:
                return new int[] {1, 3, 5, 7};
            case 4: case 12: case 20:
                return new int[] {2};
            case 5: case 13:
                return new int[] {3};
            case 6: case 14: case 32: case 50: case 82:
                return new int[] {4};
            case 7:
                return new int[] {3, 5};
            case 15: case 33: case 51: case 83:
                return new int[] {3, 5};
            case 8:
                return new int[] {2};
            case 16: case 34: case 52:
                return new int[] {2, 4, 6};
            default:
                return new int[] {8};
        }
    }

    public static boolean isChalcogen(int atno) {
        return atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 84;
    }

    public static HantzschWidmanGroup getHantzschWidmanGroup(int atno) {
        switch (atno) {
            case 8: case 16: case 34: case 52: case 83: case 80:
                return HantzschWidmanGroup.Group6A;
            case 7: case 14: case 32: case 50: case 82:
                return HantzschWidmanGroup.Group6B;
            case 5: case 13: case 31: case 49: case 81:
                return HantzschWidmanGroup.Group6C;
            default:
                return HantzschWidmanGroup.None;
        }
    }

    /**
     * The numeral prefix of a count as in "tetracene": 4 gives "tetra".
     */
    public static String greek(int n) {
        if (n < 0 || n >= GREEK.length) {
            throw new IUPACNamer.UnsupportedError("No numeral prefix for " + n);
        }
        return GREEK[n];
    }

    /**
     * The multiplying prefix of a count: 2 gives "di", 3 "tri".
     */
    public static String multiplier(int n) {
        return greek(n);
    }

    /**
     * The stem of the saturated chain of n carbon atoms: 1 "meth", 5 "pent".
     */
    static String alkaneStem(int n) {
        if (n < 1 || n >= ALKANE.length) {
            throw new IUPACNamer.UnsupportedError("Chain of " + n + " atoms");
        }
        return ALKANE[n];
    }
}
