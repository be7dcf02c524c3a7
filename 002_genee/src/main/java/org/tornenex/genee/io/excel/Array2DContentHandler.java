package org.tornenex.genee.io.excel;

import java.awt.Color;

/**
 * Keeps every cell in a String[][] indexed [row][column].
 */
public class Array2DContentHandler implements ExcelReaderContentHandler {
    private String[][] data;
    private int rowIndex;

    @Override
    public void color(int columnIndex, String value, Color color) {
    }

    @Override
    public void end() {
    }

    public String[][] getData() {
        return data;
    }

    @Override
    public void init(int rows, int columns) {
        data = new String[rows][columns];
        rowIndex = -1;
    }

    @Override
    public boolean nextRow() {
        rowIndex++;
        return true;
    }

    @Override
    public void value(int columnIndex, String s) {
        data[rowIndex][columnIndex] = s;
    }
}
