package org.tornenex.genee.movie;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.tornenex.genee.chart.DefaultXYChartDataset;
import org.tornenex.genee.chart.DefaultXYChartSeries;
import org.tornenex.genee.chart.DefaultXYInterpolatedChartDataset;
import org.tornenex.genee.chart.GENEEChart;
import org.tornenex.genee.chart.LineAndShapeRenderer;
import org.tornenex.genee.chart.XYChartDataset;
import org.tornenex.genee.chart.XYInterpolatedChartDataset;
import org.tornenex.genee.chart.XYInterpolatedChartDatasetSupplier;
import org.tornenex.genee.heatmap.XYChartDatasetCollection;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;

/**
 * Draws the frames of a movie as a profile chart: for a movie through the rows, the mean of the
 * frame's rows in each column; through the columns, the mean of the frame's columns in each row.
 * The axes span the whole dataset so that the frames can be compared.
 */
public class MoviePanel extends JPanel implements MovieDrawer {

    private final boolean byRow;

    private final float ymin;

    private final float ymax;

    private final String[] tickLabels;

    private GENEEChart chart;

    private boolean movieRunning;

    /**
     * @param byRow whether the frames are groups of rows (see {@link MovieGenerator#isByRow()})
     */
    public MoviePanel(boolean byRow, Dataset dataset) {
        super(new BorderLayout());
        setBackground(Color.WHITE);
        this.byRow = byRow;
        this.ymin = DatasetUtil.min(dataset);
        this.ymax = DatasetUtil.max(dataset);
        MetadataModel metadata = byRow ? dataset.getColumnMetadata() : dataset.getRowMetadata();
        int n = byRow ? dataset.getColumnCount() : dataset.getRowCount();
        tickLabels = new String[n];
        for (int i = 0; i < n; i++) {
            tickLabels[i] = ToStringUtil.toString(metadata, i);
        }
    }

    /**
     * A profile dataset that blends linearly into the next frame's.
     */
    private static class ProfileChartDataset extends DefaultXYChartDataset implements XYInterpolatedChartDatasetSupplier {
        @Override
        public XYInterpolatedChartDataset createXYInterpolatedChartDataset(XYChartDataset dest) {
            return new DefaultXYInterpolatedChartDataset();
        }
    }

    @Override
    public XYChartDatasetCollection createChartDatasets(Dataset dataset) {
        int n = byRow ? dataset.getColumnCount() : dataset.getRowCount();
        int m = byRow ? dataset.getRowCount() : dataset.getColumnCount();
        DefaultXYChartSeries series = new DefaultXYChartSeries("Mean", n);
        for (int i = 0; i < n; i++) {
            float sum = 0;
            int count = 0;
            for (int k = 0; k < m; k++) {
                float value = byRow ? dataset.getValue(k, i) : dataset.getValue(i, k);
                if (!Float.isNaN(value)) {
                    sum += value;
                    count++;
                }
            }
            series.add(i, count == 0 ? Float.NaN : sum / count);
        }
        ProfileChartDataset chartDataset = new ProfileChartDataset();
        chartDataset.addSeries(series);
        XYChartDatasetCollection collection = new XYChartDatasetCollection();
        collection.add(chartDataset);
        collection.setText(dataset.getName());
        return collection;
    }

    /**
     * While the movie is not running (a frame chosen by hand) a blending dataset shows its
     * destination, the chosen frame.
     */
    @Override
    public void setFrameData(XYChartDatasetCollection chartDatasets) {
        if (!movieRunning) {
            for (int i = 0; i < chartDatasets.size(); i++) {
                if (chartDatasets.getChartDataset(i) instanceof XYInterpolatedChartDataset) {
                    ((XYInterpolatedChartDataset) chartDatasets.getChartDataset(i)).setFraction(1);
                }
            }
        }
        removeAll();
        chart = createChart(chartDatasets);
        add(chart, BorderLayout.CENTER);
        revalidate();
    }

    private GENEEChart createChart(XYChartDatasetCollection chartDatasets) {
        GENEEChart chart = new GENEEChart();
        for (int i = 0; i < chartDatasets.size(); i++) {
            LineAndShapeRenderer renderer = new LineAndShapeRenderer();
            renderer.setProperty(LineAndShapeRenderer.LINES, true);
            renderer.setProperty(LineAndShapeRenderer.POINTS, true);
            chart.addDataset(chartDatasets.getChartDataset(i), renderer);
        }
        chart.setTitle(chartDatasets.getText());
        chart.setXRange(0, Math.max(1, tickLabels.length - 1));
        chart.setYRange(ymin, ymax);
        chart.setYAxisLabel("Mean");
        chart.setXTickLabels(tickLabels);
        return chart;
    }

    @Override
    public void paintFrame() {
        if (chart != null) {
            chart.repaint();
        }
    }

    /**
     * Draws the frame of the dataset at the chart's preferred size and writes it in the format
     * (an image format that ImageIO writes, such as "png").
     */
    @Override
    public void saveFrameImage(Dataset dataset, String text, File file, String format) throws IOException {
        XYChartDatasetCollection chartDatasets = createChartDatasets(dataset);
        chartDatasets.setText(text);
        GENEEChart frameChart = createChart(chartDatasets);
        Rectangle bounds = new Rectangle(frameChart.getPreferredSize());
        BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fill(bounds);
        frameChart.draw(g, bounds);
        g.dispose();
        if (!ImageIO.write(image, format, file)) {
            throw new IOException("Unable to write " + format + " images.");
        }
    }

    /**
     * Tells listeners of the "movieRunning" property when the movie starts or stops.
     */
    @Override
    public void setMovieRunning(boolean movieRunning) {
        boolean old = this.movieRunning;
        this.movieRunning = movieRunning;
        firePropertyChange("movieRunning", old, movieRunning);
    }

    public boolean isMovieRunning() {
        return movieRunning;
    }
}
