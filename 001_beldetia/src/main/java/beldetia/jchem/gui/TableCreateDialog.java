package beldetia.jchem.gui;

import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Asks for the options of a new structure table: name, structure type,
 * fingerprint size, stereo and duplicate handling and the standardization.
 */
public class TableCreateDialog extends JDialog implements TableTypeConstants {

    /** Names of the table types, in table type order. */
    static final String[] TABLE_TYPES = {
        "Molecules", "Reactions", "Any structures", "Markush libraries", "Query structures"
    };

    private final JTextField nameField = new JTextField(20);
    private final JComboBox typeBox = new JComboBox(TABLE_TYPES);
    private final JSpinner intsSpinner = new JSpinner(new SpinnerNumberModel(16, 1, 1024, 1));
    private final JSpinner onesSpinner = new JSpinner(new SpinnerNumberModel(2, 1, 32, 1));
    private final JSpinner edgesSpinner = new JSpinner(new SpinnerNumberModel(6, 1, 32, 1));
    private final JCheckBox absoluteStereoBox = new JCheckBox("Absolute stereo", true);
    private final JCheckBox duplicateFilteringBox = new JCheckBox("Duplicate filtering");
    private final JCheckBox tautomerBox = new JCheckBox("Tautomer duplicate filtering");
    private final JTextField extraColumnsField = new JTextField(20);
    private final StandardizationChooser standardizationChooser;
    private StructureTableOptions data = null;

    /**
     * @param parent the main window
     * @param modal whether the dialog is modal
     * @param conh the connection (the table does not exist yet)
     */
    public TableCreateDialog(Frame parent, boolean modal, ConnectionHandler conh) {
        super(parent, "Create Table", modal);
        standardizationChooser = new StandardizationChooser(this);
        nameField.setName("TableNameTextField");
        typeBox.setName("TableTypeComboBox");
        typeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int t = typeBox.getSelectedIndex();
                intsSpinner.setValue(FP_DEFAULT_LENGTH_IN_INTS[t]);
                onesSpinner.setValue(FP_DEFAULT_BITS_PER_PATTERN[t]);
                edgesSpinner.setValue(FP_DEFAULT_PATTERN_LENGTH[t]);
            }
        });
        typeBox.setSelectedIndex(0);

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 8, 4, 8);
        gc.anchor = GridBagConstraints.WEST;
        addRow(form, gc, "Table name:", nameField);
        addRow(form, gc, "Table type:", typeBox);
        addRow(form, gc, "Fingerprint length (ints):", intsSpinner);
        addRow(form, gc, "Bits set per pattern:", onesSpinner);
        addRow(form, gc, "Maximum pattern length:", edgesSpinner);
        addRow(form, gc, "Additional columns (SQL):", extraColumnsField);
        gc.gridx = 0;
        gc.gridwidth = 2;
        gc.gridy++;
        form.add(absoluteStereoBox, gc);
        gc.gridy++;
        form.add(duplicateFilteringBox, gc);
        gc.gridy++;
        form.add(tautomerBox, gc);
        gc.gridy++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        form.add(standardizationChooser.getPanel(), gc);

        JButton createButton = new JButton("Create");
        createButton.setName("CreateButton");
        createButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                data = collect();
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
        buttons.add(createButton);
        buttons.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(createButton);
        pack();
        setLocationRelativeTo(parent);
    }

    private static void addRow(JPanel panel, GridBagConstraints gc, String label,
            java.awt.Component field) {
        gc.gridx = 0;
        gc.gridwidth = 1;
        panel.add(new JLabel(label), gc);
        gc.gridx = 1;
        panel.add(field, gc);
        gc.gridy++;
    }

    private StructureTableOptions collect() {
        StructureTableOptions options = new StructureTableOptions();
        options.name = nameField.getText();
        options.tableType = typeBox.getSelectedIndex();
        options.fp_numberOfInts = ((Number) intsSpinner.getValue()).intValue();
        options.fp_numberOfOnes = ((Number) onesSpinner.getValue()).intValue();
        options.fp_numberOfEdges = ((Number) edgesSpinner.getValue()).intValue();
        options.absoluteStereo = absoluteStereoBox.isSelected();
        options.duplicateFiltering = duplicateFilteringBox.isSelected();
        options.tautomerDuplicateChecking = tautomerBox.isSelected();
        options.standardizerConfig = standardizationChooser.getConfig();
        String extra = extraColumnsField.getText().trim();
        options.extraColumnDefinitions = extra.length() == 0 ? null : extra;
        return options;
    }

    /**
     * Returns the options entered, or null if the dialog was canceled.
     */
    public StructureTableOptions getData() {
        return data;
    }
}
