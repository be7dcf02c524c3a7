package org.tornenex.genee.gui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;

/**
 * Tools of the Tools menu run by the command-line tool runner on annot.gct (4 genes g1..g4, 3
 * columns c1..c3), each in its own headless program; the result is read back from its gctx.
 */
public class GeneeToolRunnerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the tool runner on annot.gct into out and returns its exit status.
     */
    private int run(String... args) throws Exception {
        File gct = new File(tmp.getRoot(), "annot.gct");
        // a test may write its own input first
        if (!gct.exists()) {
            try (InputStream is = getClass().getResourceAsStream("/org/tornenex/genee/cmdline/annot.gct")) {
                Files.copy(is, gct.toPath());
            }
        }
        File out = new File(tmp.getRoot(), "out");
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-Duser.home=" + tmp.getRoot().getPath(), "-cp", System.getProperty("java.class.path"),
                GeneeToolRunner.class.getName(), "-f", gct.getPath(), "-o", out.getPath()));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "runner.log")).start();
        return p.waitFor();
    }

    private Project runTool(String... args) throws Exception {
        run(args);
        File[] results = new File(tmp.getRoot(), "out").listFiles();
        assertNotNull(results);
        return ProjectIO.readProject(results[0].getPath());
    }

    private static String rowIds(Dataset d) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < d.getRowCount(); i++) {
            ids.append(d.getRowMetadata().getValue(i, "id")).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void hierarchicalClusteringOfRowsOnly() throws Exception {
        Project p = runTool("--tool", "Hierarchical Clustering", "Cluster rows=true", "Cluster columns=false",
                "Row distance metric=Euclidean distance");
        assertNotNull(p.getRowDendrogram());
        assertNull(p.getColumnDendrogram());
        // g1 (1.5 -2 .5) and g4 (2 -1 -3) are nearest, then g2 (0 3.25 1) and g3 (-1 4 2)
        String order = rowIds(p.getOriginalDataset());
        assertEquals(4, order.split(" ").length);
        assertEquals(Math.abs(order.indexOf("g2") - order.indexOf("g3")), 3);
    }

    @Test
    public void transposeSwapsRowsAndColumns() throws Exception {
        Dataset d = runTool("--tool", "Transpose").getOriginalDataset();
        assertEquals(3, d.getRowCount());
        assertEquals(4, d.getColumnCount());
        assertEquals(-2f, d.getValue(1, 0), 0);
    }

    @Test
    public void numericRowIdsAreChosenByTheirText() throws Exception {
        Files.write(new File(tmp.getRoot(), "annot.gct").toPath(), ("#1.2\n3\t1\nName\tDescription\tc1\n"
                + "7157\tTP53\t1\n3845\tKRAS\t2\n672\tBRCA1\t3\n").getBytes("UTF-8"));
        Dataset d = runTool("--tool", "Transpose", "--row-id", "7157", "672").getOriginalDataset();
        assertEquals(2, d.getColumnCount());
        assertEquals(3f, d.getValue(0, 1), 0);
    }

    @Test
    public void kMeansAssignsEachRowToACluster() throws Exception {
        Dataset d = runTool("--tool", "K-Means", "Number of clusters=2").getOriginalDataset();
        assertEquals(4, d.getRowCount());
        java.util.Set<Object> clusters = new java.util.HashSet<Object>();
        for (int i = 0; i < 4; i++) {
            clusters.add(d.getRowMetadata().getValue(i, "k-means cluster"));
        }
        assertEquals(2, clusters.size());
    }

    @Test
    public void adjustFloorsThenTakesLog2() throws Exception {
        Dataset d = runTool("--tool", "Adjust", "Floor=0.5", "Log\u2082=true").getOriginalDataset();
        // g1: 1.5 -2 .5
        assertEquals(0.585f, d.getValue(0, 0), 0.001f);
        assertEquals(-1f, d.getValue(0, 1), 0);
        assertEquals(-1f, d.getValue(0, 2), 0);
    }

    @Test
    public void collapseTakesTheMeanOfTheRowsOfEachValue() throws Exception {
        Files.write(new File(tmp.getRoot(), "annot.gct").toPath(), ("#1.2\n3\t2\nName\tDescription\tc1\tc2\n"
                + "p1\tTP53\t1\t4\np2\tKRAS\t5\t5\np3\tTP53\t3\t8\n").getBytes("UTF-8"));
        Dataset d = runTool("--tool", "Collapse", "Collapse to=Description", "Collapse method=Mean")
                .getOriginalDataset();
        assertEquals(2, d.getRowCount());
        int tp53 = "TP53".equals(d.getRowMetadata().getValue(0, "Description")) ? 0 : 1;
        assertEquals(2f, d.getValue(tp53, 0), 0);
        assertEquals(6f, d.getValue(tp53, 1), 0);
    }

    @Test
    public void rowSimilarityMatrixHoldsThePearsonCorrelations() throws Exception {
        Dataset d = runTool("--tool", "Row Distance/Similarity Matrix").getOriginalDataset();
        assertEquals(4, d.getRowCount());
        assertEquals(4, d.getColumnCount());
        int g2 = rowIds(d).indexOf("g2") / 3;
        int g3 = rowIds(d).indexOf("g3") / 3;
        assertEquals(1f, d.getValue(g2, g2), 1e-6f);
        // g2 (0 3.25 1) and g3 (-1 4 2)
        assertEquals(0.9449f, d.getValue(g2, g3), 1e-4f);
    }

    @Test
    public void consensusClusteringOfRowsGroupsTheNearestRows() throws Exception {
        Dataset d = runTool("--tool", "Consensus Clustering", "Number of clusters=2", "Cluster=Rows")
                .getOriginalDataset();
        String order = rowIds(d);
        int g1 = order.indexOf("g1") / 3;
        int g4 = order.indexOf("g4") / 3;
        int g2 = order.indexOf("g2") / 3;
        // g1 and g4 always share a cluster, g1 and g2 never
        assertEquals(1f, d.getValue(g1, g4), 0);
        assertEquals(0f, d.getValue(g1, g2), 0);
    }

    @Test
    public void markerSelectionLeavesARowWithoutAScoreOutOfTheMarkers() throws Exception {
        // "gap" has no values in class B, so it has no score and no rank
        Files.write(new File(tmp.getRoot(), "annot.gct").toPath(), ("#1.2\n4\t4\nName\tDescription\ta1\ta2\tb1\tb2\n"
                + "up\tup\t5\t6\t1\t1.5\nmid\tmid\t3\t4\t3\t3.5\ndn\tdn\t1\t0.5\t6\t5\ngap\tgap\t2\t3\tNaN\tNaN\n")
                .getBytes("UTF-8"));
        // one marker of each class: the highest and the lowest signal to noise
        Dataset d = runTool("--tool", "Marker Selection", "Comparison(s)=A:0,1B:2,3", "Permutations=-1", "Markers=1")
                .getOriginalDataset();
        assertEquals("up dn", rowIds(d));
    }

    @Test
    public void toolParameterWhoseNameHoldsAnEqualsSign() throws Exception {
        Files.write(new File(tmp.getRoot(), "annot.gct").toPath(), ("#1.3\n4\t1\t1\t0\nid\tpath\tc1\n"
                + "A\tP1\t1\nB\tP1\t1\nC\tP2\t1\nD\tP2\t1\n").getBytes("UTF-8"));
        File gmt = new File(tmp.getRoot(), "reference.gmt");
        Files.write(gmt.toPath(), "SET1\tna\tA\tB\nSET2\tna\tA\tC\n".getBytes("UTF-8"));
        // with the threshold 1 every reference set is kept, not only those with a p-value <= 0.1
        Dataset d = runTool("--tool", "Hypergeometric Test", "Reference GMT/GMX database=" + gmt.getPath(),
                "Query set annotation=path", "Query identifier annotation=id", "Minimum set size to include=2",
                "Include sets with at least one p-value <==1").getOriginalDataset();
        assertEquals(2, d.getColumnCount());
    }

    @Test
    public void aFailingToolExitsWithAnErrorStatus() throws Exception {
        // a parameter the tool does not have
        assertEquals(1, run("--tool", "Transpose", "No such parameter=1"));
    }
}
