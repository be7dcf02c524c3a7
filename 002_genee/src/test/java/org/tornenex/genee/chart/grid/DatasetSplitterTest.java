package org.tornenex.genee.chart.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.OrientedVector;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * A chart grid cell split by a color-by attribute: 4 rows r0..r3 in groups A, B, A, B with tags
 * p, q, q, p, over 3 columns of types x, y, x.
 */
public class DatasetSplitterTest {

    private static OrientedVector attribute(Dataset d, boolean rows, String name, String... values) {
        Vector v = rows ? MetadataUtil.addRowVector(d.getRowMetadata(), name, String.class)
                : MetadataUtil.addColumnVector(d.getColumnMetadata(), name, String.class);
        for (int i = 0; i < values.length; i++) {
            v.setValue(i, values[i]);
        }
        return VectorUtil.asOrientedVector(v, rows);
    }

    private static DatasetSplitter split(OrientedVector colorBy, Dataset d, ChartGrid grid, int row, int column) {
        return new DatasetSplitter(colorBy, d, grid.getDatasetGrid2D().getRowIndices(row, column),
                grid.getDatasetGrid2D().getColumnIndices(row, column), row, column, grid);
    }

    @Test
    public void eachColorByValueGetsTheCellsRowsOrColumnsOfThatValue() {
        Dataset d = new RowMajorArray2DDataset("d", new float[][]{{0, 1, 2}, {10, 11, 12}, {20, 21, 22}, {30, 31, 32}});
        OrientedVector group = attribute(d, true, "group", "A", "B", "A", "B");
        OrientedVector tag = attribute(d, true, "tag", "p", "q", "q", "p");
        OrientedVector type = attribute(d, false, "type", "x", "y", "x");
        ChartGrid grid = new ChartGrid(d, group, null);

        // grid row A (r0, r2) by column type
        DatasetSplitter byType = split(type, d, grid, 0, 0);
        assertArrayEquals(new Object[]{"x", "y"}, byType.getValues());
        Dataset x = byType.getDatasets().get(0);
        assertEquals(2, x.getRowCount());
        assertEquals(2, x.getColumnCount());
        assertEquals(22f, x.getValue(1, 1), 0);
        Dataset y = byType.getDatasets().get(1);
        assertEquals(1, y.getColumnCount());
        assertEquals(21f, y.getValue(1, 0), 0);
        assertEquals("type", byType.getVector().getName());
        assertEquals("y", byType.getVector().getValue(1));

        // grid row B (r1, r3) by row tag: r1 is q, r3 is p
        DatasetSplitter byTag = split(tag, d, grid, 1, 0);
        assertArrayEquals(new Object[]{"q", "p"}, byTag.getValues());
        assertEquals(1, byTag.getDatasets().get(0).getRowCount());
        assertEquals(10f, byTag.getDatasets().get(0).getValue(0, 0), 0);
        assertEquals(30f, byTag.getDatasets().get(1).getValue(0, 0), 0);
        assertEquals(3, byTag.getDatasets().get(1).getColumnCount());
    }
}
