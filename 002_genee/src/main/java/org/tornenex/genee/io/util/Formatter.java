/*
 * Turns values into text for output. Doubles and floats get special tokens for NaN and the
 * infinities, up to four significant digits when their magnitude is below one, and at most two
 * fraction digits otherwise; dates use month/day/year. The shared format objects are set up once
 * in the static block with '.' as the decimal separator and no grouping. The formatting methods
 * are synchronized because these format objects keep state between calls.
 */
package org.tornenex.genee.io.util;

import beldetia.struc.Molecule;

import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.tornenex.genee.compound.MoleculeUtil;

public class Formatter {

    static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * The text used for NaN is changed through setNaN and shared by all callers.
     */
    static       String     NaN         = "NaN";
	
	static final NumberFormat SHORT_NF = NumberFormat.getInstance();
    /**
     * The "@@##" pattern asks for at least two and at most four significant digits, e.g. 0.5 gives
     * "0.50" and 0.123456 gives "0.1235".
     */
    static       DecimalFormat SIG_DIGIT_FORMAT = new DecimalFormat("@@##");

    static {    	
    	DecimalFormatSymbols sigDigitSymbols = SIG_DIGIT_FORMAT.getDecimalFormatSymbols();
    	sigDigitSymbols.setDecimalSeparator('.');
    	SIG_DIGIT_FORMAT.setDecimalFormatSymbols(sigDigitSymbols);
    	SIG_DIGIT_FORMAT.setGroupingUsed(false);
    	
        if (SHORT_NF instanceof java.text.DecimalFormat) {
            java.text.DecimalFormatSymbols symbols = ((java.text.DecimalFormat) SHORT_NF).getDecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            ((java.text.DecimalFormat) SHORT_NF).setDecimalFormatSymbols(symbols);
        }

        // Integer digits are unlimited and fractions are capped at two, so 1234.567 prints as
        // "1234.57" with no thousands separator.
        SHORT_NF.setMaximumIntegerDigits(Integer.MAX_VALUE);
        SHORT_NF.setMaximumFractionDigits(2);
        SHORT_NF.setGroupingUsed(false);
    }
    
    public synchronized static String format(Date value) {
		return DATE_FORMAT.format(value);
	}

	public static synchronized String format(double value) {
    	if (Double.isNaN(value)) return NaN;
    	if (value == Double.POSITIVE_INFINITY) return "Inf";
    	if (value == Double.NEGATIVE_INFINITY) return "-Inf";
    	if (value == 0) return "0";
    	// Values strictly between -1 and 1 use significant digits, so a small number such as
    	// 0.000123 keeps its precision as "0.000123" instead of rounding to "0" under the
    	// two-fraction-digit format.
    	if (value > -1 && value < 1) {
            return SIG_DIGIT_FORMAT.format(value);
    	}
    	else {
            return SHORT_NF.format(value);    		
    	}
    }

    public static  synchronized String format(float value) {
    	if (Float.isNaN(value)) return NaN;
    	if (value == Float.POSITIVE_INFINITY) return "Inf";
    	if (value == Float.NEGATIVE_INFINITY) return "-Inf";
    	if (value == 0) return "0";
   
    	if (value > -1 && value < 1) {
            return SIG_DIGIT_FORMAT.format(value);
    	}
    	else {
        return SHORT_NF.format(value);    	
    	}
    }

    public static synchronized String format(Number n) {
        // Double and Float go through format(double), so they get the NaN, infinity and
        // significant-digit rules. Other Number types such as Long use SHORT_NF directly, e.g.
        // 1500000L gives "1500000".
        if (n instanceof Double || n instanceof Float) {
            return format(n.doubleValue());
        }
        else {
            return SHORT_NF.format(n);
        }
    }

    public static  String getNaN() {
        return NaN;
    }

    public static  void setNaN(String nan) {
        NaN = nan;
    }
    
    /**
     * null becomes an empty string, collections are joined with ", ", and Number values are routed
     * through format(Number). Any other type uses its own toString.
     */
    public static String toString(Object o) {
        if (o instanceof Number) {
            return format((Number) o);
        } else if (o instanceof String) {
            return (String) o;
        } else if (o instanceof Molecule) {
            Molecule m = (Molecule) o;
            return m == null ? "" : MoleculeUtil.toSmile(m);
        } else if (o instanceof Collection) {
            return ToStringUtil.toString((Collection) o, ", ");
        } else if (o == null) {
            return "";
        } else {
            return o.toString();
        }
    }

}
