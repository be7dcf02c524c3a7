package org.tornenex.genee.math.stat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Rows sharing a gene symbol collapsed into one row.
 */
public class CollapseDatasetTest {

    private static Dataset createDataset() {
        RowMajorArray2DDataset d = new RowMajorArray2DDataset("", new float[][] { { 1, 10 }, { 3, 20 }, { 5, 60 } });
        Vector symbol = MetadataUtil.addRowVector(d.getRowMetadata(), "symbol", String.class);
        symbol.setValue(0, "A");
        symbol.setValue(1, "A");
        symbol.setValue(2, "B");
        return d;
    }

    private static float valueOf(Dataset collapsed, String symbol, int column) {
        for (int i = 0; i < collapsed.getRowCount(); i++) {
            if (symbol.equals(collapsed.getRowMetadata().getValue(i, "symbol"))) {
                return collapsed.getValue(i, column);
            }
        }
        throw new AssertionError(symbol);
    }

    @Test
    public void meanMedianSumAndMaxProbe() {
        Dataset mean = new CollapseDataset(createDataset(), new String[] { "symbol" }, CollapseMethodOption.MEAN).execute();
        assertEquals(2, mean.getRowCount());
        assertEquals(2f, valueOf(mean, "A", 0), 0);
        assertEquals(15f, valueOf(mean, "A", 1), 0);
        assertEquals(60f, valueOf(mean, "B", 1), 0);
        Dataset sum = new CollapseDataset(createDataset(), new String[] { "symbol" }, CollapseMethodOption.SUM).execute();
        assertEquals(30f, valueOf(sum, "A", 1), 0);
        Dataset probe = new CollapseDataset(createDataset(), new String[] { "symbol" },
                CollapseMethodOption.MAX_AVERAGE_PROBE).execute();
        assertEquals(3f, valueOf(probe, "A", 0), 0);
        assertEquals(20f, valueOf(probe, "A", 1), 0);
        Dataset polish = new CollapseDataset(createDataset(), new String[] { "symbol" },
                CollapseMethodOption.MEDIAN_POLISH).execute();
        assertEquals(2f, valueOf(polish, "A", 0), 1e-5f);
    }
}
