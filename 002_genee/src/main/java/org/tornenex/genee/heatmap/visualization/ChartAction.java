package org.tornenex.genee.heatmap.visualization;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.application.GENEEWindowNotifier;
import org.tornenex.genee.category.DefaultVectorColorModel;
import org.tornenex.genee.chart.BarRenderer;
import org.tornenex.genee.chart.BoxPlotChartRenderer;
import org.tornenex.genee.chart.ColorByChartLegend;
import org.tornenex.genee.chart.DefaultBoxPlotChartDataset;
import org.tornenex.genee.chart.DefaultBoxPlotChartSeries;
import org.tornenex.genee.chart.DefaultChartPropertiesSupplier;
import org.tornenex.genee.chart.DefaultHistogramChartSeries;
import org.tornenex.genee.chart.DefaultXYChartDataset;
import org.tornenex.genee.chart.DefaultXYChartSeries;
import org.tornenex.genee.chart.GENEEChart;
import org.tornenex.genee.chart.HistogramChartTooltipProvider;
import org.tornenex.genee.chart.HistogramOptionsPanel;
import org.tornenex.genee.chart.LineAndShapeRenderer;
import org.tornenex.genee.chart.RegressionOverlay;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.Highlighter;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Log2Dataset;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SelectionEvent;
import org.tornenex.genee.heatmap.SelectionListener;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.TrackerUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * Shows a chart of the heat map's values in a view window: a histogram of the values, a box plot
 * of each column, the profiles of rows across the columns or of columns across the rows, or a dot
 * plot of one column against another with its least-squares regression line. The selected rows
 * and columns are charted (all when none are selected), and the chart follows the selection.
 */
public class ChartAction extends AbstractAction {

    public static final int HISTOGRAM = 0;

    public static final int BOX_PLOT = 1;

    public static final int ROW_PROFILE = 2;

    public static final int COLUMN_PROFILE = 3;

    public static final int DOT_PLOT = 4;

    private static final String[] NAMES = {"Histogram", "Box Plot", "Row Profiles", "Column Profiles", "Dot Plot"};

    private static final String[] ICONS = {IconManager.ROW_HISTOGRAM, IconManager.BOXPLOT, IconManager.ROW_PROFILE_CHART,
            IconManager.COLUMN_PROFILE_CHART, IconManager.ROW_PROFILE_CHART};

    private static final int DEFAULT_BINS = 20;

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
        final ChartPanel panel = new ChartPanel(heatMapPanel.getProject(), type);
        final SelectionListener listener = new SelectionListener() {
            @Override
            public void valueChanged(SelectionEvent e) {
                panel.update();
            }
        };
        final Project project = heatMapPanel.getProject();
        GENEEWindow window = Application.createViewWindow(NAMES[type], new GENEEWindowNotifier() {
            @Override
            public void notifyShowing() {
                project.getRowSelectionModel().addSelectionListener(listener);
                project.getColumnSelectionModel().addSelectionListener(listener);
                panel.update();
            }

            @Override
            public void notifyHidden() {
                project.getRowSelectionModel().removeSelectionListener(listener);
                project.getColumnSelectionModel().removeSelectionListener(listener);
            }
        });
        window.getContentPane().add(panel);
        window.pack();
        window.setVisible(true);
    }

    /**
     * The chart of one type over the charted part of a project, with its options or legend.
     */
    public static class ChartPanel extends JPanel {

        private final Project project;

        private final int type;

        private final JPanel chartHolder = new JPanel(new BorderLayout());

        private final JPanel legendHolder = new JPanel(new BorderLayout());

        private GENEEChart chart;

        private int numberOfBins = DEFAULT_BINS;

        private boolean logScale;

        private float histogramMin = Float.NaN;

        private float histogramMax = Float.NaN;

        public ChartPanel(Project project, int type) {
            super(new BorderLayout());
            this.project = project;
            this.type = type;
            add(chartHolder, BorderLayout.CENTER);
            add(legendHolder, BorderLayout.EAST);
            if (type == HISTOGRAM) {
                HistogramOptionsPanel options = new HistogramOptionsPanel(DEFAULT_BINS, new FormBuilder()) {
                    @Override
                    public void setNumberOfBins(int n) {
                        numberOfBins = n;
                        update();
                    }

                    @Override
                    public void setLogScale(boolean b) {
                        logScale = b;
                        update();
                    }

                    @Override
                    public void setMax(float max) {
                        histogramMax = max;
                        update();
                    }

                    @Override
                    public void setMin(float min) {
                        histogramMin = min;
                        update();
                    }
                };
                add(options.getFormBuilder().getPanel(), BorderLayout.NORTH);
            }
            update();
        }

        public GENEEChart getChart() {
            return chart;
        }

        /**
         * The selected rows and columns in view order, or all of them when none are selected.
         */
        Dataset getData() {
            boolean rowsSelected = project.getRowSelectionModel().getSelectedViewIndices().length > 0;
            boolean columnsSelected = project.getColumnSelectionModel().getSelectedViewIndices().length > 0;
            return DatasetUtil.sliceView(project.getOriginalDataset(), project.getModelRowIndices(rowsSelected, true),
                    project.getModelColumnIndices(columnsSelected, true));
        }

        /**
         * Builds the chart again from the current selection.
         */
        public void update() {
            Dataset data = getData();
            chartHolder.removeAll();
            legendHolder.removeAll();
            switch (type) {
                case HISTOGRAM:
                    chart = createHistogram(logScale ? new Log2Dataset(data) : data, numberOfBins, histogramMin, histogramMax);
                    break;
                case BOX_PLOT:
                    chart = createBoxPlot(data);
                    break;
                case DOT_PLOT:
                    chart = createDotPlot(data);
                    break;
                default:
                    DefaultVectorColorModel colorModel = new DefaultVectorColorModel();
                    chart = createProfiles(type == COLUMN_PROFILE ? DatasetUtil.transposeView(data) : data, colorModel);
                    DefaultChartPropertiesSupplier supplier = (DefaultChartPropertiesSupplier) chart.getChartPropertiesSupplier();
                    Highlighter highlighter = supplier.getColorByChartHighlighter();
                    highlighter.addChangeListener(e -> chart.repaint());
                    ColorByChartLegend legend = new ColorByChartLegend(highlighter);
                    legend.setVector(seriesNames(chart), colorModel);
                    legendHolder.add(UIUtil.createNoBorderScrollPane(legend), BorderLayout.CENTER);
                    break;
            }
            chartHolder.add(chart, BorderLayout.CENTER);
            revalidate();
            repaint();
        }

        private static Vector seriesNames(GENEEChart chart) {
            DefaultXYChartDataset dataset = (DefaultXYChartDataset) chart.getDatasets().get(0);
            Object[] names = new Object[dataset.getSeriesCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = dataset.getSeriesName(i);
            }
            return VectorUtil.asVector("Series", names);
        }
    }

    /**
     * A bar per bin of the values; NaN bounds follow the values.
     */
    public static GENEEChart createHistogram(Dataset data, int numberOfBins, float min, float max) {
        GENEEChart chart = new GENEEChart();
        BarRenderer renderer = new BarRenderer(true);
        renderer.setChartToolTipProvider(new HistogramChartTooltipProvider());
        chart.addDataset(new DefaultXYChartDataset(DefaultHistogramChartSeries.createInstance(data, numberOfBins, min, max)), renderer);
        chart.setXAxisLabel("Value");
        chart.setYAxisLabel("Count");
        return chart;
    }

    /**
     * A box per column of the data.
     */
    public static GENEEChart createBoxPlot(Dataset data) {
        GENEEChart chart = new GENEEChart();
        DefaultBoxPlotChartDataset dataset = new DefaultBoxPlotChartDataset();
        DefaultBoxPlotChartSeries series = new DefaultBoxPlotChartSeries(data.getName(), data.getColumnCount());
        String[] names = columnNames(data);
        for (int j = 0; j < data.getColumnCount(); j++) {
            series.addItem(names[j], DatasetUtil.sliceView(data, null, new int[]{j}));
        }
        dataset.addSeries(series);
        if (data.getColumnCount() > 0) {
            chart.addDataset(dataset, new BoxPlotChartRenderer());
        }
        chart.setXTickLabels(names);
        chart.setYAxisLabel("Value");
        return chart;
    }

    /**
     * A line per row of the data across its columns, each row in its own colour of the model;
     * highlighting rows in the legend fades the others.
     */
    public static GENEEChart createProfiles(Dataset data, DefaultVectorColorModel colorModel) {
        DefaultChartPropertiesSupplier supplier = new DefaultChartPropertiesSupplier();
        GENEEChart chart = new GENEEChart(supplier);
        DefaultXYChartDataset dataset = new DefaultXYChartDataset();
        String[] rowNames = rowNames(data);
        for (int i = 0; i < data.getRowCount(); i++) {
            DefaultXYChartSeries series = new DefaultXYChartSeries(rowNames[i], data.getColumnCount());
            for (int j = 0; j < data.getColumnCount(); j++) {
                series.add(j, data.getValue(i, j));
            }
            dataset.addSeries(series);
        }
        chart.addDataset(dataset, new LineAndShapeRenderer());
        Object[] names = new Object[rowNames.length];
        System.arraycopy(rowNames, 0, names, 0, names.length);
        supplier.setColorModel(colorModel);
        supplier.setColorByChartHighlighter(new Highlighter());
        supplier.setColorBySeries(true);
        supplier.setColorByVector(VectorUtil.asVector("Series", names));
        chart.setXTickLabels(columnNames(data));
        chart.setYAxisLabel("Value");
        return chart;
    }

    /**
     * A dot per row at its values in the first two columns, with the least-squares line of the
     * second on the first (drawn when there are two or more rows with both values).
     */
    public static GENEEChart createDotPlot(Dataset data) {
        GENEEChart chart = new GENEEChart();
        String[] names = columnNames(data);
        if (data.getColumnCount() < 2) {
            chart.setTitle("Select two columns");
            return chart;
        }
        DefaultXYChartSeries series = new DefaultXYChartSeries(names[1] + " vs. " + names[0], data.getRowCount());
        SimpleRegression regression = new SimpleRegression();
        for (int i = 0; i < data.getRowCount(); i++) {
            float x = data.getValue(i, 0);
            float y = data.getValue(i, 1);
            series.add(x, y);
            if (!Float.isNaN(x) && !Float.isNaN(y)) {
                regression.addData(x, y);
            }
        }
        LineAndShapeRenderer renderer = new LineAndShapeRenderer();
        renderer.setProperty(LineAndShapeRenderer.LINES, false);
        chart.addDataset(new DefaultXYChartDataset(series), renderer);
        if (regression.getN() >= 2 && !Double.isNaN(regression.getSlope())) {
            RegressionOverlay overlay = new RegressionOverlay();
            overlay.setData((float) regression.getSlope(), (float) regression.getIntercept(), series.getXMin(),
                    series.getXMax());
            chart.addOverlay(overlay);
            chart.setTitle("y = " + Formatter.format((float) regression.getSlope()) + "x + "
                    + Formatter.format((float) regression.getIntercept()) + ", r\u00b2 = "
                    + Formatter.format((float) regression.getRSquare()));
        }
        chart.setXAxisLabel(names[0]);
        chart.setYAxisLabel(names[1]);
        return chart;
    }

    private static String[] columnNames(Dataset data) {
        return names(data.getColumnCount(), data.getColumnMetadata().getMetadataCount() > 0
                ? data.getColumnMetadata().get(0) : null);
    }

    private static String[] rowNames(Dataset data) {
        return names(data.getRowCount(), data.getRowMetadata().getMetadataCount() > 0
                ? data.getRowMetadata().get(0) : null);
    }

    /**
     * The values of the first metadata field as text, or the 1-based positions without one.
     */
    private static String[] names(int n, Vector ids) {
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = ids != null ? Formatter.toString(ids.getValue(i)) : String.valueOf(i + 1);
        }
        return names;
    }
}
