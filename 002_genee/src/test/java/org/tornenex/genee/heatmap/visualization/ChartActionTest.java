package org.tornenex.genee.heatmap.visualization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.junit.Test;
import org.tornenex.genee.category.DefaultVectorColorModel;
import org.tornenex.genee.chart.BoxPlotChartDataset;
import org.tornenex.genee.chart.GENEEChart;
import org.tornenex.genee.chart.XYChartDataset;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * The charts of the Visualization menu built from a small matrix and drawn.
 */
public class ChartActionTest {

    /**
     * 4 rows (r1..r4) by 2 columns (x, y) where y = 2x + 1.
     */
    private static RowMajorArray2DDataset createDataset() {
        RowMajorArray2DDataset d = new RowMajorArray2DDataset("d",
                new float[][]{{0, 1}, {1, 3}, {2, 5}, {3, 7}});
        Vector rows = MetadataUtil.addRowVector(d.getRowMetadata(), "id", String.class);
        for (int i = 0; i < 4; i++) {
            rows.setValue(i, "r" + (i + 1));
        }
        Vector columns = MetadataUtil.addColumnVector(d.getColumnMetadata(), "id", String.class);
        columns.setValue(0, "x");
        columns.setValue(1, "y");
        return d;
    }

    private static void draw(GENEEChart chart) {
        chart.setSize(new Dimension(300, 200));
        BufferedImage image = ImageUtil.createImage(chart, BufferedImage.TYPE_INT_RGB);
        assertEquals(300, image.getWidth());
    }

    @Test
    public void histogramCountsTheValuesInEachBin() {
        GENEEChart chart = ChartAction.createHistogram(createDataset(), 4, 0, 8);
        draw(chart);
        XYChartDataset bins = chart.getDatasets().get(0);
        // bins of 2 from 0: {0, 1, 1}, {2, 3, 3}, {5}, {7}
        assertEquals(3f, bins.getY(0, 0), 0);
        assertEquals(3f, bins.getY(0, 1), 0);
        assertEquals(1f, bins.getY(0, 3), 0);
    }

    @Test
    public void boxPlotHasABoxPerColumn() {
        GENEEChart chart = ChartAction.createBoxPlot(createDataset());
        draw(chart);
        BoxPlotChartDataset boxes = (BoxPlotChartDataset) chart.getDatasets().get(0);
        assertEquals(2, boxes.getItemCount(0));
        assertEquals(1.5f, boxes.getMedian(0, 0), 1e-6f);
        assertEquals(4f, boxes.getMedian(0, 1), 1e-6f);
    }

    @Test
    public void boxPlotDrawsAnOutlierBesideItsOwnBox() {
        // column y has the outlier 100
        GENEEChart chart = ChartAction.createBoxPlot(new RowMajorArray2DDataset("d",
                new float[][]{{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 7}, {7, 8}, {8, 100}}));
        chart.setSize(new Dimension(300, 200));
        BufferedImage image = ImageUtil.createImage(chart, BufferedImage.TYPE_INT_RGB);
        int y = Math.round(chart.getCoordinateMapper().yToPix(100));
        // box x spans -0.45 to 0.45, box y 0.55 to 1.45
        assertFalse(coloured(image, chart, -0.45f, 0.45f, y));
        assertTrue(coloured(image, chart, 0.55f, 1.45f, y));
    }

    private static boolean coloured(BufferedImage image, GENEEChart chart, float fromX, float toX, int y) {
        int to = Math.round(chart.getCoordinateMapper().xToPix(toX));
        for (int x = Math.round(chart.getCoordinateMapper().xToPix(fromX)); x <= to; x++) {
            if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void profilesDrawALinePerRow() {
        GENEEChart chart = ChartAction.createProfiles(createDataset(), new DefaultVectorColorModel());
        draw(chart);
        XYChartDataset lines = chart.getDatasets().get(0);
        assertEquals(4, lines.getSeriesCount());
        assertEquals("r3", lines.getSeriesName(2));
        assertEquals(5f, lines.getY(2, 1), 0);
    }

    @Test
    public void dotPlotFitsTheRegressionLine() {
        GENEEChart chart = ChartAction.createDotPlot(createDataset());
        draw(chart);
        assertEquals(4, chart.getDatasets().get(0).getItemCount(0));
        BufferedImage image = ImageUtil.createImage(chart, BufferedImage.TYPE_INT_RGB);
        // the dot of r4 at (3, 7)
        int[] item = chart.getItemAt((int) chart.getCoordinateMapper().xToPix(3), (int) chart.getCoordinateMapper().yToPix(7));
        assertEquals(3, item[2]);
        // the grey regression line y = 2x + 1 passes between the dots, through (1.5, 4)
        int x = Math.round(chart.getCoordinateMapper().xToPix(1.5f));
        int y = Math.round(chart.getCoordinateMapper().yToPix(4f));
        boolean grey = false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int rgb = image.getRGB(x + dx, y + dy) & 0xffffff;
                int r = rgb >> 16;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                grey |= r == g && g == b && r < 240;
            }
        }
        assertTrue(grey);
    }
}
