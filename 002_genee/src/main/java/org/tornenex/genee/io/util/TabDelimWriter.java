/*
 * Writes tab-separated text through a PrintWriter that init opens; the print methods write cell
 * text, nextColumn adds a tab, nextRow ends the line, and close closes the file. init must run
 * first, since every other call uses the writer it creates.
 */
package org.tornenex.genee.io.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class TabDelimWriter implements DelimWriter {

    private PrintWriter pw;

    @Override
    public void close() throws IOException {
        pw.close();
    }

    @Override
    public void init(File file) throws IOException {
        // Appends the suffix rather than replacing one, so "data" becomes "data.tsv" and
        // "data.txt" becomes "data.txt.tsv".
        if (!file.getName().endsWith(".tsv")) {
            file = new File(file.getParentFile(), file.getName() + ".tsv");
        }
        pw = new PrintWriter(file);
    }

    @Override
    public void nextColumn() {
        pw.print("\t");
    }

    @Override
    public void nextRow() {
        pw.println();
    }

    @Override
    public void print(String text) {
        pw.print(text);
    }

    @Override
    public void print(int value) {
        pw.print(value);
    }

    @Override
    public void print(Object value) {
        pw.print(Formatter.toString(value));
    }
}
