package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.Sgroup;

/**
 * Turns the S-group settings of an skc file into those of the structure classes.
 */
public final class SgroupUtil {

    private SgroupUtil() {
    }

    /**
     * Returns the display state of an abbreviation group: expanded or contracted.
     */
    public static int getMrvExpandedState(boolean expanded) {
        return expanded ? Sgroup.XSTATE_X : Sgroup.XSTATE_C;
    }

    /**
     * Returns the copolymer subtype for the file's code: "ALT", "RAN" or "BLO" give
     * "alternating", "random" and "block"; any other code is kept as it is.
     */
    public static String getMrvSgroupSubType(String code) {
        if ("ALT".equals(code)) {
            return "alternating";
        } else if ("RAN".equals(code)) {
            return "random";
        } else if ("BLO".equals(code)) {
            return "block";
        }
        return code;
    }
}
