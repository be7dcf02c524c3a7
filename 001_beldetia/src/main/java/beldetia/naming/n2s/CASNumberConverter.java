package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.regex.Pattern;

/**
 * Converts CAS registry numbers: a number with a valid check digit is looked up in the user and
 * the traditional dictionaries (which may list CAS numbers as names).
 */
public class CASNumberConverter implements NameConverter {

    private static final Pattern CAS = Pattern.compile("\\d{2,7}-\\d{2}-\\d");

    /**
     * True if the text has the CAS number form and its check digit is right.
     */
    static boolean isValid(String text) {
        if (!CAS.matcher(text).matches()) {
            return false;
        }
        String digits = text.replace("-", "");
        int check = digits.charAt(digits.length() - 1) - '0';
        int sum = 0;
        for (int i = digits.length() - 2, w = 1; i >= 0; i--, w++) {
            sum += (digits.charAt(i) - '0') * w;
        }
        return sum % 10 == check;
    }

    public Molecule convert(String name) throws NameFormatException {
        String text = name.trim();
        if (!CAS.matcher(text).matches()) {
            return null;
        }
        if (!isValid(text)) {
            throw new NameFormatException.FilteredCase("Invalid CAS number check digit: " + text);
        }
        Molecule mol = Dictionary.getUserDict().convert(text);
        if (mol == null) {
            mol = Dictionary.getTraditionalDict().convert(text);
        }
        if (mol == null) {
            throw new NameFormatException("Unknown CAS number: " + text);
        }
        return mol;
    }

    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
