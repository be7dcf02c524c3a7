/*
 * Guides the user through creating a structure table. It takes options from TableCreateDialog and
 * checks whether a table of that name can already be queried. It then shows the generated CREATE
 * TABLE SQL in SQLStatementDialog for editing and creates the table with the edited SQL.
 * Cancelling either dialog ends the run quietly, and errors are shown in message dialogs rather
 * than thrown.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.awt.Frame;
import java.sql.SQLException;
import java.sql.Statement;

public class Creator implements Runnable {
    Frame parent;
    ConnectionHandler conh;
    
    public Creator(Frame parent, ConnectionHandler conh) {
        this.parent = parent;
        this.conh = conh;
    }
    
    public void run() {
        try {
            TableCreateDialog tcDialog = new TableCreateDialog(parent, true, conh);
            // The dialog is built modal, so show() returns only after it closes, and getData is
            // null on cancel.
            tcDialog.show();
            StructureTableOptions options = tcDialog.getData();
            if (options == null) {
                return;
            }
            // Trimmed before the empty check, so a name of spaces counts as empty.
            options.name = options.name.trim();
            if (options.name.equals("")) {
                MessageDialog.showMessage(parent, "Empty name");
                return;
            }
            boolean exists = true;
            try {
                Statement stmt = conh.getConnection().createStatement();
                try {
                    // WHERE 1=2 matches no rows, so this only tests whether the name can be
                    // queried. Any SQLException, whatever its cause, is taken to mean the table
                    // does not exist.
                    stmt.execute("SELECT * FROM " + options.name + " WHERE 1=2");
                } finally {
                    stmt.close();
                }
            } catch (SQLException e) {
                exists = false;
            }
            if (!exists) {
                SQLStatementDialog sqlDialog = new SQLStatementDialog(parent);
                DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
                String sqlCreateTable = 
                        TableInfo.createCreateTableStatement(conh, options, dbOptions);
                sqlDialog.setData("Create Table SQL", sqlCreateTable);
                sqlDialog.setVisible(true);
                sqlCreateTable = sqlDialog.getData();
                // Read even when the SQL dialog was cancelled, but used only when sqlCreateTable
                // is non-null.
                options.chemTermColsConfig = sqlDialog.getChemTermColsCfg();
                if (sqlCreateTable != null) {
                    Cursor prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    try {
                        TableInfo.createTable(conh, options, sqlCreateTable);
                    } finally {
                        // The cursor comes back even if table creation throws.
                        parent.setCursor(prevCursor);
                    }
                    MessageDialog.showMessage(parent, "Table " + options.name + " is created successfully.\n" +
                            "If necessary, please grant rights for users " +
                            "to access it.\n" + 
                            "Note: You can add custom columns and Chemical " +
                            "Terms\nexpressions using the Modify pane.");
                }
            } else {
                MessageDialog.showMessage(parent, "Table already exists in the database");
            }
        } catch (SQLException ex) {            
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        }
    }
}
