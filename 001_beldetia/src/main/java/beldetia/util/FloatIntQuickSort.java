package beldetia.util;

/**
 * Quicksort of a float array that applies the same reordering to an int array, for ids sorted by
 * a score.
 */
public class FloatIntQuickSort {

    private final int direction;
    private final float[] keys;
    private final int[] values;

    /**
     * @param direction 1 for ascending order of the keys, -1 for descending
     * @param keys the keys to sort
     * @param values moved together with the keys
     */
    public FloatIntQuickSort(int direction, float[] keys, int[] values) {
        this.direction = direction;
        this.keys = keys;
        this.values = values;
    }

    private int compare(int i, int j) {
        return direction * Float.compare(keys[i], keys[j]);
    }

    private void swap(int i, int j) {
        float k = keys[i];
        keys[i] = keys[j];
        keys[j] = k;
        int v = values[i];
        values[i] = values[j];
        values[j] = v;
    }

    /**
     * Sorts the elements from {@code lo} to {@code hi}, both inclusive.
     */
    public void qsort(int lo, int hi) {
        while (lo < hi) {
            int mid = lo + (hi - lo) / 2;
            swap(mid, hi);
            int store = lo;
            for (int i = lo; i < hi; i++) {
                if (compare(i, hi) < 0) {
                    swap(i, store++);
                }
            }
            swap(store, hi);
            // recurse into the smaller part, loop over the larger one
            if (store - lo < hi - store) {
                qsort(lo, store - 1);
                lo = store + 1;
            } else {
                qsort(store + 1, hi);
                hi = store - 1;
            }
        }
    }
}
