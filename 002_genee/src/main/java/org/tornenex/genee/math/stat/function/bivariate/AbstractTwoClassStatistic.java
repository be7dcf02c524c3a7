/*
 * Holds the settings and helper objects that two-class statistics share: subclasses read the
 * protected mean, percentile and standardDeviation helpers and the useMedian and minimum-deviation
 * flags directly inside their own evaluate.
 */
package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.math.stat.function.Mean;
import org.tornenex.genee.math.stat.function.Percentile;
import org.tornenex.genee.math.stat.function.StandardDeviation;
import org.tornenex.genee.matrix.FloatList;

public abstract class AbstractTwoClassStatistic implements BivariateFloatListFunction {
    protected Mean mean = new Mean();

    /**
     * Off by default; the percent below matters only when a subclass checks this flag.
     */
    protected boolean minStandardDeviation = false;

    protected float minStandardDeviationPercent = .05f;

    protected Percentile percentile = new Percentile();

    protected StandardDeviation standardDeviation = new StandardDeviation();

    /**
     * False by default, so subclasses use the mean unless told to use the median.
     */
    protected boolean useMedian;

    public AbstractTwoClassStatistic() {
        // Keeps the percentile helper at the median, the quantile used whenever useMedian is set.
        percentile.setQuantile(50);
    }

    @Override
    public abstract float evaluate(FloatList list1, FloatList list2);

    public float getMinStandardDeviationPercent() {
        return minStandardDeviationPercent;
    }

    public boolean isUseMedian() {
        return useMedian;
    }

    public boolean isMinStandardDeviationPercentEnabled() {

        return minStandardDeviation;
    }

    public void setEnableMinStandardDeviationPercent(boolean enabled) {
        this.minStandardDeviation = enabled;
    }

    public void setMinStandardDeviationPercent(float minStandardDeviationPercent) {
        this.minStandardDeviationPercent = minStandardDeviationPercent;
    }

    public void setUseMedian(boolean useMedian) {
        this.useMedian = useMedian;
    }

}
