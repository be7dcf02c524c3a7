package org.tornenex.genee.io.excel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Workbooks (xls, xlsx) and delimited text read through the content handlers.
 */
public class ExcelReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File writeWorkbook(Workbook workbook, String name) throws Exception {
        workbook.createSheet("first").createRow(0).createCell(0).setCellValue("ignored");
        Sheet sheet = workbook.createSheet("data");
        Row header = sheet.createRow(0);
        header.createCell(0).setCellValue("id");
        header.createCell(1).setCellValue("value");
        Row row = sheet.createRow(1);
        row.createCell(0).setCellValue("a");
        row.createCell(1).setCellValue(3);
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.RED.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        row.getCell(0).setCellStyle(style);
        sheet.createRow(2).createCell(1).setCellValue(2.5);
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            workbook.write(out);
        }
        return f;
    }

    private static class ColorCollector extends Array2DContentHandler {
        List<Color> colors = new ArrayList<Color>();

        @Override
        public void color(int columnIndex, String value, Color color) {
            colors.add(color);
        }
    }

    @Test
    public void xlsAndXlsxSheetsReadWithColors() throws Exception {
        for (File f : new File[] { writeWorkbook(new HSSFWorkbook(), "t.xls"), writeWorkbook(new XSSFWorkbook(), "t.xlsx") }) {
            String path = f.getPath();
            assertTrue(ExcelReader.isExcelFile(path));
            assertArrayEquals(new String[] { "first", "data" }, ExcelReader.getSheetNames(path));
            assertEquals(2, ExcelReader.getSheetCount(path));
            ColorCollector handler = new ColorCollector();
            new ExcelReader(path, "data", handler);
            String[][] data = handler.getData();
            assertEquals(3, data.length);
            assertArrayEquals(new String[] { "a", "3" }, data[1]);
            assertArrayEquals(new String[] { "", "2.5" }, data[2]);
            assertEquals(1, handler.colors.size());
            assertEquals(255, handler.colors.get(0).getRed());
            String[][] byIndex = ((Array2DContentHandler) new ExcelReader(path, 1, new Array2DContentHandler())
                    .getContentHandler()).getData();
            assertEquals("value", byIndex[0][1]);
        }
    }

    @Test
    public void delimReaderAfterSkippedLinesReadsEveryRowAndBlankRows() throws Exception {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("data");
        sheet.createRow(0).createCell(0).setCellValue("note");
        sheet.createRow(1).createCell(0).setCellValue("id");
        sheet.createRow(3).createCell(0).setCellValue("a");
        File f = new File(tmp.getRoot(), "d.xlsx");
        try (FileOutputStream out = new FileOutputStream(f)) {
            workbook.write(out);
        }
        ExcelDelimReader reader = new ExcelDelimReader(f.getPath(), 1);
        List<String> values = new ArrayList<String>();
        while (reader.nextRow()) {
            values.add(reader.getValue(0));
        }
        reader.close();
        assertEquals("[id, , a]", values.toString());
    }

    @Test
    public void tabAndQuotedCommaTextAndStopAfterHeader() throws Exception {
        File tab = new File(tmp.getRoot(), "t.txt");
        Files.write(tab.toPath(), "id\tx\na\t1\nb\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(ExcelReader.isExcelFile(tab.getPath()));
        String[][] data = ((Array2DContentHandler) new ExcelReader(tab.getPath(), new Array2DContentHandler())
                .getContentHandler()).getData();
        assertArrayEquals(new String[] { "b", "" }, data[2]);

        File csv = new File(tmp.getRoot(), "t.csv");
        Files.write(csv.toPath(), "id,name\n1,\"Smith, J\"\n".getBytes(StandardCharsets.UTF_8));
        data = ((Array2DContentHandler) new ExcelReader(csv.getPath(), new Array2DContentHandler())
                .getContentHandler()).getData();
        assertEquals("Smith, J", data[1][1]);

        HeaderContentHandler header = new HeaderContentHandler();
        new ExcelReader(csv.getPath(), header);
        assertEquals(2, header.getColumnNames().size());
    }
}
