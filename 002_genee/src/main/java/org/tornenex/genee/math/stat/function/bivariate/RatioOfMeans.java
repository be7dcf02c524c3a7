/*
 * Compares the means of two lists as a ratio, or as a difference when logScale is set, since
 * subtracting logs matches dividing raw values.
 */
package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.math.stat.function.Mean;
import org.tornenex.genee.matrix.FloatList;

public class RatioOfMeans implements BivariateFloatListFunction
{

    private Mean mean = new Mean();

    /**
     * False by default, so evaluate divides.
     */
    private boolean logScale = false;

    @Override
    public float evaluate(FloatList list, FloatList list2)
    {

        float m1 = mean.evaluate(list);
        float m2 = mean.evaluate(list2);


        return (!logScale) ? m1 / m2 : m1 - m2;
    }

    public void setLogScale(boolean logScale)
    {
        this.logScale = logScale;
    }

    @Override
    public String toString()
    {
        return "Ratio of means";
    }
}
