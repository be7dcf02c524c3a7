package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The options of JChem Manager: the settings of the JChem environment kept in
 * the property table (those not belonging to a structure table), shown for
 * editing.
 */
public class OptionsHandler {

    private final JFrame parent;
    private final ConnectionHandler conh;

    public OptionsHandler(JFrame parent, ConnectionHandler conh) {
        this.parent = parent;
        this.conh = conh;
    }

    /**
     * Shows the options and stores the values changed.
     */
    public void go() {
        if (conh == null || conh.getConnection() == null) {
            MessageDialog.showMessage(parent, "Not connected.");
            return;
        }
        try {
            final DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            final Map<String, String> old = new TreeMap<String, String>();
            Properties all = dbProp.getAllProperties();
            for (String name : all.stringPropertyNames()) {
                if (!name.startsWith("table.") && !name.startsWith("update.")) {
                    old.put(name, all.getProperty(name));
                }
            }
            final DefaultTableModel model = new DefaultTableModel(
                    new Object[] {"Property", "Value"}, 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return column == 1;
                }
            };
            for (Map.Entry<String, String> e : old.entrySet()) {
                model.addRow(new Object[] {e.getKey(), e.getValue()});
            }
            final JTable table = new JTable(model);
            final boolean[] accepted = {false};
            final JDialog dialog = new JDialog(parent, "Options", true);
            JScrollPane scroll = new JScrollPane(table);
            scroll.setPreferredSize(new Dimension(500, 200));
            JButton ok = new JButton("OK");
            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (table.isEditing()) {
                        table.getCellEditor().stopCellEditing();
                    }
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
            dialog.getContentPane().add(scroll, BorderLayout.CENTER);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
            if (!accepted[0]) {
                return;
            }
            for (int i = 0; i < model.getRowCount(); i++) {
                String name = (String) model.getValueAt(i, 0);
                String value = String.valueOf(model.getValueAt(i, 1));
                if (!value.equals(old.get(name))) {
                    dbProp.setProperty(name, value);
                }
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        }
    }
}
