package org.tornenex.genee.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornenex.genee.gui.Drawable;
import org.tornenex.genee.gui.TableToolTip;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.WorldCoordinateMapper;
import org.tornenex.genee.io.util.Formatter;

/**
 * A chart: one or more datasets, each drawn by its renderer, inside x and y axes, with overlays
 * drawn on top. Item colours, shapes and sizes come from the chart's properties supplier. Clicking
 * an item selects it (Shift adds to the selection), clicking elsewhere clears the selection; the
 * tool tip describes the item under the mouse.
 */
public class GENEEChart extends JComponent implements Drawable, TableToolTip {

    private static final int TICK_SIZE = 4;

    private static final int TICK_COUNT = 6;

    private final List<XYChartDataset> datasets = new ArrayList<XYChartDataset>();

    private final List<ChartRenderer> renderers = new ArrayList<ChartRenderer>();

    private final List<ChartOverlay> overlays = new ArrayList<ChartOverlay>();

    private ChartPropertiesSupplier chartPropertiesSupplier;

    private final ChartSelectionModel chartSelectionModel = new ChartSelectionModel();

    private final WorldCoordinateMapper coordinateMapper = new WorldCoordinateMapper();

    private String title;

    private String xAxisLabel;

    private String yAxisLabel;

    /**
     * Labels of the integer x positions (e.g. the boxes of a box plot); null for a numeric axis.
     */
    private String[] xTickLabels;

    private float xmin = Float.NaN;

    private float xmax = Float.NaN;

    private float ymin = Float.NaN;

    private float ymax = Float.NaN;

    public GENEEChart() {
        this(new DefaultChartPropertiesSupplier());
    }

    public GENEEChart(ChartPropertiesSupplier chartPropertiesSupplier) {
        this.chartPropertiesSupplier = chartPropertiesSupplier;
        setBackground(Color.WHITE);
        setOpaque(true);
        setPreferredSize(new Dimension(500, 400));
        chartSelectionModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                repaint();
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int[] item = getItemAt(e.getX(), e.getY());
                if (item == null) {
                    chartSelectionModel.clear();
                } else {
                    if (!e.isShiftDown()) {
                        chartSelectionModel.clear();
                    }
                    chartSelectionModel.setSelected(item[0], item[1], item[2],
                            !chartSelectionModel.isSelected(item[0], item[1], item[2]));
                }
            }
        });
    }

    /**
     * Adds a dataset, drawn by the renderer after (over) those added before.
     */
    public void addDataset(XYChartDataset dataset, ChartRenderer renderer) {
        renderer.setChartPropertiesSupplier(chartPropertiesSupplier);
        datasets.add(dataset);
        renderers.add(renderer);
        repaint();
    }

    public void addOverlay(ChartOverlay overlay) {
        overlays.add(overlay);
        repaint();
    }

    public List<XYChartDataset> getDatasets() {
        return datasets;
    }

    public List<ChartRenderer> getRenderers() {
        return renderers;
    }

    public ChartPropertiesSupplier getChartPropertiesSupplier() {
        return chartPropertiesSupplier;
    }

    public ChartSelectionModel getChartSelectionModel() {
        return chartSelectionModel;
    }

    public WorldCoordinateMapper getCoordinateMapper() {
        return coordinateMapper;
    }

    public void setTitle(String title) {
        this.title = title;
        repaint();
    }

    public void setXAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
        repaint();
    }

    public void setYAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
        repaint();
    }

    public void setXTickLabels(String[] xTickLabels) {
        this.xTickLabels = xTickLabels;
        repaint();
    }

    /**
     * Fixes the x range; NaN ends follow the data.
     */
    public void setXRange(float xmin, float xmax) {
        this.xmin = xmin;
        this.xmax = xmax;
        repaint();
    }

    /**
     * Fixes the y range; NaN ends follow the data.
     */
    public void setYRange(float ymin, float ymax) {
        this.ymin = ymin;
        this.ymax = ymax;
        repaint();
    }

    @Override
    public Dimension getDrawableSize() {
        Dimension size = getSize();
        return size.width > 0 && size.height > 0 ? size : getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        draw(g, new Rectangle(0, 0, getWidth(), getHeight()));
    }

    @Override
    public void draw(Graphics g, Rectangle clip) {
        Dimension size = getDrawableSize();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHints(UIUtil.RENDERING_HINTS);
        g2.setFont(getFont() != null ? getFont() : g2.getFont());
        g2.setColor(getBackground());
        g2.fillRect(0, 0, size.width, size.height);
        FontMetrics fm = g2.getFontMetrics();
        if (datasets.isEmpty()) {
            if (title != null) {
                g2.setColor(Color.BLACK);
                g2.drawString(title, (size.width - fm.stringWidth(title)) / 2f, size.height / 2f);
            }
            g2.dispose();
            return;
        }
        float[] yRange = range(false);
        float[] yTicks = ticks(yRange[0], yRange[1]);
        int yTickWidth = 0;
        for (float tick : yTicks) {
            yTickWidth = Math.max(yTickWidth, fm.stringWidth(Formatter.format(tick)));
        }
        int left = yTickWidth + TICK_SIZE + 6 + (yAxisLabel != null ? fm.getHeight() + 4 : 0);
        int top = 10 + (title != null ? fm.getHeight() + 6 : 0);
        int bottom = fm.getHeight() + TICK_SIZE + 8 + (xAxisLabel != null ? fm.getHeight() + 4 : 0);
        int right = 16;
        layout(size, left, top, right, bottom);

        int plotWidth = size.width - left - right;
        int plotHeight = size.height - top - bottom;
        chartPropertiesSupplier.init(chartSelectionModel, plotWidth, plotHeight);

        drawAxes(g2, fm, size, left, top, right, bottom, yTicks);

        Graphics2D plot = (Graphics2D) g2.create();
        plot.clipRect(left, top, plotWidth + 1, plotHeight + 1);
        for (int i = 0; i < datasets.size(); i++) {
            renderers.get(i).paint(datasets.get(i), i, plot, coordinateMapper);
        }
        for (ChartOverlay overlay : overlays) {
            overlay.paint(plot, this, coordinateMapper);
        }
        plot.dispose();
        g2.dispose();
    }

    /**
     * Sets the mapper to the data range (or the fixed one) over the area inside the gutters.
     */
    private void layout(Dimension size, int left, int top, int right, int bottom) {
        float[] x = range(true);
        float[] y = range(false);
        coordinateMapper.setLeftGutter(left);
        coordinateMapper.setRightGutter(right);
        coordinateMapper.setTopGutter(top);
        coordinateMapper.setBottomGutter(bottom);
        coordinateMapper.setXMin(x[0]);
        coordinateMapper.setXMax(x[1]);
        coordinateMapper.setYMin(y[0]);
        coordinateMapper.setYMax(y[1]);
        coordinateMapper.setXYPixelScale(size.width, size.height);
    }

    /**
     * The axis range: the fixed ends, otherwise the data's, widened by 5% on each side that
     * follows the data (and to width 1 when all values are equal).
     */
    private float[] range(boolean x) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (XYChartDataset d : datasets) {
            float dmin = x ? d.getXMin() : d.getYMin();
            float dmax = x ? d.getXMax() : d.getYMax();
            if (!Float.isNaN(dmin) && !Float.isInfinite(dmin)) {
                min = Math.min(min, dmin);
            }
            if (!Float.isNaN(dmax) && !Float.isInfinite(dmax)) {
                max = Math.max(max, dmax);
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        if (min == max) {
            min -= 0.5f;
            max += 0.5f;
        }
        float fixedMin = x ? xmin : ymin;
        float fixedMax = x ? xmax : ymax;
        float pad = (max - min) * 0.05f;
        if (x && xTickLabels != null) {
            pad = 0;
        }
        return new float[]{Float.isNaN(fixedMin) ? min - pad : fixedMin, Float.isNaN(fixedMax) ? max + pad : fixedMax};
    }

    private void drawAxes(Graphics2D g2, FontMetrics fm, Dimension size, int left, int top, int right, int bottom,
                          float[] yTicks) {
        int x0 = left;
        int y0 = size.height - bottom;
        g2.setColor(Color.GRAY);
        g2.draw(new Line2D.Float(x0, top, x0, y0));
        g2.draw(new Line2D.Float(x0, y0, size.width - right, y0));
        g2.setColor(Color.BLACK);
        for (float tick : yTicks) {
            float ypix = coordinateMapper.yToPix(tick);
            g2.draw(new Line2D.Float(x0 - TICK_SIZE, ypix, x0, ypix));
            String s = Formatter.format(tick);
            g2.drawString(s, x0 - TICK_SIZE - 2 - fm.stringWidth(s), ypix + fm.getAscent() / 2f - 1);
        }
        int labelY = y0 + TICK_SIZE + fm.getAscent() + 2;
        if (xTickLabels != null) {
            int lastEnd = Integer.MIN_VALUE;
            for (int i = 0; i < xTickLabels.length; i++) {
                float xpix = coordinateMapper.xToPix(i);
                g2.draw(new Line2D.Float(xpix, y0, xpix, y0 + TICK_SIZE));
                String s = xTickLabels[i] != null ? xTickLabels[i] : "";
                int w = fm.stringWidth(s);
                // labels that would overlap the previous one are left out
                if (xpix - w / 2f > lastEnd + 4) {
                    g2.drawString(s, xpix - w / 2f, labelY);
                    lastEnd = (int) (xpix + w / 2f);
                }
            }
        } else {
            float[] x = range(true);
            for (float tick : ticks(x[0], x[1])) {
                float xpix = coordinateMapper.xToPix(tick);
                g2.draw(new Line2D.Float(xpix, y0, xpix, y0 + TICK_SIZE));
                String s = Formatter.format(tick);
                g2.drawString(s, xpix - fm.stringWidth(s) / 2f, labelY);
            }
        }
        if (xAxisLabel != null) {
            int w = fm.stringWidth(xAxisLabel);
            g2.drawString(xAxisLabel, left + (size.width - left - right - w) / 2f, size.height - fm.getDescent() - 2);
        }
        if (yAxisLabel != null) {
            Graphics2D rotated = (Graphics2D) g2.create();
            int w = fm.stringWidth(yAxisLabel);
            rotated.translate(fm.getAscent() + 2, top + (y0 - top + w) / 2f);
            rotated.rotate(-Math.PI / 2);
            rotated.drawString(yAxisLabel, 0, 0);
            rotated.dispose();
        }
        if (title != null) {
            int w = fm.stringWidth(title);
            g2.drawString(title, (size.width - w) / 2f, fm.getAscent() + 4);
        }
    }

    /**
     * Round tick values within [min, max]: steps of 1, 2 or 5 times a power of ten.
     */
    static float[] ticks(float min, float max) {
        double range = max - min;
        if (!(range > 0) || Double.isInfinite(range)) {
            return new float[]{min};
        }
        double rough = range / (TICK_COUNT - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double step = magnitude;
        for (double m : new double[]{1, 2, 5, 10}) {
            step = m * magnitude;
            if (step >= rough) {
                break;
            }
        }
        List<Float> ticks = new ArrayList<Float>();
        for (double t = Math.ceil(min / step) * step; t <= max + step * 1e-6; t += step) {
            ticks.add((float) (Math.abs(t) < step * 1e-6 ? 0 : t));
        }
        float[] result = new float[ticks.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ticks.get(i);
        }
        return result;
    }

    /**
     * The item drawn at the pixel, as {dataset index, series index, item index}, searching the
     * datasets drawn last first; null when there is none.
     */
    public int[] getItemAt(int xpix, int ypix) {
        for (int d = datasets.size() - 1; d >= 0; d--) {
            if (!(renderers.get(d) instanceof AbstractChartRenderer)) {
                continue;
            }
            AbstractChartRenderer renderer = (AbstractChartRenderer) renderers.get(d);
            XYChartDataset dataset = datasets.get(d);
            for (int s = dataset.getSeriesCount() - 1; s >= 0; s--) {
                int item = renderer.getItemIndex(this, coordinateMapper, dataset, d, s, xpix, ypix);
                if (item >= 0) {
                    return new int[]{d, s, item};
                }
            }
        }
        return null;
    }

    @Override
    public List<Map.Entry> getTableToolTipText(MouseEvent e) {
        int[] item = getItemAt(e.getX(), e.getY());
        if (item == null) {
            return null;
        }
        ChartToolTipProvider provider = ((AbstractChartRenderer) renderers.get(item[0])).getChartToolTipProvider();
        return provider != null ? provider.getToolTipText(datasets.get(item[0]), item[1], item[2]) : null;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        UIUtil.registerToolTip(this);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        UIUtil.unregisterToolTip(this);
    }

    /**
     * The marker of an item placed at its point, e.g. for hit testing by overlays.
     */
    public Shape getItemShape(int datasetIndex, int seriesIndex, int itemIndex) {
        XYChartDataset dataset = datasets.get(datasetIndex);
        float size = chartPropertiesSupplier.getItemSize(dataset, datasetIndex, seriesIndex, itemIndex);
        Shape shape = chartPropertiesSupplier.getItemShape(dataset, datasetIndex, seriesIndex, itemIndex, size);
        return AffineTransform.getTranslateInstance(
                coordinateMapper.xToPix(dataset.getX(seriesIndex, itemIndex)) - size / 2,
                coordinateMapper.yToPix(dataset.getY(seriesIndex, itemIndex)) - size / 2).createTransformedShape(shape);
    }
}
