package beldetia.naming.n2s.parse;

/**
 * Builds the CXSMILES of ring systems atom by atom: the SMILES and, in parallel, the atom labels
 * ("1;2;...") that hold the locants.
 */
public class RingUtil {

    private RingUtil() {
    }

    /**
     * Appends an atom and its locant.
     */
    public static void appendAtom(StringBuffer smiles, StringBuffer numbers, String atom, int locant) {
        smiles.append(atom);
        numbers.append(locant).append(';');
    }

    /**
     * Appends a bridge of the given number of atoms between the atoms of locants from and to, as a
     * separate chain closed to both by ring bonds; the bridge atoms get the locants from locant on.
     */
    public static void appendBridge(StringBuffer smiles, StringBuffer numbers, int from, int to, int length,
            int ringIndex, String atom, int locant) {
        appendBridge(smiles, numbers, from, to, length, ringIndex, new String[] {atom}, locant, 0);
    }

    /**
     * Like the other form, with the bridge atoms alternating between the given elements, starting
     * with element shift.
     */
    public static void appendBridge(StringBuffer smiles, StringBuffer numbers, int from, int to, int length,
            int ringIndex, String[] atoms, int locant, int shift) {
        String first = "%" + (10 + 2 * ringIndex);
        String second = "%" + (11 + 2 * ringIndex);
        if (length == 0) {
            insertAfterAtom(smiles, to, first);
            insertAfterAtom(smiles, from, first);
            return;
        }
        insertAfterAtom(smiles, to, second);
        insertAfterAtom(smiles, from, first);
        smiles.append('.');
        for (int i = 0; i < length; i++) {
            appendAtom(smiles, numbers, atoms[(i + shift) % atoms.length], locant + i);
            if (i == 0) {
                smiles.append(first);
            }
            if (i == length - 1) {
                smiles.append(second);
            }
        }
    }

    /**
     * Inserts text after the n-th atom (counted from 1) of the SMILES, after its ring bonds.
     */
    private static void insertAfterAtom(StringBuffer smiles, int n, String text) {
        int count = 0;
        int i = 0;
        while (i < smiles.length()) {
            char c = smiles.charAt(i);
            int end;
            if (c == '[') {
                end = smiles.indexOf("]", i) + 1;
            } else if (Character.isUpperCase(c)) {
                end = i + 1;
                if (end < smiles.length() && Character.isLowerCase(smiles.charAt(end))) {
                    end++;
                }
            } else if (Character.isLowerCase(c)) {
                end = i + 1;
            } else {
                i++;
                continue;
            }
            count++;
            if (count == n) {
                while (end < smiles.length() && (Character.isDigit(smiles.charAt(end)) || smiles.charAt(end) == '%')) {
                    end += smiles.charAt(end) == '%' ? 3 : 1;
                }
                smiles.insert(end, text);
                return;
            }
            i = end;
        }
        throw new IllegalArgumentException("No atom " + n + " in " + smiles);
    }
}
