package beldetia.jchem.interop;

/**
 * Names of the structure table types in the options of the database
 * functions: molecules (0), reactions (1), any (2), markush (3), query (4).
 */
public final class InteropOptions {

    private static final String[] NAMES = {"molecules", "reactions", "any", "markush", "query"};

    private static final String[][] ALIASES = {
        {"molecule", "mol"},
        {"reaction", "rxn"},
        {"anystructures", "anystructure"},
        {"markushlibraries", "markushlibrary"},
        {"queries", "querystructures", "querystructure"}
    };

    private InteropOptions() {
    }

    /**
     * Returns the table type of a name or number.
     *
     * @return the type, Integer.MAX_VALUE for an unknown name
     */
    public static int tableTypeStringToInt(String name) {
        String n = name.trim().toLowerCase();
        for (int t = 0; t < NAMES.length; t++) {
            if (n.equals(NAMES[t]) || n.equals(String.valueOf(t))) {
                return t;
            }
            for (String alias : ALIASES[t]) {
                if (n.equals(alias)) {
                    return t;
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the name of a table type, its number for an unknown type.
     */
    public static String tableTypeToString(int type) {
        return (type >= 0 && type < NAMES.length) ? NAMES[type] : String.valueOf(type);
    }
}
