package beldetia.jchem.db.create;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Cell editor of integer columns: accepts whole numbers between a minimum
 * and a maximum, and keeps the editor open (with a message) otherwise.
 */
public class IntegerEditor extends DefaultCellEditor {

    private final int min;
    private final int max;
    private final JTable table;
    private final TableDescriptor descriptor;

    public IntegerEditor(int min, int max, JTable table, TableDescriptor descriptor) {
        super(new JTextField());
        this.min = min;
        this.max = max;
        this.table = table;
        this.descriptor = descriptor;
        ((JTextField) getComponent()).setHorizontalAlignment(JTextField.RIGHT);
    }

    @Override
    public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected,
            int row, int column) {
        JTextField field = (JTextField) super.getTableCellEditorComponent(t, value, isSelected,
                row, column);
        field.setText(value == null ? "" : value.toString());
        return field;
    }

    @Override
    public Object getCellEditorValue() {
        return Integer.valueOf(((JTextField) getComponent()).getText().trim());
    }

    @Override
    public boolean stopCellEditing() {
        String text = ((JTextField) getComponent()).getText().trim();
        try {
            int v = Integer.parseInt(text);
            if (v < min || v > max) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(table, "Enter a whole number between " + min
                    + " and " + max + " for table " + descriptor.getName() + ".",
                    "Invalid value", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return super.stopCellEditing();
    }
}
