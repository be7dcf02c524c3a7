package org.tornenex.genee.cmap.scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.cmdline.ImageToolsTest;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;

/**
 * Scripts that read fixed paths or write to the working directory, run from their mains. Inputs
 * at fixed paths are placed there (skipped where the root is not writable) and removed afterwards.
 */
public class MapAndTagScriptsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<File> created = new ArrayList<File>();

    /** Makes the fixed directory; the topmost directory made is added to created. */
    public static File fixedDir(String path, List<File> created) {
        File dir = new File(path);
        File top = dir;
        while (top.getParentFile() != null && !top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        boolean made = !top.exists();
        Assume.assumeTrue(dir.mkdirs() || dir.isDirectory());
        if (made) {
            created.add(top);
        }
        return dir;
    }

    /** Deletes the directories made by fixedDir and the files added to the list. */
    public static void delete(List<File> created) throws Exception {
        for (File top : created) {
            if (!top.exists()) {
                continue;
            }
            try (Stream<Path> paths = Files.walk(top.toPath())) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @After
    public void deleteCreated() throws Exception {
        delete(created);
    }

    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String[][] read(File f) throws Exception {
        return ((Array2DContentHandler) new ExcelReader(f.getPath(), new Array2DContentHandler())
                .getContentHandler()).getData();
    }

    @Test
    public void cronTestCreatesItsFileInTheWorkingDirectory() throws Exception {
        assertEquals(0, ImageToolsTest.run(tmp.getRoot(), CronTest.class));
        assertTrue(new File(tmp.getRoot(), "cron-test").isFile());
    }

    @Test
    public void savedRankedListExampleWritesThePng() throws Exception {
        assertEquals(0, ImageToolsTest.run(tmp.getRoot(), SavedRankedListExample.class));
        BufferedImage image = ImageUtil.readImage(new File(tmp.getRoot(), "test.png"));
        // the score bar runs from red (high) down to blue (low), the two instances are marked beside it
        int top = image.getRGB(14, 10);
        int bottom = image.getRGB(14, image.getHeight() - 10);
        assertTrue((top >> 16 & 0xff) > 200 && (top & 0xff) < 100);
        assertTrue((bottom & 0xff) > 200 && (bottom >> 16 & 0xff) < 100);
        int marks = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            int rgb = image.getRGB(30, y);
            marks += (rgb >>> 24) > 0 && (rgb & 0xffffff) < 0x404040 ? 1 : 0;
        }
        assertTrue(marks >= 2);
    }

    @Test
    public void combineMapFilesKeepsTheFieldsOfAllButOldFiles() throws Exception {
        File plates = fixedDir("/xchip/cogs/pipeline/plates", created);
        write(plates, "P1/a.map", "cell_name\tsample_name\tpert_name\nMCF7\ts1\tdmso\n");
        write(plates, "b.map", "sample_name\tpert_time\tpert_desc\ns2\t6\tvehicle\n\t7\tnone\n");
        write(plates, "P1/old.map", "sample_name\nold1\n");
        write(plates, "P_old/c.map", "sample_name\nold2\n");
        assertEquals(0, ImageToolsTest.run(tmp.getRoot(), CombineMapFiles.class));
        assertEquals(Arrays.asList("sample_name\tpert_name\tpert_desc\tcell_name\tpert_time\tpert_time_unit",
                "s1\tdmso\t\tMCF7\t\t", "s2\t\tvehicle\t\t6\t"),
                Files.readAllLines(new File(tmp.getRoot(), "perturbagens.map").toPath()));
    }

    @Test
    public void knockUpRanksTheKnockedDownGeneAndAddsTheReferenceTables() throws Exception {
        File ref = fixedDir("/xchip/cogs/data/vdb/knockup", created);
        write(ref, "trc_kdreport_20120207_BROAD.txt", "CLONEID\tTAXON\tHIGHCONF\tCELLLINENAME\tPERCENT EXPRESSION\tDDCT\n"
                + "TRCN1\thuman\t1.00\tA375\t20\t1.5\nTRCN1\thuman\t1.00\tPC3\t30\t2.5\nTRCN2\tmouse\t1.00\tPC3\t9\t3\n");
        write(ref, "ach.v110303.hp.table.txt", "shRNA\tcscore\tqval\nTRCN1m_st\t0.9\t0.01\n");
        write(ref, "baseline_gex.res", "Description\tAccession\tA375\t\tPC3\t\n\n2\nd2\tr2\t5.5\tP\t3\tA\n"
                + "d3\tr3\t1\tA\t2\tP\n");
        write(ref, "achilles2.gct", "#1.2\n1\t2\nName\tDescription\tA375\tPC3\nTRCN1m_st\tna\t-1.5\t0.5\n");
        write(tmp.getRoot(), "KD_x.gct", "#1.3\n3\t2\t3\t3\n"
                + "id\tpr_gene_symbol\tpr_analyte_id\tpr_is_lmark\tS1\tS2\n"
                + "pert_id\tna\tna\tna\tTRCN1\tTRCN2\npert_desc\tna\tna\tna\tG1\tG9\ncell_id\tna\tna\tna\tA375\tPC3\n"
                + "r1\tG1\ta1\tY\t-1\t2\nr2\tG1\ta1\tN\t-3\t0.5\nr3\tG2\ta2\tY\t2.5\t-2\n");
        // the file is named with its directory; its name makes the run a knockdown
        assertEquals(0, ImageToolsTest.run(tmp.getRoot(), KnockUp.class, "--gct",
                new File(tmp.getRoot(), "KD_x.gct").getPath()));
        String[][] out = read(new File(tmp.getRoot(), "KD_x-knockup.tsv"));
        assertEquals(3, out.length);
        assertEquals(28, out[0].length);
        assertEquals(Arrays.asList("TRCN1", "G1", "", "", "A375", "", "", "", "", "", "r2", "", "N", "G1", "-3",
                "1", "1", "1", "A375", "1.00", "20", "1.5", "Y", "-1.5", "5.5", "P", "0.9", "0.01"),
                Arrays.asList(out[1]));
        assertEquals(Arrays.asList("TRCN2", "G9", "", "", "PC3", "", "", "", "", "", "", "", "", "", "", "", "1",
                "1", "", "", "", "", "", "", "", "", "", ""), Arrays.asList(out[2]));
    }

    @Test
    public void bgedXtractTakesTheTaggedSamplesWithTheirTags() throws Exception {
        Dataset all = ProjectIO.readProject(write(tmp.getRoot(), "all.gct", "#1.2\n2\t3\nName\tDescription\tA\tB\tC\n"
                + "g1\tna\t1\t2\t3\ng2\tna\t4\t5\t6\n").getPath()).getOriginalDataset();
        String h5 = ProjectIO.writeProject(new DefaultProject(all), "gctx", new File(tmp.getRoot(), "bged.h5").getPath());
        // tag workbooks may also be tab-separated text
        write(fixedDir("/xchip/cogs/bged/GSE/GSE7", created), "GSE7_tag.xls",
                "id\tp:tissue\tp:dose\tnote\nC\tlung\t1\tx\nB\t-666\t2\ty\nA\tliver\t\tz\n");
        File grp = write(tmp.getRoot(), "pheno.grp", "gse7_tissue\n");
        File gct = new File(tmp.getRoot(), "out.gct");
        File annot = new File(tmp.getRoot(), "annot.txt");
        BgedXtract.main(new String[] { "-g", grp.getPath(), "-i", h5, "-o", gct.getPath(), "-s", annot.getPath() });
        Dataset d = ProjectIO.readProject(gct.getPath()).getOriginalDataset();
        assertEquals(2, d.getColumnCount());
        assertEquals("C", d.getColumnMetadata().get(0).getValue(0));
        assertEquals(4f, d.getValue(1, 1), 0);
        assertEquals("lung", d.getColumnMetadata().get("p:tissue").getValue(0));
        List<String> lines = Files.readAllLines(annot.toPath());
        int tissue = Arrays.asList(lines.get(0).split("\t")).indexOf("p:tissue");
        assertEquals("liver", lines.get(2).split("\t")[tissue]);
    }
}
