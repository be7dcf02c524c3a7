/*
 * Keeps a row index when any space-separated code stored for it at that index shares its level
 * prefix with one of the chosen seven-character codes. The constructor turns the chosen codes into
 * prefixes once, and accept compares each stored code's prefix against that set. setVector must be
 * called before accept, because accept reads the value from that vector.
 */
package org.tornenex.genee.cmap.rankedlist;

import java.util.HashSet;
import java.util.Set;

import org.tornenex.genee.filter.IndexedFilter;
import org.tornenex.genee.matrix.Vector;

public class ATCCodeIndexedFilter implements IndexedFilter {

    /**
     * Seven characters, the length of the sample code.
     */
    private static final int ATC_CODE_LENGTH = "A10BA02".length();

    private Set<String> codes;
    private Set<String> comparisonStrings;

    private int level = 5;

    private Vector atcCodeValueProvider;

    public ATCCodeIndexedFilter(Set<String> atcCode, int level) {
        this.codes = atcCode;
        this.level = level;

        comparisonStrings = new HashSet<String>();

        for (String code : codes) {
            // Codes that are null or not seven characters long give null here and are dropped, so
            // they can never match.
            String comparisonString = level != -1 ? getComparisonString(code, level) : null;
            if (comparisonString != null) {
                comparisonStrings.add(comparisonString);
            }
        }
    }

    /**
     * For "A10BA02", level 1 gives "A", level 2 gives "A10", level 3 gives "A10B", level 4 gives
     * "A10BA" and level 5 gives the whole code.
     */
    private static String getComparisonString(String code, int level) {
        if (code == null || code.length() != ATC_CODE_LENGTH) {
            return null;
        }
        String comparisonString;
        if (level == 1) {
            comparisonString = code.substring(0, 1);
        } else if (level == 2) {
            comparisonString = code.substring(0, 3);
        } else if (level == 3) {
            comparisonString = code.substring(0, 4);
        } else if (level == 4) {
            comparisonString = code.substring(0, 5);
        } else if (level == 5) {
            comparisonString = code;
        } else {
            throw new IllegalArgumentException();
        }

        return comparisonString;
    }

    public void setVector(Vector atcCodeValueProvider) {
        this.atcCodeValueProvider = atcCodeValueProvider;
    }

    public boolean accept(int index) {
        String atcCodes = (String) atcCodeValueProvider.getValue(index);
        if (atcCodes == null || atcCodes.length() <= 0) {
            return false;
        }
        String[] codes = atcCodes.split(" ");
        for (String atc : codes) {
            // A stored code of the wrong length yields null, and null is never added to the set,
            // so that code is skipped rather than failing.
            if (comparisonStrings.contains(getComparisonString(atc, level))) {
                return true;
            }
        }
        return false;
    }

}
