package org.tornenex.genee.heatmap;

import java.awt.Color;

/**
 * Colours a value with one colour per interval of the range: colour i covers the fractions above
 * fraction i - 1 up to and including fraction i; the lowest interval also takes everything below.
 */
public class DiscreteColorSupplier extends MultiGradientColorSupplier {

    @Override
    public Color getColor(int row, int column, float value) {
        float f = getFraction(value);
        for (int i = 0; i < fractions.length; i++) {
            if (f <= fractions[i]) {
                return colors[i];
            }
        }
        return colors[colors.length - 1];
    }

    /**
     * Evenly spaced fractions from 0 to 1, one per colour.
     */
    public static float[] createFractions(Color[] colors) {
        float[] fractions = new float[colors.length];
        for (int i = 0; i < colors.length; i++) {
            fractions[i] = colors.length == 1 ? 1f : (float) i / (colors.length - 1);
        }
        return fractions;
    }

    /**
     * Ten colours running from dark blue through cyan, yellow and red to dark red.
     */
    public static Color[] createJetColors() {
        int n = 10;
        Color[] colors = new Color[n];
        for (int i = 0; i < n; i++) {
            float x = (float) i / (n - 1);
            colors[i] = new Color(jet(x - 0.25f), jet(x), jet(x + 0.25f));
        }
        return colors;
    }

    private static float jet(float x) {
        float v = 1.5f - Math.abs(4 * x - 2);
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }
}
