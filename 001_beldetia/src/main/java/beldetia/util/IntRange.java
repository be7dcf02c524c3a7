package beldetia.util;

import java.util.TreeSet;

/**
 * Iterates, in ascending order and without repeats, over a set of non-negative integers given as
 * bounds or as text such as "3", "1-4", "2,4,6" or "n". A part with a non-numeric upper end ("n",
 * "2-n", "2-") is open; {@link #setMaxCount} sets the largest value produced.
 */
public class IntRange {

    private final TreeSet<Integer> values = new TreeSet<Integer>();
    /** Lower ends of open parts. */
    private final TreeSet<Integer> openFrom = new TreeSet<Integer>();
    private int maxCount = Integer.MAX_VALUE;
    private int current = -1;

    /**
     * The values from {@code min} to {@code max}; a negative {@code max} leaves the range open.
     */
    public IntRange(int min, int max) {
        if (max < 0) {
            openFrom.add(min);
        } else {
            for (int i = min; i <= max; i++) {
                values.add(i);
            }
        }
    }

    /**
     * @throws NumberFormatException if a lower end is not a number
     */
    public IntRange(String text) {
        for (String part : text.split(",")) {
            part = part.trim();
            if (part.length() == 0) {
                continue;
            }
            int dash = part.indexOf('-', 1);
            String lo = dash < 0 ? part : part.substring(0, dash).trim();
            String hi = dash < 0 ? part : part.substring(dash + 1).trim();
            if (!isNumber(lo)) {
                // a bare letter such as "n": one or more
                openFrom.add(1);
            } else if (!isNumber(hi)) {
                openFrom.add(Integer.parseInt(lo));
            } else {
                for (int i = Integer.parseInt(lo); i <= Integer.parseInt(hi); i++) {
                    values.add(i);
                }
            }
        }
    }

    private static boolean isNumber(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the largest value produced.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    private Integer following() {
        Integer v = values.higher(current);
        if (!openFrom.isEmpty()) {
            int open = Math.max(openFrom.first(), current + 1);
            if (v == null || open < v) {
                v = open;
            }
        }
        return v == null || v > maxCount ? null : v;
    }

    public boolean hasNext() {
        return following() != null;
    }

    public int next() {
        Integer v = following();
        if (v == null) {
            throw new java.util.NoSuchElementException();
        }
        current = v;
        return v;
    }
}
