package org.tornenex.genee.heatmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import org.tornenex.genee.io.util.Formatter;

/**
 * Shows the colours of a heat map colour scheme over its range, with the minimum, middle and
 * maximum values under the bar and, unless switched off, how the values are scaled.
 */
public class HeatMapColorSchemeLegend extends JComponent {

    private static final int BAR_HEIGHT = 12;

    private final HeatMapColorScheme colorScheme;

    private boolean scalingStringVisible = true;

    public HeatMapColorSchemeLegend(HeatMapColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        setFont(getFont() != null ? getFont() : new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 10));
        setBackground(Color.WHITE);
    }

    public void setScalingStringVisible(boolean scalingStringVisible) {
        this.scalingStringVisible = scalingStringVisible;
        revalidate();
        repaint();
    }

    private String getScalingString() {
        if (!colorScheme.isRelative()) {
            return "Global colors";
        }
        switch (colorScheme.getRowScalingMode()) {
            case HeatMapColorScheme.ROW_MIN_MAX:
                return "Row minimum and maximum";
            case HeatMapColorScheme.ROW_Z_SCORE:
                return "Row z-score";
            case HeatMapColorScheme.ROW_Z_MAD:
                return "Row median absolute deviation";
            default:
                return "Row relative";
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        FontMetrics fm = getFontMetrics(getFont());
        int lines = scalingStringVisible ? 2 : 1;
        return new Dimension(200, BAR_HEIGHT + 4 + lines * fm.getHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setFont(getFont());
        FontMetrics fm = g2.getFontMetrics();
        int width = getWidth() - 2;
        float min = colorScheme.getMin();
        float max = colorScheme.getMax();
        // relative colours depend on each row's statistics, so the bar shows the scheme's
        // gradient over the range
        ColorSupplier gradient = colorScheme.isDiscrete() ? new DiscreteColorSupplier() : new MultiGradientColorSupplier();
        gradient.setPaint(colorScheme.getFractions(), colorScheme.getColors());
        gradient.setMin(min);
        gradient.setMax(max);
        for (int x = 0; x < width; x++) {
            float value = min + (max - min) * x / Math.max(1, width - 1);
            Color c = colorScheme.isRelative() ? gradient.getColor(-1, -1, value) : colorScheme.getColor(-1, -1, value);
            g2.setColor(c == null ? Color.WHITE : c);
            g2.drawLine(x + 1, 0, x + 1, BAR_HEIGHT);
        }
        g2.setColor(Color.GRAY);
        g2.drawRect(0, 0, width + 1, BAR_HEIGHT);
        g2.setColor(Color.BLACK);
        int y = BAR_HEIGHT + 2 + fm.getAscent();
        String minText = Formatter.format(min);
        String maxText = Formatter.format(max);
        String midText = Formatter.format((min + max) / 2);
        g2.drawString(minText, 0, y);
        g2.drawString(midText, (width - fm.stringWidth(midText)) / 2, y);
        g2.drawString(maxText, width - fm.stringWidth(maxText), y);
        if (scalingStringVisible) {
            g2.drawString(getScalingString(), 0, y + fm.getHeight());
        }
        g2.dispose();
    }
}
