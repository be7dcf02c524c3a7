package org.tornenex.genee.io.util;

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
}
