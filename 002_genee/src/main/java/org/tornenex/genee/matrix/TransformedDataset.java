package org.tornenex.genee.matrix;

import org.tornenex.genee.math.adjust.LogScaleUnivariateFunction;

/**
 * Reads the wrapped dataset through a transformation: optionally log2, then inverse log2, then the
 * absolute value; then a value below the threshold (or above it, when thresholdAbove is set) reads
 * as thresholdValue. A NaN threshold applies no threshold.
 */
public class TransformedDataset extends DatasetAdapter {
    private boolean log2;
    private boolean inverseLog2;
    private boolean abs;
    private float threshold;
    private float thresholdValue;
    private boolean thresholdAbove;

    public TransformedDataset(Dataset dataset, boolean log2, boolean inverseLog2, boolean abs, float threshold,
            float thresholdValue, boolean thresholdAbove) {
        super(dataset);
        this.log2 = log2;
        this.inverseLog2 = inverseLog2;
        this.abs = abs;
        this.threshold = threshold;
        this.thresholdValue = thresholdValue;
        this.thresholdAbove = thresholdAbove;
    }

    public float getValue(int rowIndex, int columnIndex) {
        float value = dataset.getValue(rowIndex, columnIndex);
        if (log2) {
            value = LogScaleUnivariateFunction.log2(value);
        }
        if (inverseLog2) {
            value = (float) Math.pow(2, value);
        }
        if (abs) {
            value = Math.abs(value);
        }
        if (thresholdAbove ? value > threshold : value < threshold) {
            value = thresholdValue;
        }
        return value;
    }

    /**
     * The values are computed, so writes are refused.
     */
    public void setValue(int rowIndex, int columnIndex, float value) {
        throw new UnsupportedOperationException();
    }
}
