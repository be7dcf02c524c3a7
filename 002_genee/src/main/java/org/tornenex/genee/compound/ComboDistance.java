/*
 * Measures how different two dataset rows are by combining up to three distances. One is an IC50
 * distance over the whole row from Correlation, and the other two are one minus the Pearson
 * correlation of the rows' vMax series and of their min-slope series. Enabled, non-NaN parts are
 * averaged, or are combined as the square root of their sum of squares when l2Norm is set. The
 * fluent setters choose which parts count.
 */
package org.tornenex.genee.compound;

import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Correlation;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.math.stat.function.bivariate.BivariateFloatListFunction;
import org.tornenex.genee.math.stat.function.bivariate.PearsonCorrelation;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetSeriesRowView;

public class ComboDistance implements DistanceFunction {

    /**
     * Measures the IC50 part on the full rows, using the caller's weights.
     */
    private DistanceFunction ic50DistanceFunction = new Correlation();

    private int minSlopeSeriesIndex;

    private boolean useic50 = true;
    private boolean useSlope = true;
    private boolean useVMax = true;


    // Bivariate Function to use for slope, Vmax,
    private BivariateFloatListFunction function = new PearsonCorrelation();

    private int vMaxSeriesIndex;

    // L2Norm, use L2Norm (sqrt(a^2 + b^2 + ...)  otherwise arithmetic mean.
    private boolean l2Norm = false;


    /**
     * Indeces within a dataset row for minSlope and vMax series.  Assume ic50 is a matrix
     */
    public ComboDistance(int minSlopeSeriesIndex, int vMaxSeriesIndex) {
        this.minSlopeSeriesIndex = minSlopeSeriesIndex;
        this.vMaxSeriesIndex = vMaxSeriesIndex;
    }

    public float evaluate(Dataset dataset, float[] weight, int index1, int index2) {

        // Both views start on the vMax series and are later switched to the slope series, so the
        // vMax distance has to be computed before setSeriesIndex is called.
        DatasetSeriesRowView rowView1 = new DatasetSeriesRowView(dataset, null, vMaxSeriesIndex);
        DatasetSeriesRowView rowView2 = new DatasetSeriesRowView(dataset, null, vMaxSeriesIndex);

        float ic50Dist = ic50DistanceFunction.evaluate(dataset, weight, index1, index2);
        rowView1.setIndex(index1);
        rowView2.setIndex(index2);
        float vMaxDist = 1 - function.evaluate(rowView1, rowView2);

        rowView1.setSeriesIndex(minSlopeSeriesIndex);
        rowView2.setSeriesIndex(minSlopeSeriesIndex);

        float slopeDist = 1 - function.evaluate(rowView1, rowView2);

        // Only enabled, non-NaN parts count. With averaging, IC50 0.2, vMax 0.4 and a NaN slope
        // give (0.2 + 0.4) / 2 = 0.3.
        float sum = 0;
        int n = 0;

        if (useic50 && !Float.isNaN(ic50Dist)) {
            sum += l2Norm ? ic50Dist * ic50Dist : ic50Dist;
            n++;
        }
        if (useVMax && !Float.isNaN(vMaxDist)) {
            sum += l2Norm ? vMaxDist * vMaxDist : vMaxDist;
            n++;
        }

        if (useSlope && !Float.isNaN(slopeDist)) {
            sum += l2Norm ? slopeDist * slopeDist : slopeDist;
            n++;
        }
        if (Float.isNaN(sum)) {
            return 0f;
        }

        // If every part is disabled or NaN, n is 0 and 0/0 is NaN, so the check below returns 0
        // instead.
        float value = (float) (l2Norm ? Math.sqrt(sum) : sum / n);
        if (Float.isNaN(value)) {
            return 0f;
        }
        return value;
    }

    public boolean isScaleToOne() {
        return false;
    }

    /**
     * Each setter returns this so that calls can be chained, for example
     * setUseIc50(false).setUseSlope(true).
     */
    public ComboDistance setUseIc50(boolean yesno) {
        useic50 = yesno;
        return this;
    }

    public ComboDistance setUseSlope(boolean yesno) {
        useSlope = yesno;
        return this;
    }

    public ComboDistance setUseVMax(boolean yesno) {
        useVMax = yesno;
        return this;
    }


}
