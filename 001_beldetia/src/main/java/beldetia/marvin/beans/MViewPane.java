package beldetia.marvin.beans;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The viewer bean: a grid of cells, each showing a molecule and its labels. The grid is set with
 * {@link #setParams(String)}: "rows=", "cols=" and a "layout0=" line whose "L:" entries give the
 * number of labels per cell. A click selects a cell.
 */
public class MViewPane extends JComponent {

    private static final long serialVersionUID = 1L;

    private int rows = 1;
    private int cols = 1;
    private int labelsPerCell = 0;
    private Molecule[] molecules = new Molecule[1];
    private String[] labels = new String[0];
    private int selectedIndex = -1;
    private final MolPainterCommon common = new MolPainterCommon();

    public MViewPane() {
        setBackground(Color.WHITE);
        setOpaque(true);
        setPreferredSize(new Dimension(200, 200));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int cw = Math.max(1, getWidth() / cols);
                int ch = Math.max(1, getHeight() / rows);
                int index = Math.min(e.getY() / ch, rows - 1) * cols + Math.min(e.getX() / cw, cols - 1);
                setSelectedIndex(index);
            }
        });
    }

    /**
     * Sets the grid from a parameter text of "key=value" lines.
     */
    public void setParams(String params) {
        for (String line : params.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if ("rows".equals(key)) {
                rows = Math.max(1, Integer.parseInt(value));
            } else if ("cols".equals(key)) {
                cols = Math.max(1, Integer.parseInt(value));
            } else if ("layout0".equals(key)) {
                labelsPerCell = 0;
                for (String part : value.split(":")) {
                    if ("L".equals(part)) {
                        labelsPerCell++;
                    }
                }
            }
        }
        molecules = new Molecule[getCellCount()];
        labels = new String[getCellCount() * labelsPerCell];
        selectedIndex = -1;
        repaint();
    }

    /**
     * @return the number of cells
     */
    public int getCellCount() {
        return rows * cols;
    }

    /**
     * Sets the molecule of a cell.
     */
    public void setM(int index, Molecule molecule) {
        if (index >= 0 && index < molecules.length) {
            molecules[index] = molecule;
            repaint();
        }
    }

    /**
     * Sets the molecule of a cell from its text in any known format; an empty or unreadable text
     * empties the cell.
     */
    public void setM(int index, String text) {
        Molecule molecule = null;
        if (text != null && !text.trim().isEmpty()) {
            try {
                molecule = MolImporter.importMol(text);
            } catch (MolFormatException e) {
                molecule = null;
            }
        }
        setM(index, molecule);
    }

    /**
     * Sets a label; the labels of cell i have the indexes i * labels per cell onwards.
     */
    public void setL(int index, String text) {
        if (index >= 0 && index < labels.length) {
            labels[index] = text;
            repaint();
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        firePropertyChange("selectedIndex", old, index);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
        int cw = getWidth() / cols;
        int ch = getHeight() / rows;
        FontMetrics fm = g2.getFontMetrics();
        for (int i = 0; i < getCellCount(); i++) {
            int x = (i % cols) * cw;
            int y = (i / cols) * ch;
            int labelHeight = labelsPerCell > 0 ? fm.getHeight() : 0;
            if (i == selectedIndex) {
                g2.setColor(new Color(220, 230, 255));
                g2.fillRect(x, y, cw, ch);
            }
            MolPainterCommon.paint(g2, molecules[i], x + 2, y + 2 + labelHeight, cw - 4, ch - 4 - labelHeight,
                    common.getDispopts(), common.getDispoptsExt());
            g2.setColor(Color.BLACK);
            for (int k = 0; k < labelsPerCell; k++) {
                String label = labels[i * labelsPerCell + k];
                if (label != null) {
                    int lx = k == 0 ? x + 3 : x + cw - fm.stringWidth(label) - 3;
                    g2.drawString(label, lx, y + fm.getAscent() + 1);
                }
            }
            if (cols * rows > 1) {
                g2.setColor(Color.LIGHT_GRAY);
                g2.drawRect(x, y, cw - 1, ch - 1);
            }
        }
    }
}
