package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Text helpers of name generation.
 */
public class Util {

    private Util() {
    }

    /**
     * The canonical SMILES that the name dictionaries are keyed by.
     */
    public static String getDictionarySmiles(Molecule m) {
        return m.toFormat("smiles:u");
    }

    private static boolean isVowel(char c) {
        return "aeiou".indexOf(c) >= 0;
    }

    /**
     * Appends the text, dropping a final vowel of the buffer before an initial vowel of the
     * text: "penta" + "alene" gives "pentalene".
     */
    public static void appendRemovingVowel(String text, StringBuffer res) {
        if (res.length() > 0 && text.length() > 0 && isVowel(res.charAt(res.length() - 1)) && isVowel(text.charAt(0))) {
            res.setLength(res.length() - 1);
        }
        res.append(text);
    }

    /**
     * The locant of a numbered position: numbers from 100 carry the letter of interior atoms,
     * so 401 is "4a"; negative numbers (hetero atoms) have no number.
     */
    public static String locant(int number) {
        if (number < 0) {
            return "";
        }
        if (number >= 100) {
            return (number / 100) + String.valueOf((char) ('a' + number % 100 - 1));
        }
        return Integer.toString(number);
    }

    /**
     * The number of a locant text ("4", "4a"); Integer.MAX_VALUE if it is no number.
     */
    public static int groupLocant(String label) {
        String l = label.trim();
        int i = 0;
        while (i < l.length() && Character.isDigit(l.charAt(i))) {
            i++;
        }
        if (i == 0) {
            return Integer.MAX_VALUE;
        }
        int n = Integer.parseInt(l.substring(0, i));
        if (i < l.length() && Character.isLowerCase(l.charAt(i))) {
            return n * 100 + (l.charAt(i) - 'a' + 1);
        }
        return n;
    }

    /**
     * True for locants that are no plain position numbers: interior atoms and hetero atoms.
     */
    public static boolean isSpecialLocant(int locant) {
        return locant < 0 || locant >= 100;
    }
}
