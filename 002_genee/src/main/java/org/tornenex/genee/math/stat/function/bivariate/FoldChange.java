/*
 * Divides the center of the first list by the center of the second, the center being the mean or,
 * when useMedian is set, the NaN-skipping median.
 */
package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.matrix.FloatList;

public class FoldChange extends AbstractTwoClassStatistic {

    @Override
    public String toString() {
        return "Fold change";
    }

    @Override
    public float evaluate(FloatList list, FloatList list2) {
        float class1Mean = useMedian ? percentile.evaluate(list) : mean.evaluate(list);
        float class2Mean = useMedian ? percentile.evaluate(list2) : mean.evaluate(list2);

        return class1Mean / class2Mean;

    }

}
