package org.tornenex.genee.math.stat.function;

import gnu.trove.list.array.TFloatArrayList;

import org.tornenex.genee.matrix.FloatList;

/**
 * The mean of the sorted non-NaN values after the s smallest and the l largest are dropped.
 */
public class TrimmedMean implements FloatListFunction
{
    private int s;
    private int l;

    public TrimmedMean(int s, int l)
    {
        this.s = s;
        this.l = l;
    }

    @Override
    public float evaluate(FloatList list)
    {
        return trimmedMean(list, s, l);
    }

    /**
     * Gives NaN when no value is left after trimming.
     */
    public static float trimmedMean(FloatList list, int s, int l) {
        TFloatArrayList sorted = new TFloatArrayList(list.size());
        int size = list.size();
        for(int i=0; i<size; i++) {
            float value = list.getValue(i);
            if(!Float.isNaN(value)) {
                sorted.add(value);
            }
        }
        sorted.sort();
        double sum = 0;
        int count = 0;
        for(int i=s, end=sorted.size()-l; i<end; i++) {
            sum += sorted.getQuick(i);
            count++;
        }
        return count == 0 ? Float.NaN : (float) (sum / count);
    }

    @Override
    public String toString()
    {
        return "Trimmed mean";
    }
}
