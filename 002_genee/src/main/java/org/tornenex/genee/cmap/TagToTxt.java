/*
 * Converts each spreadsheet ending in _tag.xls in a fixed source folder into a tab-separated text
 * file with the same base name in a fixed destination folder.
 */
package org.tornenex.genee.cmap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;

public class TagToTxt {

    public static void main(String[] args) throws Exception {
        final String path = "/Volumes/xchip_bged/for_curation/CURATED";
        File dest = new File("/Volumes/xchip_bged/dl_work/TAG_TXT");
        // mkdir creates only the last folder, so the destination's parent must already exist.
        dest.mkdir();
        File[] files = new File(path).listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith("_tag.xls");
            }
        });

        // listFiles gives null when the path is missing or is not a directory, so the run stops
        // before writing anything.
        if(files == null)
            throw new IllegalStateException("Source folder not found or not readable: " + path);

        for(final File tagFile : files) {
            final String[][] tagData = ((Array2DContentHandler) new ExcelReader(tagFile.getCanonicalPath(), 1,
                new Array2DContentHandler()).getContentHandler()).getData();
            PrintWriter pw = new PrintWriter(new FileWriter(new File(dest, IOUtil.getBaseFileName(tagFile) + ".txt")));
            for(int i=0; i < tagData.length; i++) {
                // Every row is written with the width of the first row.
                for(int j=0; j < tagData[0].length; j++) {
                    if(j > 0)
                        pw.print("\t");
                    pw.print(tagData[i][j]);
                }
                pw.println();
            }
            pw.close();
        }
    }
}
