package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The recalculation of JChem Manager: asks for a structure table and
 * recalculates its calculated columns (fingerprints, hash codes, Chemical
 * Terms columns) and descriptors with a progress window.
 */
public class Regenerator implements Runnable {

    private final JFrame parent;
    private final ConnectionHandler conh;
    private final Properties settings;

    public Regenerator(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {
            TransferDialogData tdd = TransferDialog.choose(parent, settings, TableInfo.REGENERATE,
                    new DatabaseProperties(conh, false).getStructureTableNames());
            if (tdd == null) {
                return;
            }
            if (JOptionPane.showConfirmDialog(parent, "Recalculate table " + tdd.selectedTable
                    + "?\nThis may take a long time.", "", JOptionPane.YES_NO_OPTION)
                    != JOptionPane.YES_OPTION) {
                return;
            }
            ProgressReporter pr = new ProgressReporter(parent, "Recalculating "
                    + tdd.selectedTable, "", true, 0, 1);
            boolean ok;
            boolean canceled;
            try {
                ok = UpdateHandler.recalculateTable(conh, tdd.selectedTable, false, null, null,
                        null, pr);
                if (ok && !pr.isCanceled()) {
                    ok = UpdateHandler.recalculateMDTables(conh, tdd.selectedTable, pr);
                }
            } finally {
                canceled = pr.isCanceled();
                pr.close();
            }
            MessageDialog.showMessage(parent, canceled ? "Recalculation canceled."
                    : ok ? "Table " + tdd.selectedTable + " has been recalculated."
                    : "Errors occurred during the recalculation; see the console.");
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }
}
