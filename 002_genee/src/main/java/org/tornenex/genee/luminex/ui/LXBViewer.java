/*
 * Shows a histogram of one per-event LXB field for each chosen sample and bead region. The
 * constructor fills the sample list, reads the first file to list the regions, and lays out the
 * selectors, histogram options and a field box. Every selection or option change calls updatePlot,
 * which reads each ticked file in a background task and splits the field's values by region. On
 * success it builds charts that share axis ranges. The plotGeneration counter lets a finishing
 * task see whether a newer request has begun and drop its results.
 */
package org.tornenex.genee.luminex.ui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import gnu.trove.list.array.TFloatArrayList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.chart.BarRenderer;
import org.tornenex.genee.chart.DefaultHistogramChartSeries;
import org.tornenex.genee.chart.DefaultXYChartDataset;
import org.tornenex.genee.chart.GENEEChart;
import org.tornenex.genee.chart.HistogramOptionsPanel;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.FilterListPanel;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.GridFormLayout;
import org.tornenex.genee.gui.TimerTextField;
import org.tornenex.genee.io.luminex.LXBUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

public class LXBViewer {

    /**
     * Read only when charts are built. The min and max stay NaN until the options panel sets a
     * bound, and a NaN bound is passed on unchanged.
     */
    private int numberOfBins = 10;
    private boolean logScale = false;
    private float histogramMin = Float.NaN;
    private float histogramMax = Float.NaN;
    /**
     * Upper-cased at lookup, so typing "rp1" finds the same field.
     */
    private String columnName = "RP1";

    private FilterListPanel geneSelector;
    private FilterListPanel sampleSelector = new FilterListPanel(String.CASE_INSENSITIVE_ORDER);
    private GENEEWindow window;
    private JPanel selectorPanel;
    private JPanel northPanel;
    private JPanel chartsPanel;
    /**
     * True when directory names a zip archive rather than a folder; getInputStream uses it to
     * decide how to open a sample.
     */
    private boolean zipFile;
    private String directory;
    /**
     * Counts redraw requests, so only the most recent load updates the charts.
     */
    private int plotGeneration;


    public LXBViewer(boolean zipFile, String directory, List<String> lxbs) {
        this.zipFile = zipFile;
        this.directory = directory;
        for (String lxb : lxbs) {
            sampleSelector.addElement(lxb);
        }

        geneSelector = new FilterListPanel(String.CASE_INSENSITIVE_ORDER);
        try {
            // Only the first sample is read for regions, so a region found only in later files is
            // not offered. With an empty list, get(0) throws, the catch below prints it, and the
            // window opens with no genes.
            InputStreamWrapper w = getInputStream(lxbs.get(0));
            // Each event carries its region, so regions repeat. The set keeps one name per region
            // in first-seen order, so analytes {12, 0, 12, 33} give "12" and "33".
            Set<String> geneNames = new LinkedHashSet<String>();
            try {
                // The genes are the bead regions (analytes) of the first file; region 0 holds the
                // beads that were not classified.
                for (int analyte : LXBUtil.loadLXB(lxbs.get(0), w.is).analytes) {
                    if (analyte != 0) {
                        geneNames.add(String.valueOf(analyte));
                    }
                }
            } finally {
                // The stream, and for a zip also the archive, are closed even when parsing fails.
                w.close();
            }
            for (String name : geneNames) {
                geneSelector.addElement(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        chartsPanel = new JPanel();
        chartsPanel.setBackground(Color.WHITE);


        // Both selectors share this listener, so ticking or unticking a sample or a gene redraws.
        ListSelectionListener l = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updatePlot();
            }
        };
        sampleSelector.addListSelectionListener(l);
        geneSelector.addListSelectionListener(l);

        selectorPanel = new JPanel();
        selectorPanel.add(sampleSelector);
        selectorPanel.add(geneSelector);

        northPanel = new JPanel(new FormLayout("pref", "pref, pref, pref"));
        CellConstraints cc = new CellConstraints();
        northPanel.add(selectorPanel, cc.xy(1, 1));

        FormBuilder formBuilder = new FormBuilder();
        // Each override stores the new value in the viewer's field and redraws at once, so the
        // charts follow the panel's settings.
        HistogramOptionsPanel optionsPanel = new HistogramOptionsPanel(10, formBuilder, 1000) {
            @Override
            public void setLogScale(boolean b) {
                logScale = b;
                updatePlot();
            }

            @Override
            public void setNumberOfBins(int bins) {
                numberOfBins = bins;
                updatePlot();
            }

            @Override
            public void setMax(float max) {
                histogramMax = max;
                updatePlot();
            }

            @Override
            public void setMin(float min) {
                histogramMin = min;
                updatePlot();
            }
        };

        formBuilder.nextSmallRow();
        formBuilder.addLabel("LXB Field:");
        JTextField lxbField = new TimerTextField(columnName, 1000) {
            @Override
            public void update() {
                // Drops surrounding whitespace before the name is used as a field key.
                columnName = getText().trim();
                updatePlot();
            }
        };
        formBuilder.add(lxbField);

        northPanel.add(optionsPanel.getFormBuilder().getPanel(), cc.xy(1, 2));

        window = Application.createViewWindow("LXB - " + new File(directory).getName());
        window.getContentPane().add(northPanel, BorderLayout.NORTH);
        window.getContentPane().add(new JScrollPane(chartsPanel));
        window.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Nearly fills the screen, leaving 10 pixels of width and 80 of height.
        window.setSize(screenSize.width - 10, screenSize.height - 80);
        window.setVisible(true);
    }

    /**
     * In folder mode the name is resolved against the folder. In zip mode the archive is opened
     * anew on each call and kept in the wrapper, so the caller must close the wrapper to release
     * both.
     */
    private InputStreamWrapper getInputStream(String lxb) throws IOException {
        InputStreamWrapper w = new InputStreamWrapper();
        if (!zipFile) {
            w.is = new FileInputStream(new File(directory, lxb));
        } else {
            ZipFile zipFile = new ZipFile(directory);
            w.is = zipFile.getInputStream(zipFile.getEntry(lxb));
            w.zipFile = zipFile;
        }
        return w;
    }

    /**
     * Pairs a stream with the archive it came from, if any, so one close call releases both.
     */
    private static class InputStreamWrapper {
        InputStream is;
        ZipFile zipFile;

        public void close() throws IOException {
            is.close();
            // Null in folder mode, where only the file stream needs closing.
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    private void updatePlot() {
        // Each call takes a new number, which the task started here keeps and compares with the
        // latest one on success.
        final int generation = ++plotGeneration;
        // Keeps the order in which the selector returns ticked samples and drops repeated names.
        Set<Object> selectedSamples = new LinkedHashSet<Object>(Arrays.asList(sampleSelector.getCheckBoxListSelectedValues()));
        Object[] selectedValues = geneSelector.getCheckBoxListSelectedValues();
        Set<String> selectedGenes = new HashSet<String>();

        for (Object obj : selectedValues) {
            selectedGenes.add((String) obj);
        }

        // With no ticked sample or gene, the grid is laid out with an empty chart list and no task
        // starts.
        if (selectedSamples.size() == 0 || selectedGenes.size() == 0) {
            GridFormLayout.layoutGrid(chartsPanel, Collections.EMPTY_LIST, 3, false);

            chartsPanel.revalidate();
            chartsPanel.repaint();
            return;
        }

        new BackgroundTask<List<Dataset>>("Loading LXB Files") {
            @Override
            protected List<Dataset> doInBackground() throws Exception {
                List<Dataset> datasets = new ArrayList<Dataset>();
                // One dataset per ticked sample and gene, holding the field's value of each event
                // of that gene's beads.
                for (Object sample : selectedSamples) {
                    // Each sample file is reopened and parsed on every redraw; nothing is cached
                    // between calls.
                    InputStreamWrapper w = getInputStream((String) sample);
                    LXBUtil.LXBData lxb;
                    try {
                        lxb = LXBUtil.loadLXB((String) sample, w.is);
                    } finally {
                        w.close();
                    }
                    // A missing field aborts the whole task, and the message uses the name as
                    // typed, for example "a.lxb has no field xyz.".
                    float[] field = lxb.parameters.get(columnName.toUpperCase());
                    if (field == null) {
                        throw new RuntimeException(sample + " has no field " + columnName + ".");
                    }
                    for (Object gene : selectedValues) {
                        // Gene names are the region numbers listed by the constructor, so parseInt
                        // turns them back into the codes stored for each event.
                        int analyte = Integer.parseInt((String) gene);
                        TFloatArrayList values = new TFloatArrayList();
                        // The analytes array and the field array are both indexed by event, so
                        // index e pairs an event's region with its value. For analytes {5, 0, 5,
                        // 7} and field {10, 20, 30, 40}, gene "5" yields {10, 30}.
                        for (int e = 0; e < lxb.analytes.length; e++) {
                            if (lxb.analytes[e] == analyte) {
                                values.add(field[e]);
                            }
                        }
                        // Each dataset is a single row named by sample and gene, such as "a.lxb
                        // 5".
                        datasets.add(new RowMajorArray2DDataset(sample + " " + gene, new float[][]{values.toArray()}));
                    }
                }
                if (datasets.size() == 0) {
                    throw new RuntimeException("No LXB files found.");
                }
                return datasets;
            }

            @Override
            protected void succeeded(List<Dataset> datasets) {
                // Drops results from a task that a newer call has superseded, whichever finishes
                // first. If calls 1 and 2 start and call 1 ends last, 1 differs from 2 and nothing
                // is drawn from it.
                if (generation != plotGeneration) {
                    return;
                }
                // The extremes start at the opposite ends of the float range, so the first chart's
                // ranges replace them.
                float xmin = Float.MAX_VALUE;
                float xmax = -Float.MAX_VALUE;
                float ymin = Float.MAX_VALUE;
                float ymax = -Float.MAX_VALUE;

                float tmpMin = histogramMin;
                float tmpMax = histogramMax;
                // With log scale on, the bounds are treated as base-2 exponents and turned into
                // linear values, so a min of 3 becomes 8 and a max of 10 becomes 1024.
                if (logScale && !Float.isNaN(tmpMin)) {
                    tmpMin = (float) Math.pow(2, tmpMin);
                }
                if (logScale && !Float.isNaN(tmpMax)) {
                    tmpMax = (float) Math.pow(2, tmpMax);
                }

                List<GENEEChart> charts = new ArrayList<GENEEChart>();
                for (Dataset dataset : datasets) {
                    DefaultXYChartDataset chartDataset = new DefaultXYChartDataset(DefaultHistogramChartSeries.createInstance(dataset, numberOfBins, tmpMin, tmpMax));
                    xmin = Math.min(xmin, chartDataset.getXMin());
                    ymin = Math.min(ymin, chartDataset.getYMin());
                    xmax = Math.max(xmax, chartDataset.getXMax());
                    ymax = Math.max(ymax, chartDataset.getYMax());
                    GENEEChart chart = new GENEEChart();
                    chart.addDataset(chartDataset, new BarRenderer(true));
                    chart.setTitle(dataset.getName());
                    chart.setXAxisLabel(columnName);
                    chart.setYAxisLabel("Count");
                    charts.add(chart);
                }


                // All charts share the axes' ranges, so the samples can be compared.
                Collection<Component> panels = new ArrayList<Component>();
                for (GENEEChart chart : charts) {
                    chart.setXRange(xmin, xmax);
                    chart.setYRange(ymin, ymax);
                    // Each chart requests 400 by 300 pixels inside the scrolled charts panel.
                    chart.setPreferredSize(new Dimension(400, 300));
                    panels.add(chart);
                }
                GridFormLayout.layoutGrid(chartsPanel, panels, 3, false);

                chartsPanel.revalidate();
                chartsPanel.repaint();
            }
        }.execute();
    }

}
