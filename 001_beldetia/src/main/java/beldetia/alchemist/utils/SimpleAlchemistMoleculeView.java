package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.JComponent;

/**
 * A grid of molecules, each with an optional label above it.
 */
public class SimpleAlchemistMoleculeView extends JComponent {

    private static final long serialVersionUID = 1L;

    private static final int CELL_SIZE = 180;

    private int rows;
    private int cols;
    private final boolean showLabels;
    private final boolean showBorders;
    private Molecule[][] molecules;
    private String[][] labels;

    /**
     * @param rows number of rows
     * @param cols number of columns
     * @param showLabels whether the labels are drawn
     * @param showBorders whether the cells are framed
     */
    public SimpleAlchemistMoleculeView(int rows, int cols, boolean showLabels, boolean showBorders) {
        this.showLabels = showLabels;
        this.showBorders = showBorders;
        setBackground(Color.WHITE);
        setOpaque(true);
        setGrid(rows, cols);
    }

    private void setGrid(int rows, int cols) {
        this.rows = Math.max(1, rows);
        this.cols = Math.max(1, cols);
        molecules = new Molecule[this.rows][this.cols];
        labels = new String[this.rows][this.cols];
        setPreferredSize(new Dimension(this.cols * CELL_SIZE, this.rows * CELL_SIZE));
        revalidate();
        repaint();
    }

    public void setMolecule(int row, int col, Molecule molecule) {
        molecules[row][col] = molecule;
        repaint();
    }

    public void setMoleculeLabel(int row, int col, String label) {
        labels[row][col] = label;
        repaint();
    }

    /**
     * Shows a list of molecules in rows of the given number of columns, labelled with their
     * number.
     */
    public void setMolecules(List<Molecule> list, int columns) {
        setGrid((list.size() + columns - 1) / columns, columns);
        for (int i = 0; i < list.size(); i++) {
            molecules[i / columns][i % columns] = list.get(i);
            labels[i / columns][i % columns] = "No. " + (i + 1);
        }
    }

    /**
     * Empties every cell.
     */
    public void clear() {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                molecules[r][c] = null;
                labels[r][c] = null;
            }
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        if (isOpaque()) {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        int cw = getWidth() / cols;
        int ch = getHeight() / rows;
        FontMetrics fm = g2.getFontMetrics();
        int labelHeight = showLabels ? fm.getHeight() + 2 : 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int x = c * cw;
                int y = r * ch;
                if (showBorders) {
                    g2.setColor(Color.LIGHT_GRAY);
                    g2.drawRect(x + 1, y + 1, cw - 3, ch - 3);
                }
                if (showLabels && labels[r][c] != null) {
                    g2.setColor(Color.DARK_GRAY);
                    g2.drawString(labels[r][c], x + 5, y + fm.getAscent() + 3);
                }
                AlchemistMoleculePainter.drawMolecule(x + 4, y + 4 + labelHeight, molecules[r][c], g2, cw - 8,
                        ch - 8 - labelHeight);
            }
        }
    }
}
