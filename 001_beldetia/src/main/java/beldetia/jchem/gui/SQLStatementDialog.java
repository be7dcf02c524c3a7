package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

/**
 * Shows an SQL statement for editing before it is run, with a table of
 * Chemical Terms columns: columns of the statement whose values are computed
 * from the structure by an expression.
 */
public class SQLStatementDialog extends JDialog {

    private final JTextArea sqlArea = new JTextArea(16, 60);
    private final DefaultTableModel ctModel =
            new DefaultTableModel(new Object[] {"Column", "Chemical Terms expression"}, 0);
    private final JTable ctTable = new JTable(ctModel);
    private String data = null;
    private Map<String, String> chemTermColsCfg = new LinkedHashMap<String, String>();

    public SQLStatementDialog(Frame parent) {
        super(parent, "SQL statement", true);
        sqlArea.setName("SQLTextArea");
        JPanel sqlPanel = new JPanel(new BorderLayout());
        sqlPanel.add(new JScrollPane(sqlArea), BorderLayout.CENTER);

        JPanel ctPanel = new JPanel(new BorderLayout());
        ctPanel.setBorder(BorderFactory.createTitledBorder("Chemical Terms columns"));
        JScrollPane ctScroll = new JScrollPane(ctTable);
        ctScroll.setPreferredSize(new Dimension(400, 90));
        ctPanel.add(ctScroll, BorderLayout.CENTER);
        JPanel ctButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton addButton = new JButton("Add");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ctModel.addRow(new Object[] {"", ""});
            }
        });
        JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int row = ctTable.getSelectedRow();
                if (row >= 0) {
                    ctModel.removeRow(row);
                }
            }
        });
        ctButtons.add(addButton);
        ctButtons.add(removeButton);
        ctPanel.add(ctButtons, BorderLayout.SOUTH);

        JButton okButton = new JButton("OK");
        okButton.setName("OKButton");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (ctTable.isEditing()) {
                    ctTable.getCellEditor().stopCellEditing();
                }
                data = sqlArea.getText();
                chemTermColsCfg = new LinkedHashMap<String, String>();
                for (int i = 0; i < ctModel.getRowCount(); i++) {
                    String col = String.valueOf(ctModel.getValueAt(i, 0)).trim();
                    String expr = String.valueOf(ctModel.getValueAt(i, 1)).trim();
                    if (col.length() > 0 && expr.length() > 0) {
                        chemTermColsCfg.put(col, expr);
                    }
                }
                dispose();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                data = null;
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(sqlPanel, BorderLayout.NORTH);
        getContentPane().add(ctPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Sets the title and the statement shown.
     */
    public void setData(String title, String sql) {
        setTitle(title);
        sqlArea.setText(sql);
        sqlArea.setCaretPosition(0);
    }

    /**
     * Returns the statement as edited, or null if the dialog was canceled.
     */
    public String getData() {
        return data;
    }

    /**
     * Returns the Chemical Terms columns entered: column name to expression.
     */
    public Map getChemTermColsCfg() {
        return chemTermColsCfg;
    }
}
