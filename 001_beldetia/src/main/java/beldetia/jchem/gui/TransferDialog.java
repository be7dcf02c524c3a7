package beldetia.jchem.gui;

import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Lets the user choose a structure table and, depending on the mode (see the
 * mode constants of {@link TableInfo}), the file and format of an import or
 * export, or what a delete removes.
 */
public class TransferDialog extends JDialog {

    /** Export formats offered, by their format names. */
    static final String[] EXPORT_FORMATS = {
        "sdf", "mol", "smiles", "cxsmiles", "smarts", "cxsmarts", "mrv", "rdf", "rxn", "mol2",
        "inchi", "jtf"
    };

    private static final String[] TITLES = {
        "Import structures", "Export structures", "Delete", "Recalculate", "Table options"
    };

    private final int mode;
    private final JList tableList = new JList();
    private final JTextField fileField = new JTextField(25);
    private final JComboBox formatBox = new JComboBox(EXPORT_FORMATS);
    private final JTextField whereField = new JTextField(25);
    private final JRadioButton dropButton = new JRadioButton("Drop the table");
    private final JRadioButton deleteRowsButton = new JRadioButton("Delete rows");
    private final JCheckBox haltBox = new JCheckBox("Halt on error");
    private TransferDialogData data;
    private boolean accepted = false;

    /**
     * @param parent the main window
     * @param mode {@link TableInfo#IMPORT}, {@link TableInfo#EXPORT},
     * {@link TableInfo#DELETE}, {@link TableInfo#REGENERATE} or
     * {@link TableInfo#OPTIONS}
     */
    public TransferDialog(JFrame parent, int mode) {
        super(parent, TITLES[mode], true);
        this.mode = mode;
        tableList.setName("TableList");
        tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileField.setName("FileTextField");
        whereField.setName("WhereTextField");
        formatBox.setName("FormatComboBox");

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 8, 4, 8);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        form.add(new JLabel("Structure table:"), gc);
        gc.gridy++;
        gc.gridwidth = 3;
        gc.fill = GridBagConstraints.BOTH;
        JScrollPane listScroll = new JScrollPane(tableList);
        listScroll.setPreferredSize(new Dimension(300, 120));
        form.add(listScroll, gc);
        gc.fill = GridBagConstraints.NONE;
        gc.gridwidth = 1;

        if (mode == TableInfo.IMPORT || mode == TableInfo.EXPORT) {
            gc.gridy++;
            gc.gridx = 0;
            form.add(new JLabel("File:"), gc);
            gc.gridx = 1;
            form.add(fileField, gc);
            gc.gridx = 2;
            JButton browse = new JButton("Browse");
            browse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    browse();
                }
            });
            form.add(browse, gc);
        }
        if (mode == TableInfo.IMPORT) {
            gc.gridy++;
            gc.gridx = 1;
            form.add(haltBox, gc);
        }
        if (mode == TableInfo.EXPORT) {
            gc.gridy++;
            gc.gridx = 0;
            form.add(new JLabel("Format:"), gc);
            gc.gridx = 1;
            form.add(formatBox, gc);
        }
        if (mode == TableInfo.DELETE) {
            ButtonGroup group = new ButtonGroup();
            group.add(dropButton);
            group.add(deleteRowsButton);
            gc.gridy++;
            gc.gridx = 0;
            form.add(dropButton, gc);
            gc.gridx = 1;
            form.add(deleteRowsButton, gc);
            ActionListener enable = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    whereField.setEnabled(deleteRowsButton.isSelected());
                }
            };
            dropButton.addActionListener(enable);
            deleteRowsButton.addActionListener(enable);
        }
        if (mode == TableInfo.DELETE || mode == TableInfo.EXPORT) {
            gc.gridy++;
            gc.gridx = 0;
            form.add(new JLabel("WHERE"), gc);
            gc.gridx = 1;
            form.add(whereField, gc);
        }

        JButton okButton = new JButton("OK");
        okButton.setName("OKButton");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (tableList.getSelectedValue() == null) {
                    MessageDialog.showMessage(TransferDialog.this, "Select a table.");
                    return;
                }
                accepted = true;
                dispose();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                accepted = false;
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    private void browse() {
        JFileChooser chooser = new JFileChooser();
        if (fileField.getText().length() > 0) {
            chooser.setSelectedFile(new File(fileField.getText()));
        }
        int r = (mode == TableInfo.IMPORT) ? chooser.showOpenDialog(this)
                : chooser.showSaveDialog(this);
        if (r == JFileChooser.APPROVE_OPTION) {
            fileField.setText(chooser.getSelectedFile().getPath());
        }
    }

    /**
     * Shows the choices of the data.
     */
    public void setData(TransferDialogData tdd) {
        this.data = tdd;
        tableList.setListData(tdd.tables);
        tableList.setSelectedValue(tdd.selectedTable, true);
        if (tableList.getSelectedIndex() < 0 && tdd.tables.size() > 0) {
            tableList.setSelectedIndex(0);
        }
        fileField.setText(tdd.fileName);
        formatBox.setSelectedItem(tdd.format);
        whereField.setText(tdd.deleteWhereString);
        dropButton.setSelected(tdd.isDrop);
        deleteRowsButton.setSelected(!tdd.isDrop);
        whereField.setEnabled(mode != TableInfo.DELETE || !tdd.isDrop);
        haltBox.setSelected(tdd.haltOnError);
    }

    /**
     * Returns the choices made, or null if the dialog was canceled.
     */
    public TransferDialogData getData() {
        if (!accepted) {
            return null;
        }
        data.selectedTable = (String) tableList.getSelectedValue();
        data.fileName = fileField.getText().trim();
        data.format = (String) formatBox.getSelectedItem();
        data.isDrop = dropButton.isSelected();
        data.deleteWhereString = whereField.getText().trim();
        data.haltOnError = haltBox.isSelected();
        return data;
    }

    /**
     * Shows the dialog in the given mode with the tables given and the choices kept in the
     * settings, and keeps the choices made there.
     *
     * @return the choices made, or null if the dialog was canceled
     */
    static TransferDialogData choose(JFrame parent, Properties settings, int mode, Vector tables) {
        TransferDialogData tdd = TransferDialogData.getFromSettings(settings, mode);
        tdd.tables = tables;
        TransferDialog d = new TransferDialog(parent, mode);
        d.setData(tdd);
        d.setVisible(true);
        tdd = d.getData();
        if (tdd != null) {
            tdd.save(settings);
        }
        return tdd;
    }
}
