package org.tornenex.genee.math.adjust;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Abstract class for a "pointwise" operation on a dataset. Meaning the the element value (x, y) will be changed to
 * op(x, y). Note that in most cases x and y will be exchangable as long as the v is correctly aligned with the dataset.
 * However it is up to the constructor which one is in a row and which one is on a column.
 */
public abstract class AdjustDatasetOperation {

    /**
     * Create the datasetwise operation
     * @param p The dataset to operate on
     * @param v Vector to apply row/column wise, size of the vector should equal respectively rows or columns depending
     * on if the "computed" value came from a row or column.
     */
    public AdjustDatasetOperation(final Dataset p, final Vector v) {
        // The whole operation runs inside the constructor, so creating an instance changes p at
        // once. Because operation is called from here, it runs before any subclass field
        // initialisers.
        int ncols = p.getColumnCount();
        for (int j = 0; j < ncols; j++) {
            // The vector is read by column index, so it needs an entry for every column, each a
            // non-null Number.
            float computed = ((Number) v.getValue(j)).floatValue();
            int nrows = p.getRowCount();
            for (int i = 0; i < nrows; i++) {
                float value = p.getValue(i, j);
                // Each element is overwritten in place with op(element, vector value of its
                // column).
                p.setValue(i, j, operation(value, computed));
            }

        }
    }

    /**
     * The operation to apply
     * @param value The element of the dataset
     * @param computed The value from the row/column view
     * @return result of the operation
     */
    abstract public float operation(float value, float computed);
}
