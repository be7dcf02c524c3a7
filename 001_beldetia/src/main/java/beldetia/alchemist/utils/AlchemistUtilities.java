package beldetia.alchemist.utils;

/**
 * Small helpers of the tools.
 */
public final class AlchemistUtilities {

    private AlchemistUtilities() {
    }

    /**
     * @return true if the text is null or has only white space
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
