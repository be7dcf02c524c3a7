/*
 * Splits one chart-grid cell's data into one dataset per distinct value of a colour-by vector. The
 * constructor does all the work: it takes the cell's row or column indices from the chart grid and
 * reads the colour-by vector at those positions. It groups the positions by value in first-seen
 * order, maps them through the grid row or column indices, and stores a slice view of the model
 * dataset for each group. getDatasets and getValues then line up by position, and getVector
 * exposes the distinct values as a vector that takes its metadata from the colour-by vector.
 */
package org.tornenex.genee.chart.grid;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.OrientedVector;
import org.tornenex.genee.matrix.SlicedVector;
import org.tornenex.genee.matrix.Vector;

public class DatasetSplitter
{
    /**
     * One slice view per distinct colour-by value, in the same order as values.
     */
    private List<Dataset> datasets = new ArrayList<Dataset>();

    /**
     * Distinct colour-by values in first-seen order; getVector reads and writes this same array.
     */
    private Object[] values;
    private OrientedVector orientedVector;

    public DatasetSplitter(
         OrientedVector colorByVector,
         Dataset modelDataset,
         int[] gridRowIndices,
         int[] gridColumnIndices,
         int rowIndex,
         int columnIndex,
         ChartGrid chartGrid
    )
    {
        this.orientedVector = colorByVector;
        boolean isRowVector = colorByVector.isRowVector();

        // A row vector is split along rows, so it is sliced with the cell's row indices; otherwise
        // it is sliced with the column indices.
        int[] modelVectorIndices = isRowVector ?
            chartGrid.getDatasetGrid2D().getRowIndices(rowIndex, columnIndex) :
            chartGrid.getDatasetGrid2D().getColumnIndices(rowIndex, columnIndex);

        SlicedVector slicedVector = new SlicedVector(colorByVector, modelVectorIndices);

        // LinkedHashMap keeps first-seen order. Example: sliced values [A, B, A] give A -> [0, 2]
        // and B -> [1], and values becomes [A, B].
        Map<Object, TIntArrayList> valueToIndices = new LinkedHashMap<Object, TIntArrayList>();
        for (
            int i = 0, n = slicedVector.size();
            i < n;
            i++
        )
        {
            Object value = slicedVector.getValue(i);
            TIntArrayList vectorIndices = valueToIndices.get(value);
            if (vectorIndices == null) {
                vectorIndices = new TIntArrayList();
                valueToIndices.put(value, vectorIndices);
            }
            // Stores positions within the sliced vector, not model indices; they are mapped
            // through gridRowIndices or gridColumnIndices below, so those arrays must line up with
            // the sliced positions.
            vectorIndices.add(i);
        }

        values = valueToIndices.keySet().toArray();
        for (Object value : valueToIndices.keySet())
        {
            TIntArrayList vectorIndices = valueToIndices.get(value);
            int size = vectorIndices.size();
            // A value is only put in the map together with its first index, so every group has at
            // least one index and datasets stays aligned with values.
            if (size > 0) {
                if (isRowVector) {
                    int[] indices = new int[size];
                    // Example: A -> [0, 2] with gridRowIndices [5, 7, 9] gives rows [5, 9], and B
                    // gives row [7]; all gridColumnIndices are kept.
                    for (int i=0; i < size; i++) indices[i] = gridRowIndices[vectorIndices.getQuick(i)];
                    datasets.add(DatasetUtil.sliceView(modelDataset, indices, gridColumnIndices));
                } else {
                    int[] indices = new int[size];
                    for (int i=0; i < size; i++) indices[i] = gridColumnIndices[vectorIndices.getQuick(i)];
                    datasets.add(DatasetUtil.sliceView(modelDataset, gridRowIndices, indices));
                }
            }
        }
    }

    public List<Dataset> getDatasets()
    {
        return datasets;
    }

    public Object[] getValues()
    {
        return values;
    }

    /**
     * Returns a new view on each call: size and values come from the distinct-values array, and
     * name, comparator, column class and properties are read from and written to the colour-by
     * vector.
     */
    public Vector getVector()
    {
        return new Vector() {
            public Class<?> getColumnClass() {
                return orientedVector.getColumnClass();
            }

            public Comparator<Object> getComparator() {
                return orientedVector.getComparator();
            }

            public String getName() {
                return orientedVector.getName();
            }

            public int size() {
                return values.length;
            }

            public Object getValue(int index) {
                return values[index];
            }

            public void setComparator(Comparator<Object> comparator) {
                orientedVector.setComparator(comparator);
            }

            public Object getProperty(Object key) {
                return orientedVector.getProperty(key);
            }

            public void removeProperty(Object key) {
                orientedVector.removeProperty(key);
            }

            public void setColumnClass(Class<?> columnClass) {
                orientedVector.setColumnClass(columnClass);
            }

            public void setProperty(Object key, Object value) {
                orientedVector.setProperty(key, value);
            }

            public void setValue(int index, Object value) {
                // Writes into the array that getValues returns, so the change shows there too.
                values[index] = value;
            }

            public Collection<Object> getPropertyKeys() {
                return orientedVector.getPropertyKeys();
            }
        };
    }
}
