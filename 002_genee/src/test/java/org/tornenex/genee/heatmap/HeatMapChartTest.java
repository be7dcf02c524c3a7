package org.tornenex.genee.heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * The bar chart of a numeric row annotation drawn beside the heat map.
 */
public class HeatMapChartTest {

    @Test
    public void barsFollowASortOfTheRows() {
        HeatMapPanel heatMap = new HeatMapPanel(new DefaultProject(scoredDataset()));
        heatMap.setRowSize(10);
        HeatMapChart chart = heatMap.getRowChart();
        javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.add(heatMap);
        frame.pack();
        BufferedImage image = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
        paint(chart, image);
        assertTrue(isColoured(image, chart.getWidth() - 10, 5));
        // ascending: the first row now shows -2
        heatMap.getProject().setRowSortOrder(Arrays.asList(new SortKeys.VectorSortKey("score", SortOrder.ASCENDING, true)));
        paint(chart, image);
        assertTrue(!isColoured(image, chart.getWidth() - 10, 5));
        assertTrue(isColoured(image, 10, 5));
        frame.dispose();
    }

    @Test
    public void barsFollowARowSizeChangeAfterTheHeatMapIsShownAgain() throws Exception {
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                HeatMapPanel heatMap = new HeatMapPanel(new DefaultProject(scoredDataset()));
                heatMap.setRowSize(10);
                HeatMapChart chart = heatMap.getRowChart();
                javax.swing.JFrame frame = new javax.swing.JFrame();
                frame.add(heatMap);
                frame.pack();
                frame.remove(heatMap);
                frame.add(heatMap);
                BufferedImage image = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
                paint(chart, image);
                assertTrue(isColoured(image, chart.getWidth() - 10, 7));
                // rows of 5 pixels: y 7 is in the second row, whose -2 leaves the right side empty
                heatMap.setRowSize(5);
                paint(chart, image);
                assertTrue(!isColoured(image, chart.getWidth() - 10, 7));
                frame.dispose();
            }
        });
    }

    private static RowMajorArray2DDataset scoredDataset() {
        RowMajorArray2DDataset d = new RowMajorArray2DDataset("d", new float[][]{{1, 2}, {3, 4}, {5, 6}});
        Vector ids = MetadataUtil.addRowVector(d.getRowMetadata(), "id", String.class);
        Vector score = MetadataUtil.addRowVector(d.getRowMetadata(), "score", Float.class);
        float[] scores = {4, -2, 1};
        for (int i = 0; i < 3; i++) {
            ids.setValue(i, "r" + i);
            score.setValue(i, scores[i]);
        }
        // shown as bars
        score.setProperty(MetadataUtil.CHART_STYLE_KEY, MetadataUtil.STYLE_BARS);
        return d;
    }

    @Test
    public void barsOfARowAnnotationGrowFromZeroToTheValue() {
        RowMajorArray2DDataset d = scoredDataset();
        HeatMapPanel heatMap = new HeatMapPanel(new DefaultProject(d));
        heatMap.setRowSize(10);
        HeatMapChart chart = heatMap.getRowChart();
        Dimension size = chart.getDrawableSize();
        assertEquals(60, size.width);
        BufferedImage image = ImageUtil.createImage(chart, BufferedImage.TYPE_INT_RGB);
        // the value axis runs from -2 to 4 over the chart's width, zero at a third of it
        int right = size.width - 10;
        int left = 10;
        assertTrue(isColoured(image, right, 5));
        assertTrue(!isColoured(image, left, 5));
        assertTrue(isColoured(image, left, 15));
        assertTrue(!isColoured(image, right, 15));
        assertTrue(!isColoured(image, right, 25));
    }

    private static void paint(HeatMapChart chart, BufferedImage image) {
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        chart.paint(g);
    }

    private static boolean isColoured(BufferedImage image, int x, int y) {
        return (image.getRGB(x, y) & 0xffffff) != 0xffffff;
    }
}
