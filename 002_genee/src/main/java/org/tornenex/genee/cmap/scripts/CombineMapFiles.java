/*
 * Merges the .map spreadsheets found under a fixed plate directory into one tab-separated file,
 * perturbagens.map, in the working directory. Both file filters reject names containing old.
 * ExcelReader turns each file into a string grid whose first row is the header. The six FIELDS are
 * looked up there by name and written in FIELDS order for every kept data row.
 */
package org.tornenex.genee.cmap.scripts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;

import org.tornenex.genee.gui.NullProgressNotifier;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;

public class CombineMapFiles {

    /**
     * Sets the output column order and the header names looked up in each input.
     */
    private static final String[] FIELDS = { "sample_name", "pert_name", "pert_desc", "cell_name", "pert_time", "pert_time_unit" };
    
    public static void main(String[] args) throws Exception {
        int nfields = FIELDS.length;
        File[] mapFiles = IOUtil.listFiles(new File("/xchip/cogs/pipeline/plates"), new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".map") && !pathname.getName().contains("old");
            }
        }, new FileFilter() {
            public boolean accept(File pathname) {
                return !pathname.getName().contains("old");
            }
        }, new NullProgressNotifier(), true);

        // Opened before the try, so the finally closes it even when reading some file throws.
        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter("perturbagens.map")));
        try {

        for (int i = 0; i < nfields; ++i) {
            if (i > 0) {
                pw.print("\t");
            }
            pw.print(FIELDS[i]);
        }
        pw.println();

        for (File file : mapFiles) {
            System.out.println(file);
            ExcelReader excelReader = new ExcelReader(file.getCanonicalPath(), new Array2DContentHandler());
            String[][] data = ((Array2DContentHandler) excelReader.getContentHandler()).getData();

            String[] header = data[0];
            Map<String, Integer> fieldToIndex = IOUtil.buildIndexMap(Arrays.asList(header));

            // column index of each output field in this file, -1 if absent
            int[] indices = new int[FIELDS.length];
            for (int i = 0; i < nfields; ++i) {
                Integer index = fieldToIndex.get(FIELDS[i]);
                indices[i] = index == null ? -1 : index.intValue();
            }

            for (int i = 1, length = data.length; i < length; ++i) {
                String[] array = data[i];
                // A row is written only if its first cell is not blank and the file's header has
                // sample_name; any other field missing from the header is written as an empty
                // cell.
                if (!array[0].trim().equals("") && indices[0] != -1) {
                    for (int j = 0; j < nfields; ++j) {
                        if (j > 0) {
                            pw.print("\t");
                        }
                        int index = indices[j];
                        String s = index == -1 ? "" : array[index];
                        pw.print(s);

                    }
                    pw.println();
                }
            }
        }
        
        } finally {
            pw.close();
        }

    }
}
