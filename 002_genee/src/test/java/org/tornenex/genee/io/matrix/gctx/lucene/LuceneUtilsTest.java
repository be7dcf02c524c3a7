package org.tornenex.genee.io.matrix.gctx.lucene;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class LuceneUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void searchWithoutFieldsFindsTheRow() throws Exception {
        Dataset d = new RowMajorArray2DDataset("d", 2, 1);
        Vector v = MetadataUtil.addRowVector(d.getRowMetadata(), "symbol", String.class);
        v.setValue(0, "EGFR");
        v.setValue(1, "TP53");
        File dir = new File(tmp.getRoot(), "idx");
        MetadataModelLuceneUtils.createIndex(dir, d.getRowMetadata());
        assertArrayEquals(new int[] { 1 }, LuceneUtils.search("tp53", dir));
    }
}
