package org.tornenex.genee.gui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * A label drawn partly transparent while faded, e.g. a legend entry that is not highlighted.
 */
public class JLabelFaded extends JLabel {

    private static final float FADED_ALPHA = 0.35f;

    private boolean faded;

    public JLabelFaded(boolean faded) {
        this.faded = faded;
    }

    public boolean isFaded() {
        return faded;
    }

    public void setFaded(boolean faded) {
        this.faded = faded;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (!faded) {
            super.paintComponent(g);
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, FADED_ALPHA));
        super.paintComponent(g2);
        g2.dispose();
    }
}
