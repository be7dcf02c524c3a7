package org.tornenex.genee.io.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.clustering.hierarchical.HCLClusterHelper;
import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Euclidean;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.TxtProjectReader;
import org.tornenex.genee.io.matrix.dchip.DChipReader;
import org.tornenex.genee.io.matrix.res.ResReader;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Each registered format written through ProjectIO and read back, or read from a small file.
 */
public class ProjectIOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 3 rows (ids r1..r3, descriptions) by 2 columns (ids c1, c2, a numeric "dose" field). */
    private static RowMajorArray2DDataset createDataset() {
        RowMajorArray2DDataset dataset = new RowMajorArray2DDataset("test",
                new float[][] { { 1, 2 }, { 3.5f, Float.NaN }, { -1, 0.25f } });
        Vector ids = MetadataUtil.addRowVector(dataset.getRowMetadata(), "id", String.class);
        Vector desc = MetadataUtil.addRowVector(dataset.getRowMetadata(), "Description", String.class);
        for (int i = 0; i < 3; i++) {
            ids.setValue(i, "r" + (i + 1));
            desc.setValue(i, "gene " + (i + 1));
        }
        Vector columnIds = MetadataUtil.addColumnVector(dataset.getColumnMetadata(), "id", String.class);
        Vector dose = MetadataUtil.addColumnVector(dataset.getColumnMetadata(), "dose", Float.class);
        columnIds.setValue(0, "c1");
        columnIds.setValue(1, "c2");
        dose.setValue(0, 0.5f);
        dose.setValue(1, 10f);
        return dataset;
    }

    private static void assertValues(Dataset expected, Dataset actual) {
        assertEquals(expected.getRowCount(), actual.getRowCount());
        assertEquals(expected.getColumnCount(), actual.getColumnCount());
        for (int i = 0; i < expected.getRowCount(); i++) {
            for (int j = 0; j < expected.getColumnCount(); j++) {
                assertEquals(expected.getValue(i, j), actual.getValue(i, j), 1e-5f);
            }
        }
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private String resource(String name) throws Exception {
        URL url = getClass().getResource("/org/tornenex/genee/io/" + name);
        return new File(url.toURI()).getPath();
    }

    @Test
    public void gct13WrittenAndReadBack() throws Exception {
        Dataset dataset = createDataset();
        String written = ProjectIO.writeProject(new DefaultProject(dataset), "gct", path("out"));
        assertTrue(written.endsWith("out.gct"));
        Dataset read = ProjectIO.readProject(written).getOriginalDataset();
        assertValues(dataset, read);
        assertEquals("r2", read.getRowMetadata().getValue(1, "id"));
        assertEquals("gene 3", read.getRowMetadata().getValue(2, "Description"));
        assertEquals("c2", read.getColumnMetadata().getValue(1, "id"));
        // numeric text becomes numbers again
        assertEquals(10f, ((Number) read.getColumnMetadata().getValue(1, "dose")).floatValue(), 0);
    }

    @Test
    public void gct12WrittenAndReadBackAndVersionSniffedWithoutSuffix() throws Exception {
        Dataset dataset = createDataset();
        String written = ProjectIO.writeProject(new DefaultProject(dataset), "gct#1.2", path("v12"));
        List<String> lines = Files.readAllLines(new File(written).toPath());
        assertEquals("#1.2", lines.get(0));
        assertEquals("3\t2", lines.get(1));
        assertValues(dataset, ProjectIO.readProject(written).getOriginalDataset());

        // a 1.3 file without a known suffix is recognized by its first line
        File noSuffix = new File(path("matrix.dat"));
        ProjectIO.writeProject(new DefaultProject(dataset), "gct", noSuffix.getPath(), false);
        assertValues(dataset, ProjectIO.readProject(noSuffix.getPath()).getOriginalDataset());
    }

    @Test
    public void gct13RowAnnotationAfterAnUnnamedOneKeepsItsName() throws Exception {
        File gct = new File(path("unnamed.gct"));
        Files.write(gct.toPath(), "#1.3\n1\t1\t2\t0\nid\t\tscore\tc1\nr1\tx\t5\t1\n".getBytes("UTF-8"));
        Dataset read = ProjectIO.readProject(gct.getPath()).getOriginalDataset();
        assertEquals(Arrays.asList("Description", "id", "score"), MetadataUtil.getNames(read.getRowMetadata()));
    }

    @Test
    public void txtWrittenAndReadBack() throws Exception {
        RowMajorArray2DDataset dataset = new RowMajorArray2DDataset("t", new float[][] { { 1, 2 }, { 3, 4 } });
        MetadataUtil.addRowVector(dataset.getRowMetadata(), "id", String.class).setValue(0, "a");
        dataset.getRowMetadata().setValue(1, "id", "b");
        MetadataUtil.addColumnVector(dataset.getColumnMetadata(), "id", String.class).setValue(0, "x");
        dataset.getColumnMetadata().setValue(1, "id", "y");
        String written = ProjectIO.writeProject(new DefaultProject(dataset), "txt", path("t"));
        // no reader is registered for .txt: readProject takes TxtProjectReader only when headless
        // (a GUI session gets null and imports the file interactively), so read it with that reader
        Dataset read = new TxtProjectReader().read(written).getOriginalDataset();
        assertValues(dataset, read);
        assertEquals("b", read.getRowMetadata().getValue(1, 0));
        assertEquals("y", read.getColumnMetadata().getValue(1, 0));
    }

    @Test
    public void resWrittenAndReadBackWithCalls() throws Exception {
        RowMajorArray2DDataset dataset = createDataset();
        int calls = dataset.addSeries("A-P calls", String.class);
        dataset.setObjectValue(0, 1, "P", calls);
        dataset.setObjectValue(2, 0, "A", calls);
        String written = ProjectIO.writeProject(new DefaultProject(dataset), "res", path("out"));
        assertTrue(written.endsWith(".res"));
        ResReader reader = new ResReader();
        reader.setKeepCalls(true);
        Dataset read = reader.read(written).getOriginalDataset();
        assertValues(dataset, read);
        assertEquals("r3", read.getRowMetadata().getValue(2, 0));
        assertEquals("gene 1", read.getRowMetadata().getValue(0, "Description"));
        assertEquals("c2", read.getColumnMetadata().getValue(1, 0));
        assertEquals("P", read.getObjectValue(0, 1, 1));
        assertEquals("A", read.getObjectValue(2, 0, 1));
        // read through ProjectIO the calls are dropped
        assertEquals(1, ProjectIO.readProject(written).getOriginalDataset().getSeriesCount());
    }

    @Test
    public void cdtWrittenAndReadBackWithDendrogramIds() throws Exception {
        Dataset dataset = createDataset();
        MetadataUtil.addRowVector(dataset.getRowMetadata(), "gene id", String.class);
        for (int i = 0; i < 3; i++) {
            dataset.getRowMetadata().setValue(i, "gene id", "GENE" + i + "X");
        }
        String written = ProjectIO.writeProject(new DefaultProject(dataset), "cdt", path("clustered"));
        List<String> lines = Files.readAllLines(new File(written).toPath());
        assertEquals("GID\tID\tNAME\tGWEIGHT\tc1\tc2", lines.get(0));
        assertEquals("EWEIGHT\t\t\t\t1\t1", lines.get(1));
        assertEquals("GENE1X\tr2\tgene 2\t1\t3.5\t", lines.get(3));
        Dataset read = ProjectIO.readProject(written).getOriginalDataset();
        assertValues(dataset, read);
        assertEquals("GENE2X", read.getRowMetadata().getValue(2, "gene id"));
        assertEquals("gene 2", read.getRowMetadata().getValue(1, "Description"));
    }

    @Test
    public void gctxWrittenAndReadBackWithMetadataAndDendrogram() throws Exception {
        Dataset dataset = createDataset();
        Project project = new DefaultProject(dataset);
        HCLClusterHelper helper = new HCLClusterHelper(dataset, new Euclidean(), null, LinkageMethod.AVERAGE_LINKAGE,
                null, null, null);
        String[] leafIds = helper.getRowDendrogram().getLeafNodeIds();
        Vector geneIds = dataset.getRowMetadata().add("gene id", String.class);
        int[] order = helper.getRowOrder();
        for (int i = 0; i < order.length; i++) {
            geneIds.setValue(order[i], leafIds[i]);
        }
        project.setRowDendrogram(helper.getRowDendrogram());

        String written = ProjectIO.writeProject(project, "gctx", path("out"));
        assertTrue(written.endsWith(".gctx"));
        Project readProject = ProjectIO.readProject(written);
        Dataset read = readProject.getOriginalDataset();
        assertValues(dataset, read);
        assertEquals("id", read.getRowMetadata().getColumnName(0));
        assertEquals("r3", read.getRowMetadata().getValue(2, "id"));
        assertEquals(0.5f, ((Number) read.getColumnMetadata().getValue(0, "dose")).floatValue(), 0);
        assertNotNull(readProject.getRowDendrogram());
        assertArrayEquals(leafIds, readProject.getRowDendrogram().getLeafNodeIds());
        assertNull(readProject.getColumnDendrogram());
    }

    @Test
    public void gctxFieldWhoseNameHoldsASlashReadsBack() throws Exception {
        Dataset dataset = createDataset();
        MetadataUtil.addColumnVector(dataset.getColumnMetadata(), "dose/unit", String.class).setValue(1, "uM");
        String written = ProjectIO.writeProject(new DefaultProject(dataset), "gctx", path("slash"));
        assertEquals("uM", ProjectIO.readProject(written).getOriginalDataset().getColumnMetadata().getValue(1, "dose/unit"));
    }

    @Test
    public void gctxUrlWithATwoLetterNameIsRead() throws Exception {
        // a gctx that is not a local file is downloaded to a temporary file named after it
        String written = ProjectIO.writeProject(new DefaultProject(createDataset()), "gctx", path("ab"));
        assertValues(createDataset(), ProjectIO.readProject(new File(written).toURI().toString()).getOriginalDataset());
    }

    @Test
    public void tableauWritesOneLinePerCell() throws Exception {
        StringWriter sw = new StringWriter();
        ProjectIO.writeProject(new DefaultProject(createDataset()), "Tableau", new PrintWriter(sw));
        String[] lines = sw.toString().split("\n");
        assertEquals("test\tid\tDescription\tid\tdose", lines[0]);
        assertEquals(7, lines.length);
        assertEquals("Null\tr2\tgene 2\tc2\t10", lines[4]);
    }

    @Test
    public void unknownFormatIsRefused() throws Exception {
        try {
            ProjectIO.writeProject(new DefaultProject(createDataset()), "h5", path("x"));
            throw new AssertionError("no exception");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().contains("h5"));
        }
    }

    @Test
    public void readersOfFilesMadeByHand() throws Exception {
        Dataset cxt = ProjectIO.readProject(resource("sample.cxt")).getOriginalDataset();
        assertEquals(2, cxt.getRowCount());
        assertEquals(1, cxt.getColumnCount());
        assertEquals(3f, cxt.getValue(1, 0), 0);
        assertEquals("p2", cxt.getRowMetadata().getValue(1, "id"));
        assertEquals('A', cxt.getObjectValue(1, 0, 1));
        assertEquals("hg", cxt.getProperty("chip"));

        Dataset gpr = ProjectIO.readProject(resource("sample.gpr")).getOriginalDataset();
        assertEquals(2, gpr.getRowCount());
        assertEquals(Arrays.asList("X", "Y", "F635 Median"),
                Arrays.asList(gpr.getColumnMetadata().getValue(0, 0), gpr.getColumnMetadata().getValue(1, 0),
                        gpr.getColumnMetadata().getValue(2, 0)));
        assertEquals(55f, gpr.getValue(0, 2), 0);
        assertTrue(Float.isNaN(gpr.getValue(1, 2)));
        assertEquals("id2", gpr.getRowMetadata().getValue(1, "ID"));
        assertEquals("10", gpr.getProperty("PixelSize"));

        Dataset rnk = ProjectIO.readProject(resource("sample.rnk")).getOriginalDataset();
        assertEquals(2, rnk.getRowCount());
        assertEquals(-2f, rnk.getValue(1, 0), 0);

        Dataset bct = ProjectIO.readProject(resource("sample.bct")).getOriginalDataset();
        assertEquals(2, bct.getRowCount());
        assertEquals(3, bct.getColumnCount());
        assertEquals(6f, bct.getValue(1, 2), 0);
        assertEquals(2f, bct.getValue(0, 1), 0);
        assertEquals("second", bct.getRowMetadata().getValue(1, "Description"));

        Dataset dchip = new DChipReader().read(resource("sample.dchip")).getOriginalDataset();
        assertEquals(2, dchip.getRowCount());
        assertEquals(3f, dchip.getValue(1, 0), 0);
        assertTrue(Float.isNaN(dchip.getValue(1, 1)));
    }

    @Test
    public void gzipAndUrlInputs() throws Exception {
        File gct = new File(ProjectIO.writeProject(new DefaultProject(createDataset()), "gct", path("z")));
        File gz = new File(path("z.gct.gz"));
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(gz))) {
            out.write(Files.readAllBytes(gct.toPath()));
        }
        assertEquals("gct", IOUtil.getExtension(gz.getPath()));
        assertValues(createDataset(), ProjectIO.readProject(gz.getPath()).getOriginalDataset());
        assertEquals(new String(Files.readAllBytes(gct.toPath()), StandardCharsets.UTF_8).split("\n")[0],
                IOUtil.getBufferedReader(gz.getPath()).readLine());
        // a URL (here of a local file) is opened as a stream
        assertValues(createDataset(), ProjectIO.readProject(gz.toURI().toString()).getOriginalDataset());
    }
}
