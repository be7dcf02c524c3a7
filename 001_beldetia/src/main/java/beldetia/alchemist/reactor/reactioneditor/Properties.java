package beldetia.alchemist.reactor.reactioneditor;

/**
 * The reaction properties that reaction libraries give a meaning: the name and synthesis code of
 * a reaction and the rules that decide where and how it applies (Chemical Terms expressions).
 * Names are compared ignoring case.
 */
public final class Properties {

    public static final String NAME = "NAME";
    public static final String SYNTHESIS_CODE = "Synthesis Code";
    public static final String REACTIVITY = "Reactivity";
    public static final String EXCLUDE = "Exclude";
    public static final String SELECTIVITY = "Selectivity";
    public static final String TOLERANCE = "Tolerance";

    /** The reserved names, in the order the editor shows them. */
    public static final String[] RESERVED = {NAME, SYNTHESIS_CODE, REACTIVITY, EXCLUDE, SELECTIVITY, TOLERANCE};

    private Properties() {
    }

    /**
     * @return true if the name is one of the reserved property names
     */
    public static boolean isReserved(String name) {
        for (String r : RESERVED) {
            if (r.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
