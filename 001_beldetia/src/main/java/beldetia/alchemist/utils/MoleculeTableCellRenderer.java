package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the molecule of a table cell.
 */
public class MoleculeTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    private Molecule molecule = null;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        molecule = value instanceof Molecule ? (Molecule) value : null;
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (molecule != null && !molecule.isEmpty()) {
            Graphics2D g2 = (Graphics2D) g.create();
            AlchemistMoleculePainter.drawMolecule(2, 2, molecule, g2, getWidth() - 4, getHeight() - 4);
            g2.dispose();
        }
    }
}
