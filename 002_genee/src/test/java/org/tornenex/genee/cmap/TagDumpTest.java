package org.tornenex.genee.cmap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagDumpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void tagFile(File dir, String name, String[][] cells) throws Exception {
        dir.mkdirs();
        HSSFWorkbook wb = new HSSFWorkbook();
        wb.createSheet("info");
        Sheet sheet = wb.createSheet("tags");
        for (int i = 0; i < cells.length; i++) {
            Row row = sheet.createRow(i);
            for (int j = 0; j < cells[i].length; j++) {
                row.createCell(j).setCellValue(cells[i][j]);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            wb.write(out);
        }
    }

    @Test
    public void listsEachTagValueWithItsFiles() throws Exception {
        File gse = tmp.newFolder("GSE");
        tagFile(new File(gse, "GSE1"), "GSE1_tag.xls", new String[][] { { "id", "p:tissue", "other" },
                { "s1", "Liver", "x" }, { "s2", "-666", "y" } });
        tagFile(new File(gse, "GSE2"), "GSE2_tag.xls", new String[][] { { "id", "P:tissue" }, { "s1", "liver" },
                { "s2", "lung" } });
        File out = new File(tmp.getRoot(), "tag_dump.tab");
        TagDump.main(new String[] { "-d", gse.getPath(), "-o", out.getPath() });
        assertEquals(Arrays.asList("Liver\tGSE1_tag, GSE2_tag", "lung\tGSE2_tag"), Files.readAllLines(out.toPath()));
    }
}
