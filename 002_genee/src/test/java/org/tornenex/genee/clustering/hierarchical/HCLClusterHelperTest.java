package org.tornenex.genee.clustering.hierarchical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Test;
import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.CityBlock;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Correlation;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Euclidean;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Hierarchical clustering of four points 0, 5, 1 and 6 on a line: pairs (0, 1) and (5, 6) join at
 * distance 1, and the two pairs join at 4 (single), 5 (average) or 6 (complete).
 */
public class HCLClusterHelperTest {

    private static RowMajorArray2DDataset points() {
        RowMajorArray2DDataset d = new RowMajorArray2DDataset("p", new float[][] { { 0 }, { 5 }, { 1 }, { 6 } });
        Vector group = MetadataUtil.addRowVector(d.getRowMetadata(), "group", String.class);
        group.setValue(0, "a");
        group.setValue(1, "b");
        group.setValue(2, "b");
        group.setValue(3, "a");
        return d;
    }

    private static float rootDistance(LinkageMethod linkage) {
        HCLClusterHelper h = new HCLClusterHelper(points(), new Euclidean(), null, linkage, null, null, null);
        return h.getRowDendrogram().getRootNodes()[0].getDistance();
    }

    @Test
    public void linkagesOrderAndDendrogram() throws Exception {
        HCLClusterHelper h = new HCLClusterHelper(points(), new Euclidean(), null, LinkageMethod.AVERAGE_LINKAGE,
                null, null, null);
        assertArrayEquals(new int[] { 0, 2, 1, 3 }, h.getRowOrder());
        assertArrayEquals(new String[] { "GENE0X", "GENE2X", "GENE1X", "GENE3X" }, h.getRowDendrogram().getLeafNodeIds());
        Node root = h.getRowDendrogram().getRootNodes()[0];
        assertEquals(1f, root.getLeft().getDistance(), 1e-6f);
        assertEquals(1.5f, root.getIndex(), 1e-6f);
        assertEquals(5f, rootDistance(LinkageMethod.AVERAGE_LINKAGE), 1e-6f);
        assertEquals(4f, rootDistance(LinkageMethod.SINGLE_LINKAGE), 1e-6f);
        assertEquals(6f, rootDistance(LinkageMethod.COMPLETE_LINKAGE), 1e-6f);

        // saved as gtr text and read back with the leaves in dataset order
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        h.getRowDendrogram().save(os, "gtr");
        Dendrogram read = new AtrGtrDendrogram(new String[] { "GENE0X", "GENE1X", "GENE2X", "GENE3X" },
                new AtrGtrDendrogram.BufferedReaderDendrogramReader(new BufferedReader(new StringReader(os.toString("UTF-8")))),
                0, null, null);
        assertArrayEquals(h.getRowDendrogram().getLeafNodeIds(), read.getLeafNodeIds());
        assertEquals(5f, read.getRootNodes()[0].getDistance(), 1e-6f);
        assertEquals(2f, read.getRootNodes()[0].getLeft().getRight().getIndex(), 0);
    }

    @Test
    public void columnsGroupsAndPrecomputedDistances() {
        // groups a = rows {0, 3}, b = rows {1, 2}, each clustered on its own, groups in first-seen order
        HCLClusterHelper grouped = new HCLClusterHelper(points(), new CityBlock(), new String[] { "group" },
                LinkageMethod.SINGLE_LINKAGE, null, null, null);
        assertArrayEquals(new int[] { 0, 3, 1, 2 }, grouped.getRowOrder());
        assertEquals(2, grouped.getRowDendrogram().getRootNodes().length);
        assertEquals(2, grouped.getGroupByToRowIndices().size());

        // the transposed dataset: columns clustered, rows not
        RowMajorArray2DDataset wide = new RowMajorArray2DDataset("w", new float[][] { { 1, 2, 3, 4 }, { 1, 2, 3, 4.5f } });
        HCLClusterHelper columns = new HCLClusterHelper(wide, null, null, null, new Euclidean(), null, null);
        assertEquals(null, columns.getRowOrder());
        assertEquals(4, columns.getColumnOrder().length);

        // a lower triangle of distances gives the same tree as the metric it came from
        float[][] lower = { null, { 5 }, { 1, 4 }, { 6, 1, 5 } };
        HCLClusterHelper matrix = new HCLClusterHelper(points(), lower, null, null, false, null,
                LinkageMethod.AVERAGE_LINKAGE, null, true, null, null);
        assertArrayEquals(new int[] { 0, 2, 1, 3 }, matrix.getRowOrder());
        assertSame(matrix.getRowDendrogram(), matrix.getColumnDendrogram());
    }

    @Test
    public void correlationDistanceGroupsProfilesByShape() {
        RowMajorArray2DDataset d = new RowMajorArray2DDataset("c",
                new float[][] { { 1, 2, 3 }, { 3, 2, 1 }, { 10, 20, 30 }, { 30, 20, 9 } });
        HCLClusterHelper h = new HCLClusterHelper(d, new Correlation(), null, LinkageMethod.COMPLETE_LINKAGE, null, null, null);
        assertArrayEquals(new int[] { 0, 2, 1, 3 }, h.getRowOrder());
    }
}
