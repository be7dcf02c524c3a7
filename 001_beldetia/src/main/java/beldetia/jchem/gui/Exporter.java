package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SQLToFileHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.file.FileInfo;
import beldetia.util.ConnectionHandler;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * The export of JChem Manager: asks for a structure table, a file and a
 * format, and writes the structures of the table (with the other columns as
 * data fields) into the file.
 */
public class Exporter implements Runnable {

    private final JFrame parent;
    private final ConnectionHandler conh;
    private final Properties settings;

    public Exporter(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {
            TransferDialogData tdd = TransferDialog.choose(parent, settings, TableInfo.EXPORT,
                    new DatabaseProperties(conh, false).getStructureTableNames());
            if (tdd == null) {
                return;
            }
            if (tdd.fileName.length() == 0) {
                MessageDialog.showMessage(parent, "No file given.");
                return;
            }
            TableInfo tableInfo = TableInfo.getTableInfo(conh, settings, tdd.selectedTable);
            tableInfo.autoConnectFieldsForExport();
            String where = tdd.deleteWhereString.length() == 0 ? ""
                    : "WHERE " + tdd.deleteWhereString;
            ProgressReporter pr = new ProgressReporter(parent, "Exporting " + tdd.selectedTable,
                    "", true, 0, 1);
            int count = 0;
            boolean canceled;
            OutputStream os = new BufferedOutputStream(new FileOutputStream(tdd.fileName));
            try {
                SQLToFileHandler handler = new SQLToFileHandler(conh, tdd.selectedTable, os,
                        tableInfo, FileInfo.getFormat(tdd.format), where,
                        System.getProperty("line.separator"));
                try {
                    while (!pr.isCanceled() && handler.writeNext()) {
                        count++;
                        pr.setNote("Structures written: " + count);
                    }
                } finally {
                    handler.close();
                }
            } finally {
                canceled = pr.isCanceled();
                os.close();
                pr.close();
            }
            MessageDialog.showMessage(parent, count + " structures written to " + tdd.fileName
                    + (canceled ? "\n\nExport canceled." : ""));
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }
}
