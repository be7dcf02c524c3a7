/*
 * Computes a percentile by interpolating between neighbouring sorted values. An instance holds a
 * quantile, 50 unless changed, and evaluate copies the non-NaN entries into a fresh list that the
 * static percentile then sorts and reads.
 */
package org.tornenex.genee.math.stat.function;

import gnu.trove.list.array.TFloatArrayList;

import org.tornenex.genee.matrix.FloatList;

public class Percentile implements FloatListFunction {

    private float p;

    public Percentile() {
        setQuantile(50);
    }

    @Override
    public float evaluate(FloatList values) {
        return percentileRemoveNans(values, p);
    }

    public void setQuantile(float p) {
        // Only quantiles in (0, 100] are accepted; anything else throws before p changes.
        if (p > 100 || p <= 0) {
            throw new IllegalArgumentException("invalid quantile value: " + p);
        }
        this.p = p;
    }

    public static float percentile(TFloatArrayList values, float p, boolean isSorted) {
        int length = values.size();

        if (length == 0) {
            return Float.NaN;
        } else if (length == 1) {
            return values.get(0);

        }

        float n = length;
        // The rank is p(n+1)/100; for n = 4 and p = 50 it is 2.5, so the result lies halfway
        // between the second and third sorted values.
        float pos = p * (n + 1) / 100;
        float fpos = (float) Math.floor(pos);
        int intPos = (int) fpos;
        float dif = pos - fpos;

        if (!isSorted) {
            // Sorts the passed list in place when the caller says it is unsorted.
            values.sort();
        }

        // Ranks below 1 or at least n clamp to the smallest or largest value.
        if (pos < 1) {
            return values.getQuick(0);
        }

        if (pos >= n) {
            return values.getQuick(length - 1);
        }

        float lower = values.getQuick(intPos - 1);
        float upper = values.getQuick(intPos);
        return lower + dif * (upper - lower);
    }

    public static float percentileRemoveNans(FloatList values, float p) {
        TFloatArrayList sorted = new TFloatArrayList(values.size());

        int size = values.size();
        for (int i = 0; i < size; i++) {
            float value = values.getValue(i);

            if (!Float.isNaN(value)) {
                sorted.add(value);
            }
        }

        return percentile(sorted, p, false);
    }

}
