package org.tornenex.genee.heatmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.tornenex.genee.io.util.Formatter;

/**
 * The matrix of a heat map: each element painted by the heat map's renderer at the positions of
 * its row and column sizes. Dragging selects the rows and columns covered.
 */
public class HeatMapElementPanel extends JComponent {

    private final HeatMapPanel heatMapPanel;

    private int pressedRow = -1;

    private int pressedColumn = -1;

    public HeatMapElementPanel(final HeatMapPanel heatMapPanel) {
        this.heatMapPanel = heatMapPanel;
        setBackground(Color.WHITE);
        setOpaque(true);
        setToolTipText("");
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                if (e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                pressedRow = getRow(e);
                pressedColumn = getColumn(e);
                select(pressedRow, pressedColumn, pressedRow, pressedColumn, e.isShiftDown() || e.isControlDown());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (pressedRow != -1 && pressedColumn != -1) {
                    select(pressedRow, pressedColumn, getRow(e), getColumn(e), e.isShiftDown() || e.isControlDown());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                pressedRow = -1;
                pressedColumn = -1;
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private int getRow(MouseEvent e) {
        return heatMapPanel.getRowSizesAndPositions().getIndex(e.getY(), true);
    }

    private int getColumn(MouseEvent e) {
        return heatMapPanel.getColumnSizesAndPositions().getIndex(e.getX(), true);
    }

    /**
     * Selects the view rows and columns between the two elements.
     */
    private void select(int row1, int column1, int row2, int column2, boolean add) {
        Project project = heatMapPanel.getProject();
        if (row1 == -1 || column1 == -1 || row2 == -1 || column2 == -1) {
            if (!add) {
                project.getRowSelectionModel().getViewSelectionModel().clearSelection();
                project.getColumnSelectionModel().getViewSelectionModel().clearSelection();
            }
            return;
        }
        if (add) {
            project.getRowSelectionModel().getViewSelectionModel().addSelectionInterval(row1, row2);
            project.getColumnSelectionModel().getViewSelectionModel().addSelectionInterval(column1, column2);
        } else {
            project.getRowSelectionModel().getViewSelectionModel().setSelectionInterval(row1, row2);
            project.getColumnSelectionModel().getViewSelectionModel().setSelectionInterval(column1, column2);
        }
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        int row = getRow(e);
        int column = getColumn(e);
        if (row == -1 || column == -1) {
            return null;
        }
        List<Map.Entry> entries = heatMapPanel.getToolTipProvider().getToolTipText(
                heatMapPanel.getProject().getSortedFilteredDataset(), row, column, e);
        StringBuilder sb = new StringBuilder("<html>");
        for (Map.Entry entry : entries) {
            sb.append(entry.getKey()).append(": ").append(Formatter.toString(entry.getValue())).append("<br>");
        }
        return sb.toString();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(HeatMapPanel.getSize(heatMapPanel.getColumnSizesAndPositions()),
                HeatMapPanel.getSize(heatMapPanel.getRowSizesAndPositions()));
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, getWidth(), getHeight());
        }
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        heatMapPanel.drawElements((Graphics2D) g, clip);
    }

    // The index of the first item at or after the start of the clip.

    public static int getLeft(Rectangle clip, SizesAndPositions sizesAndPositions) {
        return Math.max(0, sizesAndPositions.getIndex(clip.x, false));
    }

    public static int getRight(int count, Rectangle clip, SizesAndPositions sizesAndPositions) {
        int index = sizesAndPositions.getIndex(clip.x + clip.width, false) + 1;
        return Math.max(0, Math.min(count, index));
    }

    public static int getTop(int count, Rectangle clip, SizesAndPositions sizesAndPositions) {
        return Math.min(count, Math.max(0, sizesAndPositions.getIndex(clip.y, false)));
    }

    public static int getBottom(int count, Rectangle clip, SizesAndPositions sizesAndPositions) {
        int index = sizesAndPositions.getIndex(clip.y + clip.height, false) + 1;
        return Math.max(0, Math.min(count, index));
    }
}
