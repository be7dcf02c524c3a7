package org.tornenex.genee.heatmap.visualization;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.category.QualitativeColorSchemes;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SelectionEvent;
import org.tornenex.genee.heatmap.SelectionListener;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.TrackerUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;

/**
 * Shows a chart of the heat map's values in a view window: a histogram of the values, a box plot
 * of each column, or the profiles of rows across the columns or of columns across the rows. The
 * selected rows and columns are charted (all when none are selected), and the chart follows the
 * selection.
 */
public class ChartAction extends AbstractAction {

    public static final int HISTOGRAM = 0;

    public static final int BOX_PLOT = 1;

    public static final int ROW_PROFILE = 2;

    public static final int COLUMN_PROFILE = 3;

    private static final String[] NAMES = {"Histogram", "Box Plot", "Row Profiles", "Column Profiles"};

    private static final String[] ICONS = {IconManager.ROW_HISTOGRAM, IconManager.BOXPLOT, IconManager.ROW_PROFILE_CHART,
            IconManager.COLUMN_PROFILE_CHART};

    private static final int BINS = 20;

    private final HeatMapPanel heatMapPanel;

    private final int type;

    public ChartAction(HeatMapPanel heatMapPanel, int type) {
        super(NAMES[type]);
        this.heatMapPanel = heatMapPanel;
        this.type = type;
        putValue(SMALL_ICON, IconManager.loadIcon(ICONS[type]));
        putValue(SHORT_DESCRIPTION, NAMES[type]);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TrackerUtil.trackPageView(NAMES[type]);
        final Project project = heatMapPanel.getProject();
        final Chart chart = new Chart(project, type);
        final SelectionListener listener = new SelectionListener() {
            @Override
            public void valueChanged(SelectionEvent e) {
                chart.repaint();
            }
        };
        GENEEWindow window = Application.createViewWindow(NAMES[type], new org.tornenex.genee.application.GENEEWindowNotifier() {
            @Override
            public void notifyShowing() {
                project.getRowSelectionModel().addSelectionListener(listener);
                project.getColumnSelectionModel().addSelectionListener(listener);
            }

            @Override
            public void notifyHidden() {
                project.getRowSelectionModel().removeSelectionListener(listener);
                project.getColumnSelectionModel().removeSelectionListener(listener);
            }
        });
        window.getContentPane().add(chart);
        window.pack();
        window.setVisible(true);
    }

    /**
     * The chart itself.
     */
    static class Chart extends JComponent {

        private static final int MARGIN = 40;

        private final Project project;

        private final int type;

        Chart(Project project, int type) {
            this.project = project;
            this.type = type;
            setBackground(Color.WHITE);
            setPreferredSize(new Dimension(500, 350));
        }

        Dataset getData() {
            return DatasetUtil.sliceView(project.getOriginalDataset(), project.getModelRowIndices(true, true),
                    project.getModelColumnIndices(true, true));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            Dataset data = getData();
            float min = Float.POSITIVE_INFINITY;
            float max = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < data.getRowCount(); i++) {
                for (int j = 0; j < data.getColumnCount(); j++) {
                    float v = data.getValue(i, j);
                    if (!Float.isNaN(v)) {
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                }
            }
            if (min > max) {
                g2.dispose();
                return;
            }
            if (min == max) {
                min -= 0.5f;
                max += 0.5f;
            }
            float plotWidth = getWidth() - 2 * MARGIN;
            float plotHeight = getHeight() - 2 * MARGIN;
            g2.setColor(Color.GRAY);
            g2.draw(new Rectangle2D.Float(MARGIN, MARGIN, plotWidth, plotHeight));
            FontMetrics fm = g2.getFontMetrics();
            switch (type) {
                case HISTOGRAM:
                    drawHistogram(g2, data, min, max, plotWidth, plotHeight, fm);
                    break;
                case BOX_PLOT:
                    drawBoxPlot(g2, data, min, max, plotWidth, plotHeight, fm);
                    break;
                default:
                    drawProfiles(g2, type == COLUMN_PROFILE ? DatasetUtil.transposeView(data) : data, min, max,
                            plotWidth, plotHeight, fm);
                    break;
            }
            g2.dispose();
        }

        private float y(float value, float min, float max, float plotHeight) {
            return MARGIN + plotHeight - (value - min) / (max - min) * plotHeight;
        }

        private void yAxis(Graphics2D g2, float min, float max, float plotHeight, FontMetrics fm) {
            g2.setColor(Color.BLACK);
            String top = Formatter.format(max);
            String bottom = Formatter.format(min);
            g2.drawString(top, MARGIN - 4 - fm.stringWidth(top), MARGIN + fm.getAscent() / 2);
            g2.drawString(bottom, MARGIN - 4 - fm.stringWidth(bottom), MARGIN + plotHeight);
        }

        private void drawHistogram(Graphics2D g2, Dataset data, float min, float max, float plotWidth, float plotHeight,
                FontMetrics fm) {
            int[] counts = new int[BINS];
            for (int i = 0; i < data.getRowCount(); i++) {
                for (int j = 0; j < data.getColumnCount(); j++) {
                    float v = data.getValue(i, j);
                    if (!Float.isNaN(v)) {
                        int bin = (int) ((v - min) / (max - min) * BINS);
                        counts[Math.min(BINS - 1, Math.max(0, bin))]++;
                    }
                }
            }
            int maxCount = 0;
            for (int c : counts) {
                maxCount = Math.max(maxCount, c);
            }
            float barWidth = plotWidth / BINS;
            for (int b = 0; b < BINS; b++) {
                float h = maxCount == 0 ? 0 : counts[b] * plotHeight / maxCount;
                Rectangle2D.Float bar = new Rectangle2D.Float(MARGIN + b * barWidth, MARGIN + plotHeight - h, barWidth, h);
                g2.setColor(QualitativeColorSchemes.getTenColor(0));
                g2.fill(bar);
                g2.setColor(Color.WHITE);
                g2.draw(bar);
            }
            g2.setColor(Color.BLACK);
            g2.drawString(Formatter.format(min), MARGIN, MARGIN + plotHeight + fm.getHeight());
            String maxText = Formatter.format(max);
            g2.drawString(maxText, MARGIN + plotWidth - fm.stringWidth(maxText), MARGIN + plotHeight + fm.getHeight());
            String countText = String.valueOf(maxCount);
            g2.drawString(countText, MARGIN - 4 - fm.stringWidth(countText), MARGIN + fm.getAscent() / 2);
        }

        private void drawBoxPlot(Graphics2D g2, Dataset data, float min, float max, float plotWidth, float plotHeight,
                FontMetrics fm) {
            yAxis(g2, min, max, plotHeight, fm);
            int n = data.getColumnCount();
            float slot = plotWidth / Math.max(1, n);
            for (int j = 0; j < n; j++) {
                float[] values = new float[data.getRowCount()];
                int count = 0;
                for (int i = 0; i < data.getRowCount(); i++) {
                    float v = data.getValue(i, j);
                    if (!Float.isNaN(v)) {
                        values[count++] = v;
                    }
                }
                if (count == 0) {
                    continue;
                }
                values = Arrays.copyOf(values, count);
                Arrays.sort(values);
                float q1 = percentile(values, 25);
                float median = percentile(values, 50);
                float q3 = percentile(values, 75);
                float x = MARGIN + j * slot + slot * 0.2f;
                float w = slot * 0.6f;
                g2.setColor(QualitativeColorSchemes.getTenColor(0));
                g2.fill(new Rectangle2D.Float(x, y(q3, min, max, plotHeight), w, y(q1, min, max, plotHeight) - y(q3, min, max, plotHeight)));
                g2.setColor(Color.BLACK);
                g2.draw(new Line2D.Float(x, y(median, min, max, plotHeight), x + w, y(median, min, max, plotHeight)));
                float cx = x + w / 2;
                g2.draw(new Line2D.Float(cx, y(values[0], min, max, plotHeight), cx, y(q1, min, max, plotHeight)));
                g2.draw(new Line2D.Float(cx, y(q3, min, max, plotHeight), cx, y(values[count - 1], min, max, plotHeight)));
            }
        }

        private static float percentile(float[] sorted, float p) {
            float pos = (sorted.length - 1) * p / 100f;
            int lo = (int) Math.floor(pos);
            int hi = (int) Math.ceil(pos);
            return sorted[lo] + (sorted[hi] - sorted[lo]) * (pos - lo);
        }

        private void drawProfiles(Graphics2D g2, Dataset data, float min, float max, float plotWidth, float plotHeight,
                FontMetrics fm) {
            yAxis(g2, min, max, plotHeight, fm);
            int n = data.getColumnCount();
            g2.setStroke(new BasicStroke(1.5f));
            for (int i = 0; i < data.getRowCount(); i++) {
                Path2D.Float path = new Path2D.Float();
                boolean started = false;
                for (int j = 0; j < n; j++) {
                    float v = data.getValue(i, j);
                    if (Float.isNaN(v)) {
                        continue;
                    }
                    float x = MARGIN + (n == 1 ? plotWidth / 2 : j * plotWidth / (n - 1));
                    float yy = y(v, min, max, plotHeight);
                    if (started) {
                        path.lineTo(x, yy);
                    } else {
                        path.moveTo(x, yy);
                        started = true;
                    }
                }
                g2.setColor(QualitativeColorSchemes.getTenColor(i % 10));
                g2.draw(path);
            }
        }
    }
}
