/*
 * Turns calculation results into tab-separated text, or wraps molecule results, inside a
 * FormattedResult. convert flattens arrays and Lists, passes each element through format and then
 * convertSingle, and joins the pieces. Subclasses can override convertSingle, needHeader and
 * getHeader to change how single values and headers are produced.
 */
package beldetia.calculator;

import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class CalculatorFormatter {

    /**
     * Holds either a text result or a molecule array, never both from one constructor;
     * isMoleculeResult decides by whether the molecule array is non-null, and toString then yields
     * an empty string.
     */
    public static class FormattedResult {

        String resultString = "";
        Molecule[] resultMolecules;
        String format;
        
        public FormattedResult(String result) {
            resultString = result;
        }

        public FormattedResult(Molecule[] result, String format) {
            resultMolecules = result;
            this.format = format;
        }
        
        public FormattedResult(Molecule[] result) {
            this(result, null);
        }
        
        public String getResult() {
            return resultString;
        }
        
        public Molecule[] getResultMolecules() {
            return resultMolecules;
        }
        
        public boolean isMoleculeResult() {
            return resultMolecules != null;
        }
        
        public String toString() {
            return isMoleculeResult() ? "" : resultString;
        }
        
        public String getResultFormat() {
            return format;
        }
    }

    protected static String SEPARATOR = "\t";

    /**
     * Null input returns null rather than an empty result; an array or List becomes one tab-joined
     * line, and any other object is formatted alone. Example: {1.234, "a"} gives "1.23\ta".
     */
    public FormattedResult convert(Object input) {
        StringBuffer result = new StringBuffer();
        if (input == null)
            return null;
        List<?> list = null;

        if (input instanceof Object[])
            list = Arrays.asList((Object[])input);
        else if (input instanceof List)
            list = (List<?>) input;

        if (list != null) {
            Object[] array = list.toArray();
            for (int i = 0; i < array.length; i++) {
                result.append(convertSingle(format(array[i])));
                // The separator goes only between elements, so no tab trails the last value and an
                // empty list gives an empty string.
                if (i < array.length - 1)
                    result.append(SEPARATOR);
            }
        } else
            result.append(convertSingle(format(input)));

        return new FormattedResult(result.toString());
    }

    protected String convertSingle(Object obj) {
        return obj.toString();
    }

    /**
     * Decides whether a header should be printed before the formatted result.
     * @return whether a header should be printed before the formatted results
     */
    public boolean needHeader() {
        return true;
    }

    /**
     * At most two fraction digits, with trailing zeros dropped: 2.50 gives "2.5" and 3.0 gives
     * "3". The decimal separator follows the default locale.
     */
    DecimalFormat format = new DecimalFormat("##.##");

    public Object format(Object obj) {
        if (obj instanceof Double) {
            // Only boxed Double values are rounded; NaN becomes an empty string so its column
            // stays in place but blank.
            if (Double.isNaN((Double)obj))
                return "";
            return format.format((Double)obj);
        } else
            return obj;
    }

    /**
     * Returns the header of the result.
     * @return the header of the result.
     */
    public String getHeader(String command) {
        return command;
    }

}
