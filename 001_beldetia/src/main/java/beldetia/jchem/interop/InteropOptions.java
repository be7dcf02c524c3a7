package beldetia.jchem.interop;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchOptions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The options of the database functions: names of the structure table types
 * (molecules (0), reactions (1), any (2), markush (3), query (4)), and the
 * option string that the search options are set from.
 */
public final class InteropOptions {

    /** Options that the cartridge reads itself: no search option. */
    private static final Set<String> CARTRIDGE_OPTIONS = new HashSet<String>(Arrays.asList(
            "absolutestereo", "markushscreening", "markushfpscreening", "requirecommit",
            "earlyresults", "threadcnt", "usropid", "idxname", "structuretype", "chemterms",
            "outformat", "screenconfig"));

    /** Options of the table search, which a match of two structures passes over. */
    private static final Set<String> TABLE_SEARCH_OPTIONS = new HashSet<String>(Arrays.asList(
            "maxhitcount", "maxtime", "filterquery", "ctfilter", "dissimilaritymetric",
            "dissimilaritythreshold", "simthreshold", "descriptorname"));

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

    /**
     * Sets search options from an option string of the database functions:
     * "name:value" pairs separated by white space, or by the separator X that
     * a leading "sep=X " names (a space when X is empty).
     *
     * @throws IllegalArgumentException for an invalid option
     */
    static void setOptions(SearchOptions target, String options) {
        if (options == null) {
            return;
        }
        String[] tokens;
        if (options.startsWith("sep=")) {
            int end = options.indexOf(' ');
            if (end < 0) {
                throw new IllegalArgumentException("The separator string option must be ended with a space");
            }
            String sep = end == 4 ? " " : options.substring(4, end);
            tokens = options.substring(end + 1).split(Pattern.quote(sep));
        } else {
            tokens = options.trim().split("\\s+");
        }
        for (String token : tokens) {
            token = token.trim();
            if (token.length() == 0) {
                continue;
            }
            int ci = token.indexOf(':');
            if (ci < 0) {
                ci = token.indexOf('=');
            }
            if (ci < 0) {
                target.setOption(token, "");
            } else {
                target.setOption(token.substring(0, ci), token.substring(ci + 1));
            }
        }
    }

    /** Tells whether an option is read by the cartridge itself. */
    static boolean isCartridgeOption(String name) {
        return CARTRIDGE_OPTIONS.contains(name.toLowerCase());
    }

    /** Tells whether an option is one of the table search. */
    static boolean isTableSearchOption(String name) {
        return TABLE_SEARCH_OPTIONS.contains(name.toLowerCase());
    }

    /**
     * Returns the search type of the search type letters of the database
     * functions that the search options do not know: t (similarity), r
     * (superstructure), na (screening only); -1 for others.
     */
    static int cartridgeSearchType(String value) {
        String v = value.trim().toLowerCase();
        if (v.equals("t")) {
            return SearchConstants.SIMILARITY;
        } else if (v.equals("r")) {
            return SearchConstants.SUPERSTRUCTURE;
        } else if (v.equals("na")) {
            return SearchConstants.NO_ABAS;
        }
        return -1;
    }
}
