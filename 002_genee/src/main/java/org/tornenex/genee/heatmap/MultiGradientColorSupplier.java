package org.tornenex.genee.heatmap;

import java.awt.Color;

/**
 * Colours a value by blending the two colours whose fractions of the range enclose it; values
 * outside the range take the end colours. By default blue, white and red.
 */
public class MultiGradientColorSupplier implements ColorSupplier {

    protected Color[] colors = {Color.BLUE, Color.WHITE, Color.RED};

    protected float[] fractions = {0f, 0.5f, 1f};

    protected float min;

    protected float max;

    /**
     * The position of a value in the range, from 0 to 1.
     */
    protected float getFraction(float value) {
        float range = max - min;
        if (range == 0 || Float.isNaN(range)) {
            return 0.5f;
        }
        float f = (value - min) / range;
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    @Override
    public Color getColor(int row, int column, float value) {
        float f = getFraction(value);
        if (f <= fractions[0]) {
            return colors[0];
        }
        for (int i = 1; i < fractions.length; i++) {
            if (f <= fractions[i]) {
                float span = fractions[i] - fractions[i - 1];
                float t = span == 0 ? 1 : (f - fractions[i - 1]) / span;
                return blend(colors[i - 1], colors[i], t);
            }
        }
        return colors[colors.length - 1];
    }

    private static Color blend(Color a, Color b, float t) {
        return new Color(Math.round(a.getRed() + t * (b.getRed() - a.getRed())),
                Math.round(a.getGreen() + t * (b.getGreen() - a.getGreen())),
                Math.round(a.getBlue() + t * (b.getBlue() - a.getBlue())));
    }

    @Override
    public Color[] getColors() {
        return colors.clone();
    }

    @Override
    public float[] getFractions() {
        return fractions.clone();
    }

    @Override
    public float getMin() {
        return min;
    }

    @Override
    public float getMax() {
        return max;
    }

    @Override
    public void setMin(float min) {
        this.min = min;
    }

    @Override
    public void setMax(float max) {
        this.max = max;
    }

    @Override
    public void setPaint(float[] fractions, Color[] colors) {
        if (fractions.length != colors.length) {
            throw new IllegalArgumentException("One fraction per colour is needed.");
        }
        if (colors.length == 0) {
            // the gradient editor passes no stops while it rebuilds them; the last ones stay
            return;
        }
        this.fractions = fractions.clone();
        this.colors = colors.clone();
    }
}
