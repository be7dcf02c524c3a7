package org.tornenex.genee.filter;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class FiltersTest {

    /**
     * A Top filter on a column whose values are all missing keeps no row.
     */
    @Test
    public void topFilterOnAnEmptyColumnKeepsNoRow() {
        RowMajorArray2DDataset dataset = new RowMajorArray2DDataset("d", new float[][]{{1}, {2}});
        Vector v = dataset.getRowMetadata().add("score", Float.class);
        v.setValue(0, Float.NaN);
        Filters.TopFilter filter = new Filters.TopFilter();
        filter.setMetadataColumnName("score");
        filter.setN(1);
        filter.init(dataset);
        assertFalse(filter.accept(Float.NaN));
    }
}
