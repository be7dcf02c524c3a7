package beldetia.marvin.alignment;

/**
 * Systematic search over value vectors: position i takes the values 0 .. base[i] − 1. Positions
 * are filled from the first; good() decides whether the value at the current position may stay.
 * A complete vector whose every position was accepted is a solution. processBeforeNext runs
 * before the current position takes its next value, processAfterNext when the search steps back
 * from a position whose values are used up.
 */
abstract class Backtracking {

    private final int n;
    private final int[] base;
    private final int[] value;
    private int pos = 0;

    Backtracking(int n, int[] base) {
        this.n = n;
        this.base = base.clone();
        value = new int[n];
    }

    protected abstract boolean good();

    protected void processBeforeNext() {
    }

    protected void processAfterNext() {
    }

    int getPos() {
        return pos;
    }

    int getValue() {
        return value[pos];
    }

    int getValue(int i) {
        return value[i];
    }

    /**
     * Starts the search; false when there is no solution.
     */
    boolean findFirst() {
        if (n == 0) {
            return false;
        }
        pos = 0;
        java.util.Arrays.fill(value, 0);
        if (base[0] <= 0) {
            return false;
        }
        return search();
    }

    /**
     * Goes on to the next solution; false when there is none.
     */
    boolean findNext() {
        if (!advance()) {
            return false;
        }
        return search();
    }

    private boolean search() {
        while (true) {
            if (good()) {
                if (pos == n - 1) {
                    return true;
                }
                pos++;
                value[pos] = 0;
                if (base[pos] > 0) {
                    continue;
                }
            }
            if (!advance()) {
                return false;
            }
        }
    }

    /**
     * Moves to the next value, stepping back while positions are used up.
     */
    private boolean advance() {
        while (true) {
            processBeforeNext();
            value[pos]++;
            if (value[pos] < base[pos]) {
                return true;
            }
            value[pos] = 0;
            processAfterNext();
            if (pos == 0) {
                return false;
            }
            pos--;
        }
    }
}
