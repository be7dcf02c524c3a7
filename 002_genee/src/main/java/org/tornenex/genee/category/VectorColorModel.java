package org.tornenex.genee.category;

import java.awt.Color;

import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.matrix.Vector;

/**
 * Colors the values of metadata vectors: a color per value for discrete vectors and a color
 * scheme for continuous ones.
 */
public interface VectorColorModel extends VectorVisualMapper<Color> {
    boolean containsDiscreteColor(Vector vector, Object value);

    HeatMapColorScheme getContinuousColorScheme(Vector vector);

    void setContinuousColorScheme(Vector vector, HeatMapColorScheme colorScheme);
}
