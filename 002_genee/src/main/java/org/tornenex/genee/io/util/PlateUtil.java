package org.tornenex.genee.io.util;

import java.io.IOException;
import java.util.Arrays;

import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.matrix.dchip.AbstractSampleInfoFile;

/**
 * Plate well names: a row letter (A for row 0) and a two-digit column number from 1, such as
 * "B07" for row 1, column 6.
 */
public class PlateUtil {
    private PlateUtil() {
    }

    /**
     * Writes a well as row letter and two-digit column, so "b7" and "B07" both give "B07".
     */
    public static String checkWellFormat(String well) {
        well = well.trim();
        int column = Integer.parseInt(well.substring(1).trim());
        return getWell(convertWellRowToInt(well.substring(0, 1)), column - 1);
    }

    public static char convertRowIndexToChar(int rowIndex) {
        return (char) ('A' + rowIndex);
    }

    public static String convertRowIndexToString(int rowIndex) {
        return String.valueOf(convertRowIndexToChar(rowIndex));
    }

    /**
     * "A" gives 0; case is ignored.
     */
    public static int convertWellRowToInt(String letter) {
        return Character.toUpperCase(letter.charAt(0)) - 'A';
    }

    public static String getWell(int rowIndex, int columnIndex) {
        int column = columnIndex + 1;
        return convertRowIndexToChar(rowIndex) + (column < 10 ? "0" : "") + column;
    }

    /**
     * Reads a well mapping worksheet: a header row, then one row a well with the well name (such
     * as "B7" or "B07") in the first column and the well's contents in the others.
     */
    public static AbstractSampleInfoFile createPlateAndWellSampleInfoFile(ProgressNotifier notifier, String path,
            String worksheet) throws IOException {
        Array2DContentHandler handler = new Array2DContentHandler();
        new ExcelReader(path, worksheet, handler);
        final String[][] data = handler.getData();
        AbstractSampleInfoFile sampleInfo = new AbstractSampleInfoFile(
                Arrays.asList(data[0]).subList(1, data[0].length)) {
            {
                for (int i = 1; i < data.length; i++) {
                    if (data[i][0] != null && data[i][0].trim().length() > 0) {
                        add(checkWellFormat(data[i][0]), Arrays.copyOfRange(data[i], 1, data[i].length));
                    }
                }
            }
        };
        return sampleInfo;
    }
}
