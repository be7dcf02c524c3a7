/*
 * Stand-in for JIDE's commercial com.jidesoft.combobox.ColorComboBox (not in jide-oss): a plain-Swing
 * combo box of colours, each shown as a swatch with its name, with the members the project calls.
 */
package com.jidesoft.combobox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

public class ColorComboBox extends JComboBox {

    private static final Color[] COLORS = {Color.BLACK, Color.DARK_GRAY, Color.GRAY, Color.LIGHT_GRAY, Color.WHITE,
            Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.PINK};

    public ColorComboBox() {
        super(COLORS);
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
                final Color color = (Color) value;
                label.setText(color == null ? "None" : String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()));
                label.setIcon(color == null ? null : new Icon() {
                    @Override
                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        g.setColor(color);
                        g.fillRect(x, y, 16, 12);
                        g.setColor(Color.GRAY);
                        g.drawRect(x, y, 15, 11);
                    }

                    @Override
                    public int getIconWidth() {
                        return 16;
                    }

                    @Override
                    public int getIconHeight() {
                        return 12;
                    }
                });
                return label;
            }
        });
    }

    public Color getSelectedColor() {
        return (Color) getSelectedItem();
    }

    /**
     * Selects the colour, adding it to the choices when it is not one of them.
     */
    public void setSelectedColor(Color color) {
        if (color != null && ((javax.swing.DefaultComboBoxModel) getModel()).getIndexOf(color) == -1) {
            addItem(color);
        }
        setSelectedItem(color);
    }
}
