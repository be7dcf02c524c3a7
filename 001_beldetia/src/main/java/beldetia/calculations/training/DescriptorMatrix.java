package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptors of the training objects: one row for each object, one column for each descriptor.
 * Rows may be added with any length; shorter rows read as zeros in the missing columns.
 */
public class DescriptorMatrix {

    private final List<double[]> rows = new ArrayList<double[]>();
    private int columnCount = 0;

    public DescriptorMatrix() {
    }

    /**
     * Creates a matrix holding copies of the given rows.
     * @param rows the rows
     */
    public DescriptorMatrix(double[][] rows) {
        for (double[] row : rows) {
            addRow(row);
        }
    }

    /**
     * Adds a copy of the given row.
     * @param row the descriptors of one object
     */
    public void addRow(double[] row) {
        rows.add(row.clone());
        columnCount = Math.max(columnCount, row.length);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Returns the row padded to the column count; changing it does not change the matrix.
     * @param i the row index
     * @return the row
     */
    public double[] getRow(int i) {
        double[] row = new double[columnCount];
        double[] stored = rows.get(i);
        System.arraycopy(stored, 0, row, 0, stored.length);
        return row;
    }

    public double getValueAt(int row, int col) {
        double[] stored = rows.get(row);
        return col < stored.length ? stored[col] : 0.0;
    }

    public void setValueAt(int row, int col, double value) {
        double[] stored = rows.get(row);
        if (col >= stored.length) {
            double[] longer = new double[columnCount];
            System.arraycopy(stored, 0, longer, 0, stored.length);
            rows.set(row, longer);
            stored = longer;
        }
        stored[col] = value;
    }

    /**
     * Removes every row.
     */
    public void clear() {
        rows.clear();
        columnCount = 0;
    }
}
