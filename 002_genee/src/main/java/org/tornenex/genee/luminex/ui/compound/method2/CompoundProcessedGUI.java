/*
 * Three heat map panels that differ only in their preset color schemes. The z-score panels spread
 * blue, white and red over the fixed range -3 to 3, and the p-value panel spreads blue, white and
 * white over 0 to 1. Each constructor first builds the panel from the project. It then changes the
 * scheme and repaints the legend last, so the legend shows the new colors and bounds.
 */
package org.tornenex.genee.luminex.ui.compound.method2;

import java.awt.Color;

import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

public class CompoundProcessedGUI {

    private CompoundProcessedGUI() { }


    public static class AverageZScore extends HeatMapPanel {
        public AverageZScore(Project project) {
            super(project);
            getColorScheme().setRelative(false);
            getColorScheme().setColors(new Color[]{Color.BLUE, Color.WHITE, Color.RED});
            // Fixed bounds are used, so a z-score of 3 or more gets the top color whatever the
            // data's own maximum is.
            getColorScheme().setGlobalMax(3f);
            getColorScheme().setGlobalMin(-3f);
            getColorScheme().getLegend().repaint();
        }
    }


    public static class PValueHeatMap extends HeatMapPanel {
        public PValueHeatMap(Project p) {
            super(p);
            HeatMapColorScheme gradientColorScheme = getColorScheme();
            // The second and third stops are both white, so only the low end of the 0 to 1 range
            // is drawn toward blue.
            gradientColorScheme.setColors(new Color[]{Color.BLUE, Color.WHITE, Color.WHITE});
            getColorScheme().setGlobalMax(1.0f);
            getColorScheme().setGlobalMin(0.0f);
            gradientColorScheme.getLegend().repaint();
        }
    }


    public static class ZScoreHeatMap extends HeatMapPanel {
        public ZScoreHeatMap(Project p, RowMajorArray2DDataset untreatedMediansPerPlateAndCellLine) {
            super(p);
            setName("Z Score");
            HeatMapColorScheme gradientColorScheme = getColorScheme();
            gradientColorScheme.setColors(new Color[]{Color.BLUE, Color.WHITE, Color.RED});
            gradientColorScheme.setGlobalMax(3f);
            gradientColorScheme.setGlobalMin(-3f);
            gradientColorScheme.getLegend().repaint();
        }

    }

}
