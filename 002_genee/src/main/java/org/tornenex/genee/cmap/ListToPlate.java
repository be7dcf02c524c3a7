/*
 * Writes a map of well names to values as a colored plate layout in an Excel workbook. The
 * constructor does the whole job. It lays out a 16-row by 24-column grid with black header rows
 * above and below and row letters on both sides, then gives each distinct value a fill color. It
 * writes each value into its well's cell and saves the workbook to the given file.
 */
package org.tornenex.genee.cmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.tornenex.genee.io.util.PlateUtil;

public class ListToPlate {

    private Sheet sheet;
    private Workbook wb = new HSSFWorkbook();

    public ListToPlate(final File xlsFile, final Map<String, String> wellToValue) throws IOException {

        sheet = wb.createSheet("Sheet1");

        createPlateColumnHeader(0);
        // Sheet rows 1 to 16 carry the plate rows; letters go in columns 0 and 25, on either side
        // of well columns 1 to 24.
        for(int i=0; i < 16; i++) {
            final char c = PlateUtil.convertRowIndexToChar(i);
            final Row row = sheet.createRow(i + 1);
            for(int col : new int[] {0, 25}) {
                final Cell cell = row.createCell(col);
                cell.setCellValue("" + c);
                cell.setCellStyle(getHeaderStyle());
            }
        }
        createPlateColumnHeader(17);
        // indexed palette colors, assigned to distinct values in turn
        final short[] cellColors = new short[]{10, 12, 53, 13, 17, 29, 20, 47, 22, 62};

        final Set<String> values = new HashSet<String>(wellToValue.values());
        final Map<String, Short> valueToColor = new HashMap<String, Short>();
        int colorIndex = 0;
        // Colors cycle once all ten are used, so an eleventh distinct value shares the first
        // color; which value gets which color follows HashSet iteration order.
        for(final String value : values) {
            final short c = cellColors[colorIndex % cellColors.length];
            valueToColor.put(value, c);
            colorIndex++;
        }

        for(final String well : wellToValue.keySet()) {
            final String value = wellToValue.get(well);
            final String letter = String.valueOf(well.charAt(0));
            final int rowIndex = PlateUtil.convertWellRowToInt(letter);
            String columnString = well.substring(1);
            // Only one leading zero is dropped, so A01 maps to column 1 and A12 to column 12,
            // matching the header numbers.
            if(columnString.charAt(0) == '0')
                columnString = columnString.substring(1);
            final int colIndex = Integer.parseInt(columnString);

            final CellStyle style = wb.createCellStyle();
            style.setFillForegroundColor(valueToColor.get(value));
            style.setFillPattern(CellStyle.SOLID_FOREGROUND);
            style.setAlignment(CellStyle.ALIGN_CENTER);

            // Only rows 1 to 16 exist, so the well letter must map to an index from 0 to 15.
            final Row row = sheet.getRow(rowIndex + 1);
            final Cell cell = row.createCell(colIndex);
            cell.setCellValue(value);
            cell.setCellStyle(style);
        }

        FileOutputStream fos = new FileOutputStream(xlsFile);
        wb.write(fos);
        fos.close();
    }

    private void createPlateColumnHeader(int rowIndex) {
        final Row row = sheet.createRow(rowIndex);
        Cell cell = row.createCell(0);
        for(int i=0; i < 24; i++) {
            cell = row.createCell(i + 1);
            cell.setCellValue(i + 1);
            cell.setCellStyle(getHeaderStyle());
        }
    }

    /**
     * A new style and font are created on each call, one per header cell.
     */
    private CellStyle getHeaderStyle() {
        CellStyle style = wb.createCellStyle();
        style.setFillForegroundColor(IndexedColors.BLACK.getIndex());
        style.setFillPattern(CellStyle.SOLID_FOREGROUND);
        Font f = wb.createFont();
        f.setColor(IndexedColors.WHITE.getIndex());
        style.setFont(f);
        style.setAlignment(CellStyle.ALIGN_CENTER);
        return style;
    }

    /**
     * Sample run: writes test.xls with A01 and A03 holding x in one color and A04 holding y in
     * another.
     */
    public static void main(String[] args) throws Exception {
        final Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("A01", "x");
        map.put("A03", "x");
        map.put("A04", "y");

        new ListToPlate(new File("test.xls"), map);
    }
}
