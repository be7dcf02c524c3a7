package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * The import of JChem Manager: asks for a structure table and a file, and
 * imports the structures of the file into the table (fields connected to
 * the columns of the same name) with a progress window.
 */
public class Importer implements Runnable {

    private final JFrame parent;
    private final ConnectionHandler conh;
    private final Properties settings;

    public Importer(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {
            TransferDialogData tdd = TransferDialog.choose(parent, settings, TableInfo.IMPORT,
                    new DatabaseProperties(conh, false).getStructureTableNames());
            if (tdd == null) {
                return;
            }
            File file = new File(tdd.fileName);
            if (!file.isFile()) {
                MessageDialog.showMessage(parent, "File not found: " + tdd.fileName);
                return;
            }
            beldetia.jchem.db.Importer importer = new beldetia.jchem.db.Importer();
            importer.setConnectionHandler(conh);
            importer.setTableName(tdd.selectedTable);
            importer.setInput(file);
            importer.setHaltOnError(tdd.haltOnError);
            ProgressReporter pr = new ProgressReporter(parent, "Importing " + file.getName()
                    + " into " + tdd.selectedTable, "", true, 0, (int) Math.max(file.length(), 1));
            importer.setProgressWriter(pr);
            boolean canceled;
            try {
                importer.init();
                importer.importMols();
            } finally {
                canceled = pr.isCanceled();
                pr.close();
            }
            MessageDialog.showMessage(parent, "Processed structures: " + importer.getStructCount()
                    + "\nImported: " + importer.getImportedNumber()
                    + "\nDuplicates: " + importer.getDuplicates()
                    + "\nEmpty structures: " + importer.getEmptyStructures()
                    + (canceled ? "\n\nImport canceled." : ""));
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }
}
