package org.tornenex.genee.heatmap;

import java.io.File;

import javax.swing.table.TableModel;

import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.heatmap.menu.file.Importer;
import org.tornenex.genee.heatmap.menu.file.StringTableModel;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;

/**
 * Opens a map file (a tab-delimited table describing samples, e.g. of a plate) through the table
 * import.
 */
public class OpenMapFile {

    private OpenMapFile() {
    }

    public static void open(final String file) {
        new BackgroundTask<TableModel>("Reading " + new File(file).getName()) {
            @Override
            protected TableModel doInBackground() throws Exception {
                String[][] data = ((Array2DContentHandler) new ExcelReader(file, new Array2DContentHandler())
                        .getContentHandler()).getData();
                return new StringTableModel(data);
            }

            @Override
            protected void succeeded(TableModel model) {
                new Importer(model, new File(file).getName());
            }
        }.execute();
    }
}
