package org.tornenex.genee.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A choice among the chart shapes, shown as the shapes; the items are the shape indices.
 */
public class ShapeComboBox extends JComboBox {

    private static final int SHAPE_COUNT = 5;

    private static final float SIZE = 12;

    public ShapeComboBox() {
        for (int i = 0; i < SHAPE_COUNT; i++) {
            addItem(i);
        }
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
                final Shape shape = value == null ? null : ShapeUtil.getShape((Integer) value, SIZE);
                label.setIcon(shape == null ? null : new Icon() {
                    @Override
                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g2.translate(x + 1, y + 1);
                        g2.setColor(Color.DARK_GRAY);
                        g2.fill(shape);
                        g2.dispose();
                    }

                    @Override
                    public int getIconWidth() {
                        return (int) SIZE + 2;
                    }

                    @Override
                    public int getIconHeight() {
                        return (int) SIZE + 2;
                    }
                });
                return label;
            }
        });
    }

    /**
     * The shape chosen, centred on the origin.
     */
    public Shape getSelectedShape() {
        Object item = getSelectedItem();
        return item == null ? null : ShapeUtil.getShape((Integer) item, SIZE);
    }
}
