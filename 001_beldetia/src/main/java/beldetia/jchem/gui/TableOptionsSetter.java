package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The table options of JChem Manager: the standardization, tautomer
 * duplicate filtering and duplicate filtering of a structure table. A
 * changed standardization or tautomer setting recalculates the table.
 */
public class TableOptionsSetter implements Runnable {

    private final JFrame parent;
    private final ConnectionHandler conh;
    private final Properties settings;

    public TableOptionsSetter(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            TransferDialogData tdd = TransferDialog.choose(parent, settings, TableInfo.OPTIONS,
                    dbProp.getStructureTableNames());
            if (tdd == null) {
                return;
            }
            final String table = tdd.selectedTable;

            final boolean[] accepted = {false};
            final JDialog dialog = new JDialog(parent, "Options of " + table, true);
            StandardizationChooser chooser = new StandardizationChooser(dialog, conh, table);
            boolean oldTautomer = dbProp.isTautomerDuplicateFilteringEnabled(table);
            boolean oldDuplicate = dbProp.isDuplicateFilteringOption(table);
            JCheckBox tautomerBox = new JCheckBox("Tautomer duplicate filtering", oldTautomer);
            JCheckBox duplicateBox = new JCheckBox("Duplicate filtering", oldDuplicate);
            JPanel form = new JPanel(new GridLayout(0, 1));
            form.add(chooser.getPanel());
            form.add(tautomerBox);
            form.add(duplicateBox);
            JButton ok = new JButton("OK");
            ok.setName("OKButton");
            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    accepted[0] = true;
                    dialog.dispose();
                }
            });
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                }
            });
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            buttons.add(cancel);
            dialog.getContentPane().add(form, BorderLayout.CENTER);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
            if (!accepted[0]) {
                return;
            }

            if (duplicateBox.isSelected() != oldDuplicate) {
                dbProp.setTableProperty(table, "duplicateFiltering",
                        String.valueOf(duplicateBox.isSelected()));
            }
            String oldConfig = TableInfo.getStandardizerConfig(conh, table);
            String newConfig = chooser.getConfig();
            boolean standardizationChanged = (newConfig == null) ? oldConfig != null
                    : !newConfig.equals(oldConfig);
            Boolean tautomer = (tautomerBox.isSelected() != oldTautomer)
                    ? Boolean.valueOf(tautomerBox.isSelected()) : null;
            if (standardizationChanged || tautomer != null) {
                ProgressReporter pr = new ProgressReporter(parent, "Recalculating " + table,
                        "", true, 0, 1);
                boolean done;
                try {
                    done = UpdateHandler.recalculateTable(conh, table, standardizationChanged,
                            newConfig, null, tautomer, pr);
                } finally {
                    pr.close();
                }
                MessageDialog.showMessage(parent, done ? "The options of " + table
                        + " have been changed and the table recalculated."
                        : "Errors occurred during the recalculation; see the console.");
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }
}
