package org.tornenex.genee.cmap.scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;

/**
 * The command-line scripts run from their mains on small files. Scripts that write to the
 * working directory run in a child JVM started in a temporary directory.
 */
public class ScriptsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static final String GCT = "#1.2\n3\t4\nName\tDescription\tS1\tS2\tS3\tS4\n"
            + "g1\tna\t7\t1\t1\t8\ng2\tna\t1\t7\t1\t1\ng3\tna\t1\t1\t9\t1\n";

    /** Runs the main in a new JVM with the given working directory; returns its output. */
    private static String runInDirectory(File dir, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, p.waitFor());
        return output;
    }

    @Test
    public void convertDatasetAddsClsAndTransposes() throws Exception {
        File gct = write("in.gct", GCT);
        File cls = write("groups.cls", "4 2 1\n# A B\nA A B B\n");
        File out = new File(tmp.getRoot(), "out");
        ConvertDataset.main(new String[] { "-i", gct.getPath(), "-f", "res", "-o", out.getPath(), "--cls",
                cls.getPath(), "--transpose" });
        Dataset d = ProjectIO.readProject(out.getPath() + ".res").getOriginalDataset();
        assertEquals(4, d.getRowCount());
        assertEquals(3, d.getColumnCount());
        assertEquals(9f, d.getValue(2, 2), 0);
    }

    @Test
    public void convertDatasetKeepsWholeNumbersInMetadata() throws Exception {
        File gct = write("ids.gct", "#1.3\n2\t1\t1\t1\nid\tgene\tS1\nday\tna\t20160101\n"
                + "g1\t100130426\t1\ng2\t123456789\t2\n");
        File out = new File(tmp.getRoot(), "out");
        ConvertDataset.main(new String[] { "-i", gct.getPath(), "-f", "gctx", "-o", out.getPath() });
        ConvertDataset.main(new String[] { "-i", out.getPath() + ".gctx", "-f", "gct", "-o", out.getPath() });
        String text = new String(Files.readAllBytes(new File(out.getPath() + ".gct").toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("\t20160101\n") && text.contains("g2\t123456789\t"));
    }

    @Test
    public void convertDatasetReadsADchipFile() throws Exception {
        File dchip = write("in.dchip", "[dchip]\nversion=1\n[data]\nprobe\tS1\tS2\np1\t1\t2\np2\t3\tNA\n");
        File out = new File(tmp.getRoot(), "out");
        ConvertDataset.main(new String[] { "-i", dchip.getPath(), "-f", "gct", "-o", out.getPath() });
        Dataset d = ProjectIO.readProject(out.getPath() + ".gct").getOriginalDataset();
        assertEquals("S2", d.getColumnMetadata().getValue(1, "id"));
        assertEquals("p2", d.getRowMetadata().getValue(1, "id"));
        assertEquals(3f, d.getValue(1, 0), 0);
        // .txt files are left to the text table import
        assertNull(ProjectIO.getProjectReader("in.txt"));
    }

    @Test
    public void convertDatasetWritesACxtFileAsGct() throws Exception {
        File cxt = write("sample.cxt", "#chip: hg\nNAME\tMAS5\tPCALLS\np1\t10.5\tP\np2\t3\tA\n");
        File out = new File(tmp.getRoot(), "out");
        ConvertDataset.main(new String[] { "-i", cxt.getPath(), "-f", "gct", "-o", out.getPath() });
        Dataset d = ProjectIO.readProject(out.getPath() + ".gct").getOriginalDataset();
        assertEquals("sample.cxt", d.getColumnMetadata().getValue(0, "id"));
        assertEquals("p1", d.getRowMetadata().getValue(0, "id"));
        assertEquals(10.5f, d.getValue(0, 0), 0);
    }

    @Test
    public void toGct13AndRma2GctAddTagColumns() throws Exception {
        File gct = write("expr.gct", GCT);
        File tag = new File(tmp.getRoot(), "tag.xls");
        HSSFWorkbook wb = new HSSFWorkbook();
        // tag workbooks keep the tags on their second sheet
        wb.createSheet("info");
        Sheet sheet = wb.createSheet("tags");
        String[][] cells = { { "sample", "tissue" }, { "S2", "lung" }, { "S4", "liver" } };
        for (int i = 0; i < cells.length; i++) {
            Row row = sheet.createRow(i);
            for (int j = 0; j < 2; j++) {
                row.createCell(j).setCellValue(cells[i][j]);
            }
        }
        try (FileOutputStream out = new FileOutputStream(tag)) {
            wb.write(out);
        }
        File outDir = tmp.newFolder("o");
        ToGct13.main(new String[] { "-g", gct.getPath(), "-t", tag.getPath(), "-o", outDir.getPath() });
        Dataset d = ProjectIO.readProject(new File(outDir, "expr.gct").getPath()).getOriginalDataset();
        assertEquals("lung", d.getColumnMetadata().getValue(1, "tissue"));
        assertEquals("", d.getColumnMetadata().getValue(0, "tissue"));

        File rma = write("rma.txt", "probe\t/x/S2.CEL\t/x/S4.CEL\np1\t1.5\t2\np2\t3\t4\n");
        Rma2Gct.main(new String[] { "-t", tag.getPath(), "-r", rma.getPath(), "-o", outDir.getPath() });
        d = ProjectIO.readProject(new File(outDir, "rma_rnorm.gct").getPath()).getOriginalDataset();
        assertEquals("S4", d.getColumnMetadata().getValue(1, 0));
        assertEquals("liver", d.getColumnMetadata().getValue(1, "tissue"));
        assertEquals(3f, d.getValue(1, 0), 0);
    }

    @Test
    public void toGct13FindsNumericSampleIds() throws Exception {
        File gct = write("num.gct", "#1.2\n1\t2\nName\tDescription\t1001\t1002\ng1\tna\t1\t2\n");
        File tag = new File(tmp.getRoot(), "num.xls");
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("tags");
        sheet.createRow(0).createCell(0).setCellValue("sample");
        sheet.getRow(0).createCell(1).setCellValue("tissue");
        sheet.createRow(1).createCell(0).setCellValue(1002);
        sheet.getRow(1).createCell(1).setCellValue("lung");
        try (FileOutputStream out = new FileOutputStream(tag)) {
            wb.write(out);
        }
        File outDir = tmp.newFolder("n");
        ToGct13.main(new String[] { "-g", gct.getPath(), "-t", tag.getPath(), "-o", outDir.getPath() });
        Dataset d = ProjectIO.readProject(new File(outDir, "num.gct").getPath()).getOriginalDataset();
        assertEquals("lung", d.getColumnMetadata().getValue(1, "tissue"));
    }

    @Test
    public void listToGctExcelToTxtAndCellLineSelectorWriteToTheWorkingDirectory() throws Exception {
        write("long.txt", "gene\tcell\tvalue\ng1\tA\t1\ng1\tB\t2\ng2\tA\t3\ng2\tA\t5\n");
        runInDirectory(tmp.getRoot(), ListToGct.class, "-i", "long.txt", "-r", "gene", "-c", "cell", "-d", "value");
        Dataset d = ProjectIO.readProject(new File(tmp.getRoot(), "long.gct").getPath()).getOriginalDataset();
        assertEquals(2, d.getRowCount());
        assertEquals(4f, d.getValue(1, 0), 0);
        assertTrue(Float.isNaN(d.getValue(1, 1)));

        File csv = write("sheet.csv", "a,b\n1,\"x,y\"\n");
        runInDirectory(tmp.getRoot(), ExcelToTxt.class, csv.getPath());
        assertEquals(Arrays.asList("a\tb", "1\tx,y"), Files.readAllLines(new File(tmp.getRoot(), "sheet.txt").toPath()));

        write("lines.gct", GCT);
        String output = runInDirectory(tmp.getRoot(), CellLineSelector.class, "--file", "lines.gct", "--nsamples", "2",
                "--method", "complete");
        assertTrue(output, output.contains("solutions found"));
        assertTrue(new File(tmp.getRoot(), "lines_2_out_of_3_genes_2_samples-1.gct").exists());
    }

    /** The greedy methods fill the requested count with distinct columns once every gene is covered. */
    @Test
    public void cellLineSelectorGreedyMethodsChooseDistinctColumnsUpToTheCount() throws Exception {
        // S1 covers g1 to g3, only S6 covers g4
        write("cov.gct", "#1.2\n4\t6\nName\tDescription\tS1\tS2\tS3\tS4\tS5\tS6\n"
                + "g1\tna\t7\t7\t7\t7\t1\t1\ng2\tna\t7\t7\t7\t1\t1\t1\n"
                + "g3\tna\t7\t1\t1\t1\t7\t1\ng4\tna\t1\t1\t1\t1\t1\t7\n");
        String output = runInDirectory(tmp.getRoot(), CellLineSelector.class, "--file", "cov.gct", "--nsamples", "2",
                "--method", "greedy2");
        assertTrue(output, output.contains("4 = 0, 5"));
        output = runInDirectory(tmp.getRoot(), CellLineSelector.class, "--file", "cov.gct", "--nsamples", "3",
                "--method", "greedy1");
        // once S1 and S6 are chosen, only the four others tie for the third place
        assertTrue(output, output.contains("4 ties for 2 selected"));
    }

    @Test
    public void listToGctLeavesOutABlankLine() throws Exception {
        // a text file ending in an empty line, as editors often write
        write("blank.txt", "gene\tcell\tvalue\ng1\tA\t1\n\n");
        runInDirectory(tmp.getRoot(), ListToGct.class, "-i", "blank.txt", "-r", "gene", "-c", "cell", "-d", "value");
        Dataset d = ProjectIO.readProject(new File(tmp.getRoot(), "blank.gct").getPath()).getOriginalDataset();
        assertEquals(1, d.getRowCount());
        assertEquals(1, d.getColumnCount());
    }

    /** An FCS 3.0 file with the RID and RP1 parameters as 32-bit integers, little-endian. */
    private File lxb(File dir, String name, int[][] events) throws Exception {
        String text = "|$BYTEORD|1,2,3,4|$DATATYPE|I|$PAR|2|$TOT|" + events.length
                + "|$P1N|RID|$P1B|32|$P2N|RP1|$P2B|32|";
        int textStart = 58;
        int textEnd = textStart + text.length() - 1;
        int dataStart = textEnd + 1;
        int dataEnd = dataStart + events.length * 8 - 1;
        String header = String.format("FCS3.0    %8d%8d%8d%8d%8d%8d", textStart, textEnd, dataStart, dataEnd, 0, 0);
        File f = new File(dir, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.write(header.getBytes(StandardCharsets.US_ASCII));
            out.write(text.getBytes(StandardCharsets.US_ASCII));
            for (int[] e : events) {
                out.writeInt(Integer.reverseBytes(e[0]));
                out.writeInt(Integer.reverseBytes(e[1]));
            }
        }
        return f;
    }

    @Test
    public void lxbDirectoryToCsvAndCsvSummary() throws Exception {
        File lxbDir = tmp.newFolder("plate1");
        lxb(lxbDir, "plate1_A1.lxb", new int[][] { { 1, 100 }, { 1, 300 }, { 10, 2500 }, { 2, 7 } });
        lxb(lxbDir, "plate1_B3.lxb", new int[][] { { 1, 50 } });
        File csvDir = tmp.newFolder("csv");
        File jcsv = new File(csvDir, "plate1.csv");
        LXB2JCSV.main(new String[] { "-i", lxbDir.getPath(), "-o", jcsv.getPath(), "--no-report" });
        File written = new File(csvDir, "plate1.csv.jcsv");
        List<String> lines = Files.readAllLines(written.toPath());
        String a1 = null;
        for (String line : lines) {
            if (line.startsWith("\"1(1,A1)\"")) {
                a1 = line;
                break;
            }
        }
        // analyte 1 median of 100 and 300, analyte 2 is 7
        assertTrue(a1, a1.startsWith("\"1(1,A1)\",\"Unknown1\",\"200\",\"7\",\"\""));

        // the summary reads .csv files, so the converted plate is copied under that name
        Files.copy(written.toPath(), new File(csvDir, "plate1.csv").toPath());
        File summary = new File(tmp.getRoot(), "summary.txt");
        CsvSummary.main(new String[] { "-d", csvDir.getPath(), "-o", summary.getPath(), "-a", "1" });
        List<String> rows = Files.readAllLines(summary.toPath());
        assertEquals(2, rows.size());
        String[] fields = rows.get(1).split("\t");
        assertEquals("plate1", fields[0]);
        assertEquals("XXX", fields[1]);
        assertEquals("FROM_LXB2CSV:plate1", fields[3]);
    }

    @Test
    public void lxbDirectoryGivenWithATrailingSlashNamesTheOutput() throws Exception {
        File lxbDir = tmp.newFolder("plate2");
        lxb(lxbDir, "plate2_A1.lxb", new int[][] { { 1, 100 } });
        runInDirectory(tmp.getRoot(), LXB2JCSV.class, "-i", lxbDir.getPath() + "/", "--no-report");
        assertTrue(new File(tmp.getRoot(), "plate2.jcsv").exists());
    }

    /**
     * One row per instance of the first results file and one column per file, each instance's
     * score matched by its id.
     */
    @Test
    public void createGctFromCmapBuild2MatchesInstancesAcrossFiles() throws Exception {
        String header = "rank\tbatch\tcmap name\tdose\tcell\tscore\tup\tdown\tinstance_id\n";
        File first = write("first.xls", header + "1\tb1\tdrugA\t10 uM\tMCF7\t0.9\t0\t0\t101\n"
                + "2\tb1\tdrugB\t1 uM\tPC3\t-0.4\t0\t0\t102\n");
        File second = write("second.xls", header + "1\tb1\tdrugB\t1 uM\tPC3\t0.25\t0\t0\t102\n"
                + "2\tb1\tdrugA\t10 uM\tMCF7\t-0.5\t0\t0\t101\n");
        Dataset d = CreateGctFromCmapBuild2.createDataset(new File[] { first, second });
        assertEquals(2, d.getRowCount());
        assertEquals("102", d.getRowMetadata().get("Instance Id").getValue(1));
        assertEquals("PC3", d.getRowMetadata().get("Cell").getValue(1));
        assertEquals(-0.4f, d.getValue(1, 0), 0);
        assertEquals(0.25f, d.getValue(1, 1), 0);
        assertEquals(-0.5f, d.getValue(0, 1), 0);
    }
}
