package org.tornenex.genee.heatmap;

import java.awt.Color;

/**
 * Maps values to colours: colours at fractions of the range from min to max.
 */
public interface ColorSupplier {

    Color getColor(int row, int column, float value);

    Color[] getColors();

    float[] getFractions();

    float getMin();

    float getMax();

    void setMin(float min);

    void setMax(float max);

    /**
     * Sets the colours and the fractions (from 0 to 1, ascending) of the range at which they sit.
     */
    void setPaint(float[] fractions, Color[] colors);
}
