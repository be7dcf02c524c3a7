package org.tornenex.genee.matrix;

import org.tornenex.genee.math.adjust.ZScoreTransform;

/**
 * Normalises a dataset in place so that rows, columns or both have mean 0 and standard deviation 1.
 */
public class DatasetRowColumnNorm {
    private DatasetRowColumnNorm() {
    }

    public static void rowNormalize(Dataset dataset) {
        ZScoreTransform transform = new ZScoreTransform();
        DatasetRowView view = new DatasetRowView(dataset);
        for (int i = 0, nrows = dataset.getRowCount(); i < nrows; i++) {
            view.setIndex(i);
            transform.evaluate(view);
        }
    }

    public static void columnNormalize(Dataset dataset) {
        rowNormalize(new TransposedDataset(dataset));
    }

    /**
     * Rows first, then columns.
     */
    public static void allNormalize(Dataset dataset) {
        rowNormalize(dataset);
        columnNormalize(dataset);
    }
}
