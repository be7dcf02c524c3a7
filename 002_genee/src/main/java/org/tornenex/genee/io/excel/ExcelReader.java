package org.tornenex.genee.io.excel;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import au.com.bytecode.opencsv.CSVReader;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.IOUtil;

/**
 * Reads an Excel workbook (xls or xlsx, found from the file's content) or delimited text into a
 * content handler. Text is tab-separated, or comma-separated (with quotes) when the first line has
 * no tab. The sheet is given by index or name; null means the first.
 */
public class ExcelReader {
    private ExcelReaderContentHandler contentHandler;

    public ExcelReader(String file, ExcelReaderContentHandler contentHandler) throws IOException {
        this(file, null, contentHandler);
    }

    /**
     * @param sheet the sheet index (Integer) or name (String), or null for the first sheet; text
     *            files have no sheets
     */
    public ExcelReader(String file, Object sheet, ExcelReaderContentHandler contentHandler) throws IOException {
        this.contentHandler = contentHandler;
        if (isExcelFile(file)) {
            Workbook workbook = openWorkbook(file);
            Sheet s = sheet instanceof String ? workbook.getSheet((String) sheet)
                    : workbook.getSheetAt(sheet instanceof Integer ? (Integer) sheet : 0);
            if (s == null) {
                throw new IOException("Sheet " + sheet + " not found in " + file + ".");
            }
            parseSheet(s, contentHandler);
        } else {
            InputStream is = IOUtil.getInputStream(file);
            try {
                parseAsText(is, getSeparator(file), 0, contentHandler);
            } finally {
                is.close();
            }
        }
    }

    public ExcelReaderContentHandler getContentHandler() {
        return contentHandler;
    }

    public static int getSheetCount(String file) {
        return getSheetNames(file).length;
    }

    /**
     * The names of the workbook's sheets; read failures are thrown unchecked.
     */
    public static String[] getSheetNames(String file) {
        try {
            Workbook workbook = openWorkbook(file);
            String[] names = new String[workbook.getNumberOfSheets()];
            for (int i = 0; i < names.length; i++) {
                names[i] = workbook.getSheetName(i);
            }
            return names;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cell's text: numbers without a needless ".0", dates as Formatter writes them, formulas
     * by their cached value; "" for a missing or blank cell.
     */
    public static String getStringCellValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellTypeEnum();
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultTypeEnum();
        }
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return Formatter.format(cell.getDateCellValue());
                }
                double d = cell.getNumericCellValue();
                if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                    return String.valueOf((long) d);
                }
                return String.valueOf(d);
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                return "";
        }
    }

    /**
     * Whether the file holds an Excel workbook (checked from its first bytes).
     */
    public static boolean isExcelFile(String file) {
        try {
            InputStream is = new BufferedInputStream(IOUtil.getInputStream(file));
            try {
                return POIFSFileSystem.hasPOIFSHeader(is) || POIXMLDocument.hasOOXMLHeader(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads delimited text into the handler, after skipping the given number of lines; empty lines
     * are left out. With the ',' separator quoted fields are read as CSV.
     */
    public static void parseAsText(InputStream is, char separator, int skip, ExcelReaderContentHandler handler)
            throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        for (int i = 0; i < skip; i++) {
            br.readLine();
        }
        List<String[]> lines = new ArrayList<String[]>();
        int columns = 0;
        String s;
        while ((s = br.readLine()) != null) {
            if (s.length() == 0) {
                continue; // an empty line (one ending the file) holds no cells
            }
            String[] tokens = separator == ',' ? new CSVReader(new StringReader(s)).readNext() : s.split(String.valueOf(separator), -1);
            if (tokens == null) {
                tokens = new String[] { "" };
            }
            columns = Math.max(columns, tokens.length);
            lines.add(tokens);
        }
        handler.init(lines.size(), columns);
        for (String[] tokens : lines) {
            if (!handler.nextRow()) {
                break;
            }
            for (int j = 0; j < columns; j++) {
                handler.value(j, j < tokens.length ? tokens[j] : "");
            }
        }
        handler.end();
    }

    private static char getSeparator(String file) throws IOException {
        BufferedReader br = IOUtil.getBufferedReader(file);
        try {
            String line = br.readLine();
            return line != null && line.indexOf('\t') == -1 && line.indexOf(',') != -1 ? ',' : '\t';
        } finally {
            br.close();
        }
    }

    private static Color getColor(Cell cell) {
        CellStyle style = cell.getCellStyle();
        if (style == null || style.getFillPatternEnum() != FillPatternType.SOLID_FOREGROUND) {
            return null;
        }
        org.apache.poi.ss.usermodel.Color c = style.getFillForegroundColorColor();
        if (c instanceof XSSFColor) {
            byte[] rgb = ((XSSFColor) c).getRGB();
            return rgb == null ? null : new Color(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
        } else if (c instanceof HSSFColor && style instanceof HSSFCellStyle) {
            short[] rgb = ((HSSFColor) c).getTriplet();
            return new Color(rgb[0], rgb[1], rgb[2]);
        }
        return null;
    }

    private static Workbook openWorkbook(String file) throws IOException {
        InputStream is = IOUtil.getInputStream(file);
        try {
            return WorkbookFactory.create(is);
        } catch (InvalidFormatException e) {
            throw new IOException(e);
        } finally {
            is.close();
        }
    }

    private static void parseSheet(Sheet sheet, ExcelReaderContentHandler handler) {
        int rows = sheet.getLastRowNum() + 1;
        int columns = 0;
        for (int i = 0; i < rows; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                columns = Math.max(columns, row.getLastCellNum());
            }
        }
        handler.init(rows, columns);
        for (int i = 0; i < rows; i++) {
            if (!handler.nextRow()) {
                break;
            }
            Row row = sheet.getRow(i);
            for (int j = 0; j < columns; j++) {
                Cell cell = row == null ? null : row.getCell(j);
                String value = getStringCellValue(cell);
                handler.value(j, value);
                Color color = cell == null ? null : getColor(cell);
                if (color != null) {
                    handler.color(j, value, color);
                }
            }
        }
        handler.end();
    }
}
