package beldetia.jchem.gui;

import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The table modification of JChem Manager: adds and drops the additional
 * columns of a structure table (optionally computed by a Chemical Terms
 * expression), and creates and drops its molecular descriptors.
 */
public class ModifyDialog extends JDialog {

    private final ConnectionHandler conh;
    private final JComboBox tableBox = new JComboBox();
    private final JList columnList = new JList();
    private final JList descriptorList = new JList();

    /**
     * @param parent the main window
     * @param conh the connection
     * @param settings the settings of JChem Manager
     * @throws SQLException if the tables cannot be listed
     */
    public ModifyDialog(JFrame parent, ConnectionHandler conh, Properties settings)
            throws SQLException {
        super(parent, "Modify table", true);
        this.conh = conh;
        for (String t : new DatabaseProperties(conh, false).getStructureTableNames()) {
            tableBox.addItem(t);
        }
        tableBox.setName("TableComboBox");
        tableBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Table:"));
        top.add(tableBox);

        JPanel columns = new JPanel(new BorderLayout());
        columns.setBorder(BorderFactory.createTitledBorder("Additional columns"));
        JScrollPane cs = new JScrollPane(columnList);
        cs.setPreferredSize(new Dimension(260, 150));
        columns.add(cs, BorderLayout.CENTER);
        JPanel cb = new JPanel(new FlowLayout(FlowLayout.LEFT));
        cb.add(button("Add column", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addColumn();
            }
        }));
        cb.add(button("Drop column", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dropColumn();
            }
        }));
        columns.add(cb, BorderLayout.SOUTH);

        JPanel descriptors = new JPanel(new BorderLayout());
        descriptors.setBorder(BorderFactory.createTitledBorder("Molecular descriptors"));
        JScrollPane ds = new JScrollPane(descriptorList);
        ds.setPreferredSize(new Dimension(260, 150));
        descriptors.add(ds, BorderLayout.CENTER);
        JPanel db = new JPanel(new FlowLayout(FlowLayout.LEFT));
        db.add(button("Add", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addDescriptor();
            }
        }));
        db.add(button("Drop", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dropDescriptor();
            }
        }));
        db.add(button("Add configuration", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addConfiguration();
            }
        }));
        descriptors.add(db, BorderLayout.SOUTH);

        JPanel center = new JPanel(new GridLayout(1, 2));
        center.add(columns);
        center.add(descriptors);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(button("Close", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        refresh();
        pack();
        setLocationRelativeTo(parent);
    }

    private static JButton button(String text, ActionListener l) {
        JButton b = new JButton(text);
        b.addActionListener(l);
        return b;
    }

    private String table() {
        return (String) tableBox.getSelectedItem();
    }

    /** Lists the additional columns and descriptors of the table chosen. */
    private void refresh() {
        String table = table();
        if (table == null) {
            columnList.setListData(new Object[0]);
            descriptorList.setListData(new Object[0]);
            return;
        }
        try {
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            java.util.List<String> cols = new java.util.ArrayList<String>();
            Statement stmt = conh.getConnection().createStatement();
            try {
                ResultSet rs = stmt.executeQuery("SELECT * FROM " + table + " WHERE 1=2");
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String name = md.getColumnName(i);
                    if (!FieldInfo.isReservedColumnName(name)) {
                        String expr = dbProp.getChemTermForColumn(table, name.toUpperCase());
                        cols.add(name + " " + md.getColumnTypeName(i)
                                + (expr != null ? "  = " + expr : ""));
                    }
                }
                rs.close();
            } finally {
                stmt.close();
            }
            columnList.setListData(cols.toArray());
            descriptorList.setListData(new MDTableHandler(conh, table).getMolecularDescriptors());
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(this, e);
        }
    }

    private void addColumn() {
        String table = table();
        if (table == null) {
            return;
        }
        JTextField name = new JTextField(15);
        JTextField type = new JTextField("VARCHAR(100)", 15);
        JTextField expr = new JTextField(20);
        Object[] fields = {"Column name:", name, "SQL type:", type,
            "Chemical Terms expression (optional):", expr};
        if (JOptionPane.showConfirmDialog(this, fields, "Add column",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        String col = name.getText().trim();
        if (col.length() == 0) {
            MessageDialog.showMessage(this, "Empty column name");
            return;
        }
        if (FieldInfo.isReservedColumnName(col)) {
            MessageDialog.showMessage(this, col + " is a reserved column name");
            return;
        }
        try {
            DBUtil.addColumn(conh.getConnection(), table, col, type.getText().trim());
            String expression = expr.getText().trim();
            if (expression.length() > 0) {
                Map<String, String> cfg = new HashMap<String, String>();
                cfg.put(col, expression);
                TableInfo.saveChemTermColNamesAndExprs(conh,
                        new DatabaseProperties(conh, false), table, cfg);
                ProgressReporter pr = new ProgressReporter(this, "Calculating " + col, "", true,
                        0, 1);
                try {
                    UpdateHandler.recalculateCTColumns(conh, table,
                            new String[] {col.toUpperCase()}, pr);
                } finally {
                    pr.close();
                }
            }
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(this, e);
        } catch (Throwable e) {
            MessageDialog.showErrorMessage(this, e);
        }
        refresh();
    }

    private void dropColumn() {
        String table = table();
        Object selected = columnList.getSelectedValue();
        if (table == null || selected == null) {
            return;
        }
        String col = selected.toString().split(" ")[0];
        if (JOptionPane.showConfirmDialog(this, "Drop column " + col + "?", "",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            DBUtil.dropColumn(conh.getConnection(), table, col);
            new DatabaseProperties(conh, false).deleteChemTermForColumn(table, col.toUpperCase());
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(this, e);
        }
        refresh();
    }

    private void addDescriptor() {
        String table = table();
        if (table == null) {
            return;
        }
        JTextField name = new JTextField(15);
        JTextField type = new JTextField("ChemicalFingerprint", 15);
        final JTextField settingsFile = new JTextField(20);
        JTextField comment = new JTextField(20);
        JButton browse = button("Browse", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showOpenDialog(ModifyDialog.this) == JFileChooser.APPROVE_OPTION) {
                    settingsFile.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
        Object[] fields = {"Descriptor name:", name, "Descriptor type:", type,
            "Settings file (optional):", settingsFile, browse, "Comment:", comment};
        if (JOptionPane.showConfirmDialog(this, fields, "Add molecular descriptor",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            String settings = null;
            if (settingsFile.getText().trim().length() > 0) {
                settings = new String(Files.readAllBytes(new File(settingsFile.getText().trim())
                        .toPath()), StandardCharsets.UTF_8);
            }
            MDTableHandler mdth = new MDTableHandler(conh, table);
            String descriptor = name.getText().trim();
            mdth.createMDTable(descriptor, type.getText().trim(), settings, comment.getText());
            mdth.incRegenerateDescriptorTable(descriptor);
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(this, e);
        } catch (Throwable e) {
            MessageDialog.showErrorMessage(this, e);
        }
        refresh();
    }

    private void dropDescriptor() {
        String table = table();
        Object selected = descriptorList.getSelectedValue();
        if (table == null || selected == null) {
            return;
        }
        try {
            new MDTableHandler(conh, table).deleteMDTable((String) selected);
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(this, e);
        }
        refresh();
    }

    private void addConfiguration() {
        String table = table();
        Object selected = descriptorList.getSelectedValue();
        if (table == null || selected == null) {
            MessageDialog.showMessage(this, "Select a descriptor.");
            return;
        }
        try {
            AddMDConfigDialog d = new AddMDConfigDialog((java.awt.Frame) getOwner(), conh, table,
                    (String) selected);
            d.setVisible(true);
        } catch (Exception e) {
            MessageDialog.showErrorMessage(this, e);
        }
    }
}
