package org.tornenex.genee.heatmap;

import org.tornenex.genee.math.adjust.LogScaleUnivariateFunction;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetAdapter;

/**
 * Log2 dataset.
 */
public class Log2Dataset extends DatasetAdapter {

    /**
     * Use the given dataset
     * @param dataset Dataset to use
     */
    public Log2Dataset(Dataset dataset) {
        super(dataset);
    }

    /**
     * The log2 is taken on every read, and the wrapped dataset's values are never changed.
     */
    public float getValue(int rowIndex, int columnIndex) {
        float val = dataset.getValue(rowIndex, columnIndex);
        return LogScaleUnivariateFunction.log2(val);
    }
}
