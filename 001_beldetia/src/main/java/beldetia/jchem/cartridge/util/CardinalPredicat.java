package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.tunnel.search.PredicateInfo;

/**
 * The bounds of a predicate on a numeric operator value: NaN marks a missing
 * bound. Op flag bits: 4 - start included, 8 - stop included.
 */
public class CardinalPredicat {

    public double start = Double.NaN;
    public double stop = Double.NaN;
    public boolean includeStart;
    public boolean includeStop;

    public CardinalPredicat(PredicateInfo predicateInfo) {
        if (predicateInfo != null) {
            start = predicateInfo.getStart();
            stop = predicateInfo.getStop();
            includeStart = (predicateInfo.getOpFlag() & 4) == 4;
            includeStop = (predicateInfo.getOpFlag() & 8) == 8;
        }
    }
}
