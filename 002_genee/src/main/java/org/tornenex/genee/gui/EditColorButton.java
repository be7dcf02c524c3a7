package org.tornenex.genee.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button showing a colour; a click lets the user choose another one, and the button's action
 * listeners are told after a colour was chosen.
 */
public class EditColorButton extends JButton {

    private Color color;

    private final java.util.List<ActionListener> listeners = new java.util.ArrayList<ActionListener>();

    public EditColorButton(Color color) {
        this.color = color;
        setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(EditColorButton.this.color != null ? EditColorButton.this.color : Color.WHITE);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
                g.setColor(Color.GRAY);
                g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
            }

            @Override
            public int getIconWidth() {
                return 24;
            }

            @Override
            public int getIconHeight() {
                return 12;
            }
        });
        super.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Color c = UIUtil.showColorDialog(EditColorButton.this, "Color", EditColorButton.this.color);
                if (c != null) {
                    setColor(c);
                    for (ActionListener l : new java.util.ArrayList<ActionListener>(listeners)) {
                        l.actionPerformed(e);
                    }
                }
            }
        });
    }

    /**
     * The listener is told after the user chose a colour.
     */
    @Override
    public void addActionListener(ActionListener l) {
        if (listeners != null) {
            listeners.add(l);
        } else {
            super.addActionListener(l);
        }
    }

    @Override
    public void removeActionListener(ActionListener l) {
        listeners.remove(l);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
        repaint();
    }
}
