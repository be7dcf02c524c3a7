package org.tornenex.genee.cmap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Test;
import org.tornenex.genee.cmap.scripts.MapAndTagScriptsTest;

public class TagToTxtTest {

    private final List<File> created = new ArrayList<File>();

    @After
    public void deleteCreated() throws Exception {
        MapAndTagScriptsTest.delete(created);
    }

    @Test
    public void writesTheTagSheetOfEachTagWorkbookAsText() throws Exception {
        File curated = MapAndTagScriptsTest.fixedDir("/Volumes/xchip_bged/for_curation/CURATED", created);
        // the destination's parent is there on the curation volume
        MapAndTagScriptsTest.fixedDir("/Volumes/xchip_bged/dl_work", created);
        HSSFWorkbook wb = new HSSFWorkbook();
        // tag workbooks keep the tags on their second sheet
        wb.createSheet("info");
        Sheet sheet = wb.createSheet("tags");
        String[][] cells = { { "id", "p:tissue" }, { "s1", "lung" }, { "s2", "liver" } };
        for (int i = 0; i < cells.length; i++) {
            Row row = sheet.createRow(i);
            for (int j = 0; j < cells[i].length; j++) {
                row.createCell(j).setCellValue(cells[i][j]);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(curated, "GSE7_tag.xls"))) {
            wb.write(out);
        }
        new File(curated, "notes.xls").createNewFile();
        TagToTxt.main(new String[0]);
        assertEquals(Arrays.asList("GSE7_tag.txt"), Arrays.asList(new File("/Volumes/xchip_bged/dl_work/TAG_TXT").list()));
        assertEquals(Arrays.asList("id\tp:tissue", "s1\tlung", "s2\tliver"),
                Files.readAllLines(new File("/Volumes/xchip_bged/dl_work/TAG_TXT/GSE7_tag.txt").toPath()));
    }
}
