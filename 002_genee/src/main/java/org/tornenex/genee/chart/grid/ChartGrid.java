package org.tornenex.genee.chart.grid;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.OrientedVector;

/**
 * Lays a dataset out in a grid of charts. The grid's rows stand for the distinct values of one
 * attribute and its columns for those of another, in first-seen order; a null attribute gives a
 * single grid row or column. Each attribute splits the dataset's rows or its columns, as its
 * orientation says, so the cell at (r, c) holds the model rows and columns whose values are those
 * of grid row r and grid column c.
 */
public class ChartGrid {

    private final DatasetGrid2D datasetGrid2D;

    public ChartGrid(Dataset dataset, OrientedVector gridRowVector, OrientedVector gridColumnVector) {
        Object[] rowValues = distinctValues(gridRowVector);
        Object[] columnValues = distinctValues(gridColumnVector);
        int[][][] rowIndices = new int[rowValues.length][columnValues.length][];
        int[][][] columnIndices = new int[rowValues.length][columnValues.length][];
        for (int r = 0; r < rowValues.length; r++) {
            for (int c = 0; c < columnValues.length; c++) {
                rowIndices[r][c] = matching(dataset.getRowCount(), true, gridRowVector, rowValues[r],
                        gridColumnVector, columnValues[c]);
                columnIndices[r][c] = matching(dataset.getColumnCount(), false, gridRowVector, rowValues[r],
                        gridColumnVector, columnValues[c]);
            }
        }
        datasetGrid2D = new DatasetGrid2D(rowIndices, columnIndices);
    }

    /**
     * The distinct values of the vector, or one null value for no vector.
     */
    private static Object[] distinctValues(OrientedVector vector) {
        if (vector == null) {
            return new Object[]{null};
        }
        LinkedHashSet<Object> values = new LinkedHashSet<Object>();
        for (int i = 0, n = vector.size(); i < n; i++) {
            values.add(vector.getValue(i));
        }
        return values.toArray();
    }

    /**
     * The indices, among count rows (or columns), at which each of the two vectors that runs
     * along them holds its cell value.
     */
    private static int[] matching(int count, boolean rows, OrientedVector v1, Object value1, OrientedVector v2,
                                  Object value2) {
        List<OrientedVector> vectors = new ArrayList<OrientedVector>();
        List<Object> values = new ArrayList<Object>();
        if (v1 != null && v1.isRowVector() == rows) {
            vectors.add(v1);
            values.add(value1);
        }
        if (v2 != null && v2.isRowVector() == rows) {
            vectors.add(v2);
            values.add(value2);
        }
        TIntArrayList indices = new TIntArrayList();
        for (int i = 0; i < count; i++) {
            boolean match = true;
            for (int k = 0; k < vectors.size() && match; k++) {
                Object value = vectors.get(k).getValue(i);
                match = value == null ? values.get(k) == null : value.equals(values.get(k));
            }
            if (match) {
                indices.add(i);
            }
        }
        return indices.toArray();
    }

    public DatasetGrid2D getDatasetGrid2D() {
        return datasetGrid2D;
    }

    /**
     * The model row and column indices of each cell of a chart grid.
     */
    public static class DatasetGrid2D {

        private final int[][][] rowIndices;

        private final int[][][] columnIndices;

        DatasetGrid2D(int[][][] rowIndices, int[][][] columnIndices) {
            this.rowIndices = rowIndices;
            this.columnIndices = columnIndices;
        }

        public int[] getRowIndices(int rowIndex, int columnIndex) {
            return rowIndices[rowIndex][columnIndex];
        }

        public int[] getColumnIndices(int rowIndex, int columnIndex) {
            return columnIndices[rowIndex][columnIndex];
        }
    }
}
