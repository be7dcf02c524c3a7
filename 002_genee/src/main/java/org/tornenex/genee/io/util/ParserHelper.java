package org.tornenex.genee.io.util;

public class ParserHelper {

    /**
     * A method to parse the string and return a float.
     *
     * @param s String to parse
     * @return float
     */
    public static float parseFloat(String s) throws NumberFormatException {
        // Besides Java's own syntax, accepts "Inf" and "-Inf", the text Formatter writes for
        // infinities.
        try {
            return Float.parseFloat(s);
        }
        catch (NumberFormatException nfe) {
            if (s.equals("Inf")) {
                return Float.POSITIVE_INFINITY;
            }
            else if (s.equals("-Inf")) {
                return Float.NEGATIVE_INFINITY;
            }
            else throw nfe;
        }
    }

    /**
     * A method to parse a string and return a float.  Empty or NA are NaNs.
     */
    public static float parseFloatNaN(String s) throws NumberFormatException {
        // "#N/A", "", null, and "NA", "NaN", "?" or "NULL" in any case all give NaN. Anything else
        // follows parseFloat.
        if (isNaN(s)) return Float.NaN;
        else return parseFloat(s);
    }
    
    
    public static double parseDoubleNaN(String s) throws NumberFormatException {
        if (isNaN(s)) return Double.NaN;
        else return parseDouble(s);
    }

    /**
     * A method to parse the string and return a double.
     *
     * @param s String to parse
     * @return double
     */
    public static double parseDouble(String s) throws NumberFormatException {
        try {
            return Double.parseDouble(s);
        }
        catch (NumberFormatException nfe) {
            if (s.equals("Inf")) {
                return Double.POSITIVE_INFINITY;
            }
            else if (s.equals("-Inf")) {
                return Double.NEGATIVE_INFINITY;
            }
            else throw nfe;
        }
    }

    /**
     * A method to parse the string and return an int.
     *
     * @param s String to parse
     * @return int
     */
    public static int parseInt(String s) throws NumberFormatException {
        return Integer.parseInt(s);
    }

    /**
     * The null test comes last but is still reached, because equals and equalsIgnoreCase return
     * false for a null argument.
     */
    private static boolean isNaN(String s) {
        if ("#N/A".equals(s) || "".equals(s) || "NA".equalsIgnoreCase(s) || "NAN".equalsIgnoreCase(s) || "?".equalsIgnoreCase(s) ||
                "NULL".equalsIgnoreCase(s) || s == null)
            return true;
        return false;
    }
	
}
