package beldetia.marvin.io.formats.name.nameexport;

import java.util.HashMap;
import java.util.Map;

/**
 * Retained names that replace whole systematic names.
 */
class RetainedFullName {

    private static final Map<String, String> NAMES = new HashMap<String, String>();

    static {
        NAMES.put("methylbenzene", "toluene");
        NAMES.put("hydroxybenzene", "phenol");
        NAMES.put("aminobenzene", "aniline");
    }

    private RetainedFullName() {
    }

    /**
     * The retained name, or null.
     */
    static String get(String name) {
        return NAMES.get(name);
    }
}
