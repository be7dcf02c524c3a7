/*
 * Turns a PredicateInfo range (start, stop and operator flag bits) into MatchCountOptions and
 * checks whether the predicate also asks for non-hits. A NaN start or stop means an open bound and
 * gives a one-sided comparison. Otherwise both bounds are cut to int and the flag chooses which
 * ends are included.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.tunnel.search.PredicateInfo;
import beldetia.sss.search.MatchCountOptions;

/**
 * Parses a {@link PredicateInfo} object to extract the integer match counting
 * options.
 */
public class IntegerValuedPredicate {
    private PredicateInfo predInfo;

    public IntegerValuedPredicate(PredicateInfo predicateInfo) {
        this.predInfo = predicateInfo;
    }

    // op flag bits: 1 - exact match, 4 - start included, 8 - stop included
    public MatchCountOptions getMatchCountOptions() {
        if (predInfo == null) {
            // A null predicate gives the range 0..0 with both ends excluded.
            return new MatchCountOptions(0, false, 0, false);
        }
        int op = predInfo.getOpFlag();
        if (Double.isNaN(predInfo.getStart())) {
            int stop = (int) predInfo.getStop();
            // The flag is compared as a whole, so op 8 gives "<= stop", while any other value,
            // such as 9, gives "< stop".
            if (op == 8) {
                return new MatchCountOptions("<=", stop);
            } else {
                return new MatchCountOptions("<", stop);
            }
        }
        if (Double.isNaN(predInfo.getStop())) {
            int strt = (int) predInfo.getStart();
            if (op == 4) {
                return new MatchCountOptions(">=", strt);
            } else {
                return new MatchCountOptions(">", strt);
            }
        }
        int strt = (int) predInfo.getStart();
        int stop = (int) predInfo.getStop();
        // Example: start 2.0, stop 5.0 and op 12 give 2..5 with both ends included. Op 13 gives "=
        // 2" and ignores stop.
        switch (op) {
            case 4:
                return new MatchCountOptions(strt, true, stop, false);
            case 8:
                return new MatchCountOptions(strt, false, stop, true);
            case 12:
                return new MatchCountOptions(strt, true, stop, true);
            case 13:
                return new MatchCountOptions("=", strt);
            default:
                return new MatchCountOptions(strt, false, stop, false);
        }
    }

    public boolean getReturnNonHits() {
        if (predInfo == null) {
            return false;
        }
        int op = predInfo.getOpFlag();
        String errMessage = null;
        // The exact-match bit is required, and the start and stop bits must be set together or not
        // at all.
        if ((op & 1) != 1) {
            errMessage = "Not indexExactMatch";
        }
        if ((op & 4) == 4 &&
                (op & 8) != 8) {
            errMessage = "include start, but not include stop";
        }
        if ((op & 4) != 4 &&
                (op & 8) == 8) {
            errMessage = "include stop, but not include start";
        }
        // Both ends included is only allowed for a single value, such as start 0 and stop 0.
        if ((op & 4) == 4 &&
                (op & 8) == 8)
        {
            int strt = (int) predInfo.getStart();
            int stop = (int) predInfo.getStop();
            if (strt != stop) {
                errMessage = "include stop and include start, but start and stop differ.";
            }
        }
        if (errMessage != null) {
            throw new IllegalArgumentException("Invalid predicate information: " + 
                errMessage + " (" + predInfo.toString() + ")");
        }
        // Once the checks pass, non-hits are returned only when start cuts to 0. For example,
        // start 0, stop 0 and op 13 give true.
        int strt = (int) predInfo.getStart();
        return strt == 0;
    }
}
