package org.tornenex.genee.io.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.cmap.scripts.MapAndTagScriptsTest;
import org.tornenex.genee.cmdline.ImageToolsTest;
import org.tornenex.genee.io.matrix.gpr.GprReader2;
import org.tornenex.genee.io.matrix.plate.AnalystReader;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;

/**
 * The mains that read fixed input paths, each started as its own program on small files placed at
 * those paths (skipped where they can't be made).
 */
public class FixedInputMainsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the test made at the fixed paths, deleted afterwards. */
    private final List<File> made = new ArrayList<File>();

    @After
    public void deleteMade() throws Exception {
        MapAndTagScriptsTest.delete(made);
    }

    private File place(String path, byte[] content) throws IOException {
        File file = new File(path);
        MapAndTagScriptsTest.fixedDir(file.getParent(), made);
        made.add(file);
        Files.write(file.toPath(), content);
        return file;
    }

    private byte[] resource(String name) throws IOException {
        try (InputStream is = getClass().getResourceAsStream(name)) {
            return is.readAllBytes();
        }
    }

    private void placeRefSeqFiles() throws IOException {
        place("/Users/someuser/datasets/wgRna.txt",
                "0\tchr17\t7572000\t7573000\tSNORD10\t0\t+\n".getBytes(StandardCharsets.UTF_8));
        place("/Users/someuser/datasets/refFlat.txt", resource("refFlat.txt"));
    }

    @Test
    public void refSeqWritesTheGeneAnnotationsOfBothTables() throws Exception {
        placeRefSeqFiles();
        File out = new File("/Users/someuser/datasets/refseq-annotations.txt");
        made.add(out);
        assertEquals(0, ImageToolsTest.run(tmp.getRoot(), RefSeq.class));
        // chrM is left out, chr12_random is chromosome 12 and X is 23
        assertEquals(String.join("\n", "Name\tChromosome\tStrand\tLocation Start\tLocation End",
                "SNORD10\t17\t+\t7572000\t7573000", "TP53\t17\t-\t7571719\t7590868",
                "EGFR\t7\t+\t55086724\t55275031", "KRAS\t12\t-\t25358179\t25403854", "XG\t23\t+\t2670090\t2734539"),
                String.join("\n", Files.readAllLines(out.toPath())));
    }

    @Test
    public void segToH5WritesTheGeneBySampleMatrixOfTheSegments() throws Exception {
        placeRefSeqFiles();
        File seg = place("/Users/someuser/datasets/Tumorscape/tumorscape_100217.seg", resource("tumours.seg"));
        File out = new File(seg.getPath() + ".gctx");
        made.add(out);
        assertEquals(0, ImageToolsTest.run(tmp.getRoot(), SegToH5.class));
        Dataset d = ProjectIO.readProject(out.getPath()).getOriginalDataset();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < d.getRowCount(); i++) {
            rows.append(d.getRowMetadata().getValue(i, "id")).append(' ');
        }
        // only genes lying wholly inside a segment, in order of first appearance
        assertEquals("SNORD10 TP53 KRAS EGFR XG ", rows.toString());
        assertEquals("T2", d.getColumnMetadata().getValue(1, "id"));
        assertEquals(-0.8f, d.getValue(1, 0), 1e-6);
        assertEquals(0.4f, d.getValue(4, 1), 1e-6);
        assertEquals(0f, d.getValue(1, 1), 0);
    }

    @Test
    public void gprReader2FindsTheSpotOfTheId() throws Exception {
        Files.write(new File(tmp.getRoot(), "C:\\Documents and Settings\\user.workstation\\Desktop\\datasets\\smobs"
                + "\\gpr\\SMM1A1-14044413-BO007.gpr").toPath(), resource("gpr/slide.gpr"));
        assertEquals(0, ImageToolsTest.run(tmp.getRoot(), GprReader2.class));
        assertEquals("value: 2210, 4480", new String(Files.readAllBytes(
                new File(tmp.getRoot(), "GprReader2.log").toPath())).trim());
    }

    @Test
    public void analystReaderReadsEachPlateOfTheExport() throws Exception {
        File export = place("/Users/user/Downloads/rawfilesfromanalyst/022811 MLPCN stauro.txt",
                resource("plate/export.txt"));
        assertEquals(0, ImageToolsTest.run(tmp.getRoot(), AnalystReader.class));
        List<Dataset> plates = new AnalystReader().read(export.getPath());
        assertEquals(2, plates.size());
        Dataset first = plates.get(0);
        assertEquals(2, first.getRowCount());
        assertEquals(3, first.getColumnCount());
        assertTrue(Float.isNaN(first.getValue(1, 1)));
        assertEquals("B", first.getRowMetadata().getValue(1, "id"));
        assertEquals(10f, plates.get(1).getValue(1, 1), 0);
    }
}
