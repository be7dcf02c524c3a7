/*
 * Draws one gel as a column of items. Each item gets a short line whose left end sits at a height
 * set by its distance from the reference, or by its actual rank, with a text label at the right
 * end. draw rebuilds the coordinate mapper on every paint and records each label's y pixel in a
 * sorted array that indexAt searches, so hit testing reflects the last paint. The static helpers
 * build distance matrices and show sample gels through GelController.
 */
package org.tornenex.genee.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.tornenex.genee.heatmap.WorldCoordinateMapper;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.math.stat.function.bivariate.BivariateFloatListFunction;
import org.tornenex.genee.math.stat.function.bivariate.OneMinusPearsonCorrelation;
import org.tornenex.genee.math.stat.function.bivariate.SpearmanDistance;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.stats.Sorting.FloatIntPair;

public class GelView extends JComponent {
    private GelModel model;
    /**
     * Left margin of every line and the line's length in pixels; with the 250-pixel label
     * allowance they give a preferred width of 2 + 40 + 250 = 292.
     */
    private int xpix0 = 2;
    private int lineLength = 40;
    private WorldCoordinateMapper coordinateMapper;
    private float maxFontSize = 24.0f;
    private float minFontSize = 10f;
    private boolean scaleFont;
    /**
     * Label y pixel paired with its model index, sorted at the end of each draw for binarySearch.
     */
    private FloatIntPair[] coordinateIndexPairs;
    /**
     * -1 means no item is highlighted.
     */
    private int selectedIndex = -1;
    private boolean useDistance;

    public GelView() {
        setBackground(Color.WHITE);
    }

    public GelModel getModel() {
        return model;
    }

    public Dimension getPreferredSize() {
        return new Dimension(xpix0 + lineLength + 250, 100);
    }

    /**
     * Returns the model index of the label within 2 pixels of the pointer's y, or -1.
     */
    public int indexAt(MouseEvent e) {
        int index = binarySearch(coordinateIndexPairs, new FloatIntPair(e.getY(), -1));
        return index >= 0 ? index : -1;
    }

    /**
     * True once draw has run, because the mapper is only created there.
     */
    public boolean isInitted() {
        return coordinateMapper != null;
    }

    public boolean isUseDistance() {
        return useDistance;
    }

    public void setModel(GelModel model) {
        this.model = model;
        repaint();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setUseDistance(boolean useDistance) {
        this.useDistance = useDistance;
    }

    /**
     * Fills point with the left or right end of item index's line, using the mapper from the last
     * draw. For the right end, linearScale is given the range from rank 1 to size and the angles
     * 405 down to 315 degrees, which is 45 degrees above to 45 degrees below horizontal. With
     * lineLength 40, that lifts or drops the end by up to 40 * sin 45 ≈ 28 pixels.
     */
    public void toPix(int index, boolean start, Point2D.Float point) {
        float dist = useDistance ? model.getDistance(index) : model.getActualRank(index);

        if (start) {
            point.y = _yToPix0(dist);
            point.x = xpix0;
        }
        else {
            float rank = model.getRankForTheta(index);
            float theta = WorldCoordinateMapper.linearScale(rank, 1.0f, model.size(), 45f + 360f, 45f + 270f);
            double radians = Math.toRadians(theta);

            point.y = viewModeTheta ? _yToPix1(dist, radians) : _yToPix0(dist);
            point.x = viewModeTheta ? (float) xpix0 + (float) (Math.cos(radians) * lineLength) : xpix0 + lineLength;
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        draw((Graphics2D) g);
    }

    private boolean viewModeTheta = true;

    private float _yToPix0(float dist) {
        return coordinateMapper.yToPix(dist);
    }

    private float _yToPix1(float dist, double radians) {
        // Screen y grows downward, so subtracting the sine lifts the end for angles above
        // horizontal.
        return _yToPix0(dist) - (float) (Math.sin(radians) * (double) lineLength);
    }

    private void draw(final Graphics2D g2) {
        if (model == null) {
            return;
        }

        g2.setRenderingHints(UIUtil.RENDERING_HINTS);

        int height = getHeight();
        coordinateMapper = new WorldCoordinateMapper();
        // The gutter is 24 + sin 45 * 40 ≈ 52.3 pixels at top and bottom, leaving room for the
        // largest font and for a line end that rises or falls by up to 28 pixels.
        coordinateMapper.setTopGutter((float) (maxFontSize + Math.sin(Math.toRadians(45.0)) * lineLength));
        coordinateMapper.setBottomGutter(coordinateMapper.getTopGutter());

        if (useDistance) {
            // Min and max are passed in reversed order, so the smallest distance lands at the
            // mapper's yMax end.
            coordinateMapper.setYMax(model.getMinDistance());
            coordinateMapper.setYMin(model.getMaxDistance());
        }
        else {
            // use rank
            float yPixPerUnit = height - coordinateMapper.getBottomGutter() - coordinateMapper.getTopGutter();
            coordinateMapper.setYMax(0);
            coordinateMapper.setYMin(yPixPerUnit / 4f);
        }

        coordinateMapper.setYPixelScale(height);

        Line2D.Float line = new Line2D.Float();
        Dataset distanceMatrix = model.getDistanceMatrix();
        MetadataModel text = MetadataUtil.getTextColumns(distanceMatrix.getColumnMetadata());
        Font font = new Font(UIUtil.getFontName(), Font.PLAIN, 6);
        g2.setFont(font);

        // Rebuilt on every paint so its length follows model.size().
        coordinateIndexPairs = new FloatIntPair[model.size()];
        Stroke stroke = g2.getStroke();
        int length = model.size();

        for (int j = 0; j < length; j++) {
            // The hovered item gets a 16-point font and a 2-pixel stroke; the others get the
            // 6-point base font and the original stroke.
            if (selectedIndex == j) {
                g2.setFont(font.deriveFont(16f));
                g2.setStroke(new BasicStroke(2f));

            }
            else {
                g2.setFont(font);
                g2.setStroke(stroke);
            }

            float dist = useDistance ? model.getDistance(j) : model.getActualRank(j);
            float rankForTheta = model.getRankForTheta(j);
            // Angle for the theta rank, computed the same way as in toPix.
            double radians = Math.toRadians(WorldCoordinateMapper.linearScale(rankForTheta, 1.0f, length, 45f + 360f, 45f + 270f));
            float ypix0 = _yToPix0(dist);

            float actualRank = model.getActualRank(j);
            viewModeTheta = false;

            float xpix1;
            float ypix1;
            if (viewModeTheta) {
                xpix1 = (float) xpix0 + (float) (Math.cos(radians) * lineLength);
                ypix1 = _yToPix1(dist, radians);

                {
                    double radians2 = Math.toRadians(WorldCoordinateMapper.linearScale(actualRank, 1.0f, length, 45f + 360f, 45f + 270f));
                    float xpix2 = xpix1;
                    float ypix2 = _yToPix1(dist, radians2);

                    line.setLine(xpix0, ypix0, xpix1, ypix1);
                    g2.draw(line);

                    line.setLine(xpix0, ypix0, xpix2, ypix2);
                    g2.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{2f}, 0f));
                    g2.draw(line);
                    g2.setStroke(stroke);
                }
            }
            else {
                // horizontal line
                xpix1 = xpix0 + lineLength;
                ypix1 = ypix0;
                line.setLine(xpix0, ypix0, xpix1, ypix0);
                g2.draw(line);

                // The tick shows how far the theta rank is from the actual rank: positive
                // differences go right of center and negative ones left, scaled so that a
                // difference of length/2 reaches the line's end. Example: with 20 items and a
                // difference of 5, the tick sits at 22 + 5/10 * 20 = 32.
                float diff = rankForTheta - actualRank;
                float center = (xpix0 + xpix1) / 2f;

                if (diff > 0) {
                    float x = WorldCoordinateMapper.linearScale(diff, 0, length / 2, center, xpix1);
                    line.setLine(x, ypix0, x, ypix0 - 2);
                }
                else if (diff < 0) {
                    float x = WorldCoordinateMapper.linearScale(-diff, 0, length / 2, center, xpix0);
                    line.setLine(x, ypix0, x, ypix0 - 2);
                }

                // When the ranks match, line still holds the horizontal segment, which is drawn
                // again instead of a tick.
                g2.draw(line);
            }

            // The label's y is recorded here so that hit testing targets the labelled line end.
            coordinateIndexPairs[j] = new FloatIntPair(ypix1, j);

            if (scaleFont) {
                // Maps the maximum distance to the smallest font and the minimum distance to the
                // largest.
                float size = WorldCoordinateMapper.linearScale(
                        dist,
                        model.getMaxDistance(),
                        model.getMinDistance(),
                        minFontSize,
                        maxFontSize);
                g2.setFont(g2.getFont().deriveFont(size));
            }

            String s = ToStringUtil.toString(text, j);

            // Labels whose ranks differ get the actual rank and the theta rank appended.
            if (actualRank != rankForTheta) {
                s += ", " + Formatter.format(actualRank) + " vs. " + Formatter.format(rankForTheta);
            }

            g2.drawString(s, xpix1 + 2, ypix1 + g2.getFontMetrics().getDescent());
        }

        // Pairs were filled in model order; this sort is what lets binarySearch halve the range.
        Arrays.sort(coordinateIndexPairs);
    }

    public static void main(String[] args) throws Exception {
        showTestData1();
    }

    /**
     * Halving search in which any midpoint within 2 pixels of the key counts as a hit and returns
     * that pair's model index rather than its array position. It narrows by compareTo, the same
     * ordering Arrays.sort used in draw. Example: for ys 10, 30, 50, key 31 hits 30 at the first
     * midpoint; key 40 misses, the search returns a negative value, and indexAt turns that into
     * -1.
     */
    private static int binarySearch(FloatIntPair[] array, FloatIntPair ypix) {
        int low = 0;
        int high = array.length - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            final int mid = (low + high) >>> 1;
            final FloatIntPair midVal = array[mid];
            final int cmp = midVal.compareTo(ypix);

            // within 2 pixels counts as a hit
            if (Math.abs(midVal.getValue() - ypix.getValue()) <= 2) {
                return midVal.getIndex();
            }
            if (cmp < 0) {
                low = mid + 1;
            }
            else if (cmp > 0) {
                high = mid - 1;
            }
        }

        return -(low + 1);  // key not found.
    }

    /**
     * Builds an n by n matrix over the dataset's n rows, evaluating the function for every ordered
     * pair, diagonal included; the rows' metadata labels both axes.
     */
    private static Dataset getDistanceMatrix(Dataset dataset, BivariateFloatListFunction function) {
        RowMajorArray2DDataset distanceDataset = new RowMajorArray2DDataset("Distance", dataset.getRowCount(), dataset.getRowCount());
        distanceDataset.setRowMetadata(dataset.getRowMetadata());
        distanceDataset.setColumnMetadata(distanceDataset.getRowMetadata());

        // Two cursors over the same dataset, moved to rows i and j, hand both rows to the
        // function.
        DatasetRowView datasetView1 = new DatasetRowView(dataset);
        DatasetRowView datasetView2 = new DatasetRowView(dataset);

        for (int i = 0, rows = dataset.getRowCount(); i < rows; i++) {
            datasetView1.setIndex(i);

            for (int j = 0, cols = dataset.getRowCount(); j < cols; j++) {
                datasetView2.setIndex(j);
                float dist = function.evaluate(datasetView1, datasetView2);
                distanceDataset.setValue(i, j, dist);
            }
        }

        return distanceDataset;
    }

    /**
     * Transposes so each former column becomes a row, then shows two gels of the same items under
     * Pearson and Spearman distances, both measured from item 0.
     */
    private static void showTestData1() throws Exception {
        Dataset dataset = ProjectIO.readProject("/Users/exampleuser/datasets/all_aml_train.gct").getOriginalDataset();
        dataset = DatasetUtil.transposeView(dataset);

        List<Dataset> datasets = new ArrayList<Dataset>();
        datasets.add(getDistanceMatrix(dataset, new OneMinusPearsonCorrelation()));
        datasets.add(getDistanceMatrix(dataset, new SpearmanDistance()));

        GelController controller = new GelController();
        for (Dataset d : datasets) {
            DefaultGelModel model = new DefaultGelModel();
            model.setDistanceMatrix(d);
            model.setDistanceMatrixRefIndex(0);
            controller.add(model);
        }

        UIUtil.showInFrame(controller.getComponent());
    }

    /**
     * Each table row becomes a one-row dataset as wide as the first row, so every row must be at
     * least that wide.
     */
    private static void showTestData2() throws Exception {
        final String[][] data = ((Array2DContentHandler) new ExcelReader("/Users/exampleuser/datasets/cpdsig/scores.tab", new Array2DContentHandler()).getContentHandler()).getData();

        List<Dataset> datasets = new ArrayList<Dataset>();
        for (int i = 0; i < data.length; i++) {
            RowMajorArray2DDataset dataset = new RowMajorArray2DDataset("", 1, data[0].length);
            datasets.add(dataset);


            for (int j = 0; j < data[0].length; j++) {
                dataset.setValue(0, j, ParserHelper.parseFloat(data[i][j]));
            }
        }

        GelController controller = new GelController();
        for (Dataset d : datasets) {
            DefaultGelModel model = new DefaultGelModel();
            model.setDistanceMatrix(d);
            model.setDistanceMatrixRefIndex(0);
            controller.add(model);
        }

        UIUtil.showInFrame(controller.getComponent());
    }
}
