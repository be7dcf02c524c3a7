/*
 * Lets the user either drop a structure table or delete rows from it. It lists the structure
 * tables through DatabaseProperties and shows TransferDialog in delete mode. It asks for
 * confirmation, then calls TableInfo.deleteTable or UpdateHandler.deleteRows. The menu bar is
 * disabled for the whole run and re-enabled in finally, and the dialog choices are saved to
 * settings for the next time.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Deletor implements Runnable {

    private JFrame parent;
    private ConnectionHandler conh;
    private Properties settings;

    public Deletor(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }
    
    public void run() {                
        // Disabled so no other menu action can start while this runs; the outer finally always
        // re-enables it.
        parent.getJMenuBar().setEnabled(false);
        try {
            Vector tables;
            Cursor prevCursor = parent.getCursor();
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            try {
                DatabaseProperties dbProp = new DatabaseProperties(conh, false);
                tables = dbProp.getStructureTableNames();
            } finally {
                // The wait cursor is lifted before the selection dialog opens, even when listing
                // the tables fails.
                parent.setCursor(prevCursor);
            }

            TransferDialogData tdd;
            if ((tdd = selectTable(tables)) != null) {
                boolean confirmed;
                String questionText;
                // In row-delete mode the question shows the WHERE filter when one was given, so
                // the user sees which rows will go.
                if (tdd.isDrop == false) {
                    questionText = "Are you sure you want to delete rows from table " + tdd.selectedTable + "?";
                    if (!tdd.deleteWhereString.equals("")) {
                        questionText += "\n (WHERE " + tdd.deleteWhereString + ")";
                    }
                } else {
                    questionText = "Are you sure that you want to remove " + tdd.selectedTable + "?";
                }
                confirmed = JOptionPane.showConfirmDialog(parent, questionText, "",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                if (confirmed) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    try {
                        if (tdd.isDrop) {
                            TableInfo.deleteTable(conh, tdd.selectedTable);
                        } else {
                            // An empty filter passes an empty string, so no WHERE clause is
                            // appended.
                            String where = "";
                            if (!tdd.deleteWhereString.equals("")) {
                                where += " WHERE " + tdd.deleteWhereString;
                            }
                            UpdateHandler.deleteRows(conh, tdd.selectedTable, where);
                        }
                    } finally {                        
                        parent.setCursor(prevCursor);
                    }
                }
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }

    private TransferDialogData selectTable(Vector tables) {
        // 2 selects the delete mode of the transfer dialog
        TransferDialogData tdd = TransferDialogData.getFromSettings(settings, 2);
        // The current table list replaces any list held in the stored dialog data.
        tdd.tables = tables;
        TransferDialog d = new TransferDialog(parent, 2);
        d.setData(tdd);
        d.setVisible(true);
        // Null when the dialog is cancelled; only a non-null result is saved, so a cancel keeps
        // the previous settings.
        tdd = d.getData();
        if (tdd != null) {
            tdd.save(settings);
        }
        return tdd;
    }
}
