package org.tornenex.genee.heatmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.tornenex.genee.filter.AbstractFilter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Sorting, filtering and selecting the rows of a project.
 */
public class DefaultProjectTest {

    private static Project createProject() {
        RowMajorArray2DDataset d = new RowMajorArray2DDataset("d", new float[][] { { 1 }, { 2 }, { 3 }, { 4 } });
        Vector score = MetadataUtil.addRowVector(d.getRowMetadata(), "score", Float.class);
        float[] values = { 0.5f, 3, Float.NaN, 2 };
        for (int i = 0; i < values.length; i++) {
            score.setValue(i, Float.isNaN(values[i]) ? null : values[i]);
        }
        return new DefaultProject(d);
    }

    @Test
    public void sortFilterAndSelectRows() {
        Project p = createProject();
        final int[] events = new int[1];
        p.addProjectListener(new ProjectListener() {
            public void projectChanged(ProjectEvent e) {
                events[0]++;
            }
        });
        assertTrue(p.isRowSortOrderPreservesDendrogram());
        p.setRowSortOrder(Arrays.asList(new SortKeys.VectorSortKey("score", SortOrder.DESCENDING, true)));
        // descending, the missing score last
        assertArrayEquals(new int[] { 1, 3, 0, 2 }, p.getRowSortOrder());
        assertEquals(1, p.convertViewRowIndexToModel(0));
        assertEquals(0, p.convertModelRowIndexToView(1));
        assertFalse(p.isRowSortOrderPreservesDendrogram());
        assertEquals(1, events[0]);

        // keep rows with a value above 1.5; the filter sees rows in sorted order
        AbstractFilter filter = new AbstractFilter() {
            private Dataset dataset;

            public void init(Object object) {
                dataset = (Dataset) object;
            }

            public boolean accept(int index) {
                return dataset.getValue(index, 0) > 1.5f;
            }

            public boolean isEmpty() {
                return false;
            }
        };
        p.setRowFilter(filter);
        filter.fireFilterChanged();
        assertEquals(3, p.getViewRowCount());
        assertEquals(-1, p.convertModelRowIndexToView(0));
        assertArrayEquals(new int[] { 1, 3, 2 }, p.getModelRowIndices(false, false));
        assertEquals(4f, p.getSortedFilteredDataset().getValue(1, 0), 0);

        p.setSelectedModelRowIndices(new int[] { 2, 0 });
        assertArrayEquals(new int[] { 2 }, p.getRowSelectionModel().getSelectedViewIndices());
        assertArrayEquals(new int[] { 2 }, p.getRowSelectionModel().getSelectedModelIndices());

        filter.setEnabled(false);
        assertEquals(4, p.getViewRowCount());
        p.setRowSortOrder(null);
        assertTrue(p.isRowSortOrderPreservesDendrogram());
        assertEquals(0, p.convertViewRowIndexToModel(0));
    }
}
