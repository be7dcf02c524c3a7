/*
 * Turns the difference of two list centers, mean or median as for fold change, into a signed power
 * of two, treating the inputs as log base 2 values.
 */
package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.matrix.FloatList;

public class LogFoldChange extends AbstractTwoClassStatistic {

    @Override
    public String toString() {
        return "Log fold change";
    }

    @Override
    public float evaluate(FloatList list, FloatList list2) {
        float class1Mean = useMedian ? percentile.evaluate(list) : mean.evaluate(list);
        float class2Mean = useMedian ? percentile.evaluate(list2) : mean.evaluate(list2);

        // Values are already log-ed
        float diff = class1Mean - class2Mean;
        boolean isNegative = diff < 0;
        // Example: difference 3 gives 8 and difference -1 gives -2; a difference of 0 gives 1.
        float result = (float) Math.pow(2f, isNegative ? -diff : diff);
        return isNegative ? -result : result;

    }

}
