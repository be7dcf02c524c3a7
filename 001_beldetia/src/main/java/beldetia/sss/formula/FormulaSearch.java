package beldetia.sss.formula;

import java.util.Map;
import java.util.TreeMap;

/**
 * Searches by molecular formula. The search types are
 * <ul>
 * <li>{@link #EXACT} (1): the target formula is the query formula,
 * <li>{@link #EXACT_SUBFORMULA} (2): the target has each element of the query with the same
 * count, and may have other elements,
 * <li>{@link #SUBFORMULA} (3): the target has each element of the query at least as many times.
 * </ul>
 * Formulas are element symbols with optional counts (e.g. <code>C6H12O6</code>); fragments may
 * be separated by dots and are added up; a trailing charge (<code>+</code>, <code>-</code>,
 * <code>+2</code>) is compared when the query has one.
 */
public class FormulaSearch {

    public static final int EXACT = 1;
    public static final int EXACT_SUBFORMULA = 2;
    public static final int SUBFORMULA = 3;

    private Map<String, Integer> query;
    private Integer queryCharge;
    private Map<String, Integer> target;
    private Integer targetCharge;
    private int searchType = SUBFORMULA;

    /**
     * Sets the query formula.
     *
     * @throws IllegalArgumentException if the formula cannot be read
     */
    public void setQuery(String formula) {
        Object[] f = parse(formula);
        query = cast(f[0]);
        queryCharge = (Integer) f[1];
    }

    /**
     * Sets the target formula.
     *
     * @throws IllegalArgumentException if the formula cannot be read
     */
    public void setTarget(String formula) {
        Object[] f = parse(formula);
        target = cast(f[0]);
        targetCharge = (Integer) f[1];
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> cast(Object o) {
        return (Map<String, Integer>) o;
    }

    /**
     * Sets the search type: {@link #EXACT}, {@link #EXACT_SUBFORMULA} or {@link #SUBFORMULA}.
     */
    public void setSearchType(int searchType) {
        if (searchType < EXACT || searchType > SUBFORMULA) {
            throw new IllegalArgumentException("Illegal formula search type: " + searchType);
        }
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }

    /**
     * Tells whether the target formula matches the query formula.
     */
    public boolean isMatching() {
        if (query == null || target == null) {
            throw new IllegalStateException("Query and target formulas must be set.");
        }
        if (queryCharge != null && !queryCharge.equals(targetCharge == null ? 0 : targetCharge)) {
            return false;
        }
        if (searchType == EXACT) {
            return query.equals(target);
        }
        for (Map.Entry<String, Integer> e : query.entrySet()) {
            Integer t = target.get(e.getKey());
            int tc = t == null ? 0 : t;
            if (searchType == EXACT_SUBFORMULA ? tc != e.getValue() : tc < e.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a formula into element counts and charge (null if not given).
     */
    static Object[] parse(String formula) {
        if (formula == null) {
            throw new IllegalArgumentException("no formula");
        }
        String s = formula.trim();
        Integer charge = null;
        int end = s.length();
        int k = end;
        while (k > 0 && Character.isDigit(s.charAt(k - 1))) {
            k--;
        }
        if (k > 0 && (s.charAt(k - 1) == '+' || s.charAt(k - 1) == '-')) {
            int n = k < end ? Integer.parseInt(s.substring(k)) : 1;
            charge = s.charAt(k - 1) == '+' ? n : -n;
            end = k - 1;
        }
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        int i = 0;
        while (i < end) {
            char c = s.charAt(i);
            if (c == '.' || Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (!Character.isUpperCase(c)) {
                throw new IllegalArgumentException("element symbol expected at position " + (i + 1));
            }
            int j = i + 1;
            while (j < end && Character.isLowerCase(s.charAt(j))) {
                j++;
            }
            String el = s.substring(i, j);
            int k2 = j;
            while (k2 < end && Character.isDigit(s.charAt(k2))) {
                k2++;
            }
            int n = k2 > j ? Integer.parseInt(s.substring(j, k2)) : 1;
            counts.merge(el, n, Integer::sum);
            i = k2;
        }
        if (counts.isEmpty()) {
            throw new IllegalArgumentException("empty formula");
        }
        return new Object[]{counts, charge};
    }
}
