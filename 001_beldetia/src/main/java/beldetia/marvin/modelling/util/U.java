package beldetia.marvin.modelling.util;

/**
 * Numeric checks used by the modelling code.
 */
public class U {

    private U() {
    }

    /**
     * True when the value is neither NaN nor infinite.
     */
    public static boolean isDoubleOK(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /**
     * True when every value of the array is finite; a null array is not OK.
     */
    public static boolean isDoubleOK(double[] d) {
        if (d == null) {
            return false;
        }
        for (double v : d) {
            if (!isDoubleOK(v)) {
                return false;
            }
        }
        return true;
    }
}
