package beldetia.jchem.gui;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Asks for the number of rows and columns of the hit table. Values that
 * are not positive numbers are refused; closing the dialog keeps the old
 * layout.
 */
public class LayoutDialog13 extends JDialog {

    private int rows;
    private int columns;
    private final JTextField rowsField;
    private final JTextField columnsField;

    public LayoutDialog13(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        setTitle("Layout");
        rowsField = new JTextField(String.valueOf(rows), 4);
        columnsField = new JTextField(String.valueOf(columns), 4);
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 4, 4, 4);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        cp.add(new JLabel("Rows"), gc);
        gc.gridx = 1;
        cp.add(rowsField, gc);
        gc.gridx = 0;
        gc.gridy = 1;
        cp.add(new JLabel("Columns"), gc);
        gc.gridx = 1;
        cp.add(columnsField, gc);
        gc.gridy = 2;
        gc.anchor = GridBagConstraints.EAST;
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okPressed();
            }
        });
        cp.add(ok, gc);
        pack();
        setResizable(false);
    }

    private void okPressed() {
        try {
            int r = Integer.parseInt(rowsField.getText().trim());
            int c = Integer.parseInt(columnsField.getText().trim());
            if (r < 1 || c < 1) {
                throw new NumberFormatException();
            }
            rows = r;
            columns = c;
            setVisible(false);
        } catch (NumberFormatException e) {
            MessageDialog.showMessage(this, "Rows and columns must be positive numbers.");
        }
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }
}
