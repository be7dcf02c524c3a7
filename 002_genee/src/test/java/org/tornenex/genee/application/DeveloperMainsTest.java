package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The developers' mains that read and write fixed Windows paths, which on other systems are file
 * names in the working directory.
 */
public class DeveloperMainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void run(File dir, Class<?> main) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, p.waitFor());
    }

    /**
     * The file of the folder whose name ends with the suffix.
     */
    private static String read(File folder, String suffix) throws Exception {
        for (File f : folder.listFiles()) {
            if (f.getName().endsWith(suffix)) {
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no file *" + suffix + " in " + folder);
    }

    /**
     * One row per cell line and one column per drug and measure.
     */
    @Test
    public void cccleDrugFormatTabulatesCellLinesByDrugAndMeasure() throws Exception {
        File dir = tmp.getRoot();
        try (Workbook wb = new XSSFWorkbook();
                OutputStream os = new FileOutputStream(new File(dir, "C:\\Users\\someuser\\Documents\\datasets\\ccle.xlsx"))) {
            Sheet sheet = wb.createSheet();
            String[][] rows = {{"Cell", "Drug", "IC50", "EC50"}, {"A549", "drugB", "1.5", "2"}, {"MCF7", "drugA", "0.5", ""},
                    {"A549", "drugA", "3", "NA"}};
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            wb.write(os);
        }
        run(dir, CccleDrugFormat.class);
        assertEquals(Arrays.asList("Id\tdrugA EC50\tdrugA IC50\tdrugB EC50\tdrugB IC50", "A549\tNaN\t3.0\t2.0\t1.5",
                "MCF7\tNaN\t0.5\t\t"),
                Files.readAllLines(new File(dir, "C:\\Users\\someuser\\Documents\\datasets\\ccle-drugs-formatted.tsv").toPath()));
    }

    /**
     * A development and a production launch file for each memory size, listing the jars of the
     * library folder.
     */
    @Test
    public void jnlpCreatorWritesTheLaunchFiles() throws Exception {
        File dir = tmp.getRoot();
        File lib = new File(dir, "C:\\Users\\developer\\workspace\\client\\lib");
        lib.mkdir();
        new File(lib, "extra.jar").createNewFile();
        new File(dir, "C:\\Users\\developer\\workspace\\website").mkdir();
        new File(dir, "C:\\Users\\developer\\workspace\\website\\dev").mkdir();
        run(dir, JnlpCreator.class);
        String prod = read(new File(dir, "C:\\Users\\developer\\workspace\\website"), "-10g.jnlp");
        assertTrue(prod, prod.contains("max-heap-size=\"10240m\"") && prod.contains("<jar href=\"extra.jar\" />"));
        String dev = read(new File(dir, "C:\\Users\\developer\\workspace\\website\\dev"), "-dev-1g.jnlp");
        assertTrue(dev, dev.matches("(?s).*codebase=\"https://[^\"]+/dev/\".*") && dev.contains("max-heap-size=\"1100m\""));
        assertEquals(3, new File(dir, "C:\\Users\\developer\\workspace\\website\\dev").list().length);
    }
}
