/*
 * Static front end for summary statistics of a FloatList. Most methods hand off to the matching
 * stat function class. Median and percentile use the NaN-removing percentile. Standard deviation
 * is the square root of the variance about a mean, and standard error divides it by the root of
 * the count of values that are not NaN.
 */
package org.tornenex.genee.math;

import org.tornenex.genee.math.stat.function.CoefficientOfVariation;
import org.tornenex.genee.math.stat.function.Count;
import org.tornenex.genee.math.stat.function.Max;
import org.tornenex.genee.math.stat.function.Mean;
import org.tornenex.genee.math.stat.function.MedianAbsoluteDeviation;
import org.tornenex.genee.math.stat.function.Min;
import org.tornenex.genee.math.stat.function.Percentile;
import org.tornenex.genee.math.stat.function.Sum;
import org.tornenex.genee.math.stat.function.TrimmedMean;
import org.tornenex.genee.math.stat.function.Variance;
import org.tornenex.genee.matrix.FloatList;

public class FloatListStatUtils {

    private FloatListStatUtils() { }


    /**
     * Counts entries that are not NaN, so an empty list or one that is all NaN gives 0.
     */
    public static int countNonMissing(FloatList list) {
        int count = 0;
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            if (! Float.isNaN(list.getValue(i))) ++count;
        }
        return count;
    }

    public static float cv(FloatList list){
        return CoefficientOfVariation.cv(list);
    }

    public static float count(FloatList list){
        return Count.count(list);
    }

    public static float mad(FloatList list){
        return MedianAbsoluteDeviation.mad(list);
    }

    public static float max(FloatList list){
        return Max.max(list);
    }

    public static float mean(FloatList list){
        return Mean.mean(list);
    }

	public static float median(FloatList list){
        // The median is taken as the 50th percentile with NaNs dropped first.
        return Percentile.percentileRemoveNans(list, 50.0f);
    }

	public static float min(FloatList list){
        return Min.min(list);
    }

    public static float percentile(FloatList list, int p){
        return Percentile.percentileRemoveNans(list, p);
    }

    public static float standardError(FloatList list){
        // A stdev of 2 over 4 non-missing values gives 2 / 2 = 1. With no non-missing values the
        // divisor is 0 and the result is not finite.
        return (float) (stdev(list) / Math.sqrt(countNonMissing(list)));
    }

    public static float stdev(FloatList list){
        return (float) Math.sqrt(variance(list, mean(list)));
    }

    /**
     * Takes a mean the caller already has, which saves a second pass over the list.
     */
    public static float stdev(FloatList list, float mean){
        return (float) Math.sqrt(variance(list, mean));
    }

    public static float sum(FloatList list){
        return Sum.sum(list);
    }

    public static float trimmedMean(FloatList list, int s, int l) {
        return TrimmedMean.trimmedMean(list, s, l);
    }

    public static float variance(FloatList list){
        // The variance is measured about the list's own mean.
        return variance(list, mean(list));
    }

    public static float variance(FloatList list, float mean){
        return Variance.variance(list, mean);
    }

}
