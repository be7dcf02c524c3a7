/*
 * Legend that shows the colors a chart uses for each value of a highlighted vector. Values can be
 * recolored through a color dialog. When the vector's metadata flags it as a continuous key, the
 * item list is replaced by a heat-map color-scheme legend taken from the color model. Otherwise
 * the base legend is built, using an icon of each value's mapped color.
 */
package org.tornenex.genee.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Icon;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.gui.AbstractLegend;
import org.tornenex.genee.gui.ColorByIcon;
import org.tornenex.genee.gui.Highlighter;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.heatmap.HeatMapColorSchemeLegend;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.MetadataUtil;

public class ColorByChartLegend extends AbstractLegend {

    public ColorByChartLegend(Highlighter chartHighlighter) {
        super(chartHighlighter);
    }

    public void createLegend() {

        // The continuous branch runs only for a non-null vector whose "Continuous Key" metadata is
        // true. Every other case falls back to the base legend.
        if (vector != null
                && MetadataUtil.getBoolean(vector, "Continuous Key")) {
            removeAll();

            setLayout(new BorderLayout());

            // visualMapper must be a VectorColorModel here, or the cast fails.
            HeatMapColorScheme colorScheme = ((VectorColorModel) visualMapper)
                    .getContinuousColorScheme(vector);

            HeatMapColorSchemeLegend legend = (HeatMapColorSchemeLegend) colorScheme
                    .getLegend();

            legend.setPreferredSize(new Dimension(200, 100));
            // A zero minimum size lets the layout shrink the legend below 200×100.
            legend.setMinimumSize(new Dimension());
            legend.setScalingStringVisible(false);

            add(legend);
        } else {
            super.createLegend();
        }
    }

    @Override
    protected Icon createIcon(Object value) {
        Color c = (Color) visualMapper.getMappedValue(vector, value);
        return new ColorByIcon(c);
    }

    protected void showEditDialog(Object value) {
        Color color = UIUtil.showColorDialog(ColorByChartLegend.this
                        .getComponentPopupMenu(), Formatter.toString(value)
                        + " Color",
                (Color) visualMapper.getMappedValue(vector, value));
        // When the dialog returns null the mapping is left unchanged; otherwise the chosen color
        // is stored for that value.
        if (color != null) {
            visualMapper.setMappedValue(vector, value, color);
        }
    }
}
