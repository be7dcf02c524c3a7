package beldetia.sss.search;

import java.io.Serializable;

/**
 * Match count condition of a search: the number of hits in a target must lie between two limits
 * (mode 0) or stand in a relation ("&lt;", "&lt;=", "=", "&gt;=", "&gt;") with a limit (mode 1).
 */
public class MatchCountOptions implements Serializable {

    /** The relation name of mode 0. */
    public static final String BETWEEN = "between";

    private final int mode;
    private final String relation;
    private final int lowLimit;
    private final boolean lowLimitInclusive;
    private final int highLimit;
    private final boolean highLimitInclusive;
    private final int hitLimit;

    /**
     * Match count between two limits.
     */
    public MatchCountOptions(int lowLimit, boolean lowLimitInclusive,
                             int highLimit, boolean highLimitInclusive) {
        this.mode = 0;
        this.relation = BETWEEN;
        this.lowLimit = lowLimit;
        this.lowLimitInclusive = lowLimitInclusive;
        this.highLimit = highLimit;
        this.highLimitInclusive = highLimitInclusive;
        this.hitLimit = 0;
    }

    /**
     * Match count in a relation with a limit.
     *
     * @param relation one of "&lt;", "&lt;=", "=", "&gt;=", "&gt;"
     * @param hitLimit the limit
     */
    public MatchCountOptions(String relation, int hitLimit) {
        if (!isRelation(relation)) {
            throw new IllegalArgumentException("Illegal match count relation: " + relation);
        }
        this.mode = 1;
        this.relation = relation;
        this.hitLimit = hitLimit;
        this.lowLimit = 0;
        this.lowLimitInclusive = false;
        this.highLimit = 0;
        this.highLimitInclusive = false;
    }

    static boolean isRelation(String r) {
        return "<".equals(r) || "<=".equals(r) || "=".equals(r) || ">=".equals(r) || ">".equals(r);
    }

    /**
     * Checks a relation between a count and a limit.
     */
    static boolean inRelation(int count, String relation, int limit) {
        if ("<".equals(relation)) {
            return count < limit;
        } else if ("<=".equals(relation)) {
            return count <= limit;
        } else if ("=".equals(relation)) {
            return count == limit;
        } else if (">=".equals(relation)) {
            return count >= limit;
        } else if (">".equals(relation)) {
            return count > limit;
        }
        throw new IllegalArgumentException("Illegal match count relation: " + relation);
    }

    static boolean isBetween(int count, int low, boolean lowIncl, int high, boolean highIncl) {
        return (lowIncl ? count >= low : count > low) && (highIncl ? count <= high : count < high);
    }

    /**
     * Returns 0 for a range condition, 1 for a relation.
     */
    public int getMode() {
        return mode;
    }

    public String getMatchCountRelation() {
        return relation;
    }

    public int getMatchCountLowLimit() {
        return lowLimit;
    }

    public boolean isMatchCountLowLimitInclusive() {
        return lowLimitInclusive;
    }

    public int getMatchCountHighLimit() {
        return highLimit;
    }

    public boolean isMatchCountHighLimitInclusive() {
        return highLimitInclusive;
    }

    public int getMatchCounthitLimit() {
        return hitLimit;
    }

    /**
     * Tells whether a target with no hit at all fulfils the condition, so targets
     * that screening drops are results too.
     */
    public boolean isMatchCountIncludesZero() {
        return isMatching(0);
    }

    /**
     * Checks a match count against the condition.
     */
    public boolean isMatching(int count) {
        if (mode == 0) {
            return isBetween(count, lowLimit, lowLimitInclusive, highLimit, highLimitInclusive);
        }
        return inRelation(count, relation, hitLimit);
    }

    @Override
    public String toString() {
        if (mode == 0) {
            return (lowLimitInclusive ? "[" : "(") + lowLimit + "," + highLimit
                    + (highLimitInclusive ? "]" : ")");
        }
        return relation + hitLimit;
    }
}
