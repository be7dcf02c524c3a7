package beldetia.core.util.differ;

/**
 * Helpers of the differs.
 */
public final class DifferUtils {

    private DifferUtils() {
    }

    /**
     * Describes the difference of an attribute, e.g.
     * "bond type differs: 1 != 2".
     *
     * @param attribute the name of the attribute
     * @param value1 its value in the first object
     * @param value2 its value in the second object
     */
    public static String getAttributeDifferenceString(String attribute, Object value1,
            Object value2) {
        return attribute + " differs: " + value1 + " != " + value2;
    }
}
