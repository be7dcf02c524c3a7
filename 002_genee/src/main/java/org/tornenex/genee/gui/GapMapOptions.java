/*
 * Options panel for the gap map of a row or column dendrogram. Each control writes one setting
 * into the bound Splittable and then calls split(), and a small histogram of the resulting split
 * distances is drawn below the controls. setSplittable copies the Splittable's settings into the
 * controls and registers a split listener, which is removed while the panel is hidden. Split
 * events redraw the histogram off the event thread through updateImage, where drawLock,
 * drawingImage and redrawPending merge overlapping requests into one further draw.
 */
package org.tornenex.genee.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornenex.genee.chart.BarRenderer;
import org.tornenex.genee.chart.ChartRenderer;
import org.tornenex.genee.chart.DefaultHistogramChartSeries;
import org.tornenex.genee.chart.DefaultXYChartDataset;
import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.CityBlock;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Correlation;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Euclidean;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.KendallsDistance;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Spearman;
import org.tornenex.genee.heatmap.CoordinateMapper;
import org.tornenex.genee.heatmap.WorldCoordinateMapper;
import org.tornenex.genee.math.adjust.LogScale;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

public class GapMapOptions extends JPanel {

    private Splittable splittable;

    private JComboBox distanceMetricComboBox;

    /**
     * Volatile because paintComponent reads it on the event thread to decide whether to show
     * "Drawing..." while the worker thread sets and clears it.
     */
    private volatile boolean drawingImage;
    /**
     * Set when an update arrives during a draw, so the running worker loops once more instead of a
     * second thread starting; it is read and written only under drawLock.
     */
    private boolean redrawPending;
    private final Object drawLock = new Object();
    private Image distributionImage;
    private JPanel distributionPanel;

    private JComboBox linkageComboBox;

    private JRadioButton log2Button;
    private JRadioButton noneButton;

    private JSlider totalSplitPixelsSlider;
    private SplitListener splitListener;
    /**
     * Tracks registration so that componentShown does not add splitListener again after
     * setSplittable has already added it.
     */
    private boolean splitListenerAdded = false;

    private JCheckBox scaleSplitsToDistanceCheckBox;
    private JLabel distanceMetricLabel;
    private JLabel linkageMethodLabel;
    private JLabel totalSplitSizeLabel;
    private JLabel splitDistanceDistLabel;
    private JLabel transformDistLabel;

    /**
     * row only chooses the separator title; the controls are the same for rows and columns.
     */
    public GapMapOptions(boolean row) {
        this.splitListener = new SplitListener() {
            public void splitChanged(SplitEvent e) {
                updateImage();
            }
        };

        addComponentListener(new ComponentListener() {

            public void componentShown(ComponentEvent e) {
                if (splittable != null && !splitListenerAdded) {
                    splittable.addSplitListener(splitListener);
                    splitListenerAdded = true;
                }
            }

            public void componentResized(ComponentEvent e) {
            }

            public void componentMoved(ComponentEvent e) {
            }

            // Hiding always removes the listener, so no histogram redraws run while the panel is
            // not visible.
            public void componentHidden(ComponentEvent e) {
                if (splittable != null) {
                    splittable.removeSplitListener(splitListener);
                    splitListenerAdded = false;
                }
            }
        });

        FormBuilder formBuilder = new FormBuilder(this);

        formBuilder.addSeparator((row ? "Row" : "Column") + " Dendrogram Gap Map Settings");
        formBuilder.nextRow();

        this.scaleSplitsToDistanceCheckBox = new JCheckBox("Scale gaps to distance", false);
        scaleSplitsToDistanceCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The handlers in this constructor call splittable with no null check, so
                // setSplittable must run before the user can change a control.
                boolean scale = scaleSplitsToDistanceCheckBox.isSelected();

                setScaleSplitsEnabled(scale);
                splittable.setScaleSplitsToDistance(scale);
                splittable.split();
            }
        });
        formBuilder.addSpanned(this.scaleSplitsToDistanceCheckBox);
        formBuilder.nextRow();

        // The items are fresh instances, so setSplittable matches the Splittable's distance
        // function to an item by toString rather than by identity.
        this.distanceMetricComboBox = UIUtil.createComboBox(new DefaultComboBoxModel(new DistanceFunction[] {
            new CityBlock(),
            new Euclidean(),
            new KendallsDistance(),
            new Correlation(),
            new Spearman()}));

        this.distanceMetricLabel = formBuilder.addLabel("Distance metric:");
        formBuilder.add(this.distanceMetricComboBox);

        this.distanceMetricComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                splittable.setDistanceFunction((DistanceFunction) distanceMetricComboBox.getSelectedItem());
                splittable.split();
            }
        });

        this.linkageComboBox = UIUtil.createComboBox(new DefaultComboBoxModel(new LinkageMethod[] {
                LinkageMethod.AVERAGE_LINKAGE,
                LinkageMethod.COMPLETE_LINKAGE,
                LinkageMethod.SINGLE_LINKAGE}));

        formBuilder.nextRow();
        this.linkageMethodLabel = formBuilder.addLabel("Method to calculate distance between clusters:");
        formBuilder.add(this.linkageComboBox);

        this.linkageComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                splittable.setLinkageMethod((LinkageMethod) linkageComboBox.getSelectedItem());
                splittable.split();
            }
        });

        this.totalSplitPixelsSlider = new JSlider();
        // Fires on every step of a drag as well as on release, and each step sets the pixel size
        // and re-splits.
        this.totalSplitPixelsSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                int value = totalSplitPixelsSlider.getValue();
                splittable.setSplitPixelSize(value);
                splittable.split();
            }
        });

        formBuilder.nextRow();
        this.totalSplitSizeLabel = formBuilder.addLabel("Total gap size:");
        formBuilder.add(this.totalSplitPixelsSlider);


        ButtonGroup buttonGroup = new ButtonGroup();
        noneButton = new JRadioButton("None", true);
        log2Button = new JRadioButton("Log 2");
        buttonGroup.add(noneButton);
        buttonGroup.add(log2Button);

        formBuilder.nextRow();
        this.transformDistLabel = formBuilder.addLabel("Transform distance:");
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // None passes null to remove the distance adjustment, while Log 2 installs a new
                // LogScale on every click.
                if (e.getSource() == noneButton) {
                    splittable.setAdjustDistancesFunction(null);
                } else if (e.getSource() == log2Button) {
                    splittable.setAdjustDistancesFunction(new LogScale());
                }

                // re-split
                splittable.split();
            }
        };

        noneButton.addActionListener(l);
        log2Button.addActionListener(l);
        formBuilder.add(noneButton);
        formBuilder.nextSmallRow();
        formBuilder.add(log2Button);

        // A disabled panel shows only its background; with no image yet, "Drawing..." appears only
        // while a draw is running, otherwise the panel stays blank.
        this.distributionPanel = new JPanel() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                if (isEnabled()) {
                    if (distributionImage != null) {
                        g.drawImage(distributionImage, 0, 0, null);
                    } else if (drawingImage) {
                        String s = "Drawing...";
                        g.drawString(s, getWidth() / 2 - g.getFontMetrics().stringWidth(s) / 2, getHeight() / 2 + g.getFontMetrics().getAscent() / 2);
                    }
                }
            }
        };

        this.distributionPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        // Same 100 by 50 size as the image from createImage, which is drawn at its natural size
        // from the top-left corner.
        this.distributionPanel.setPreferredSize(new Dimension(100, 50));

        formBuilder.nextRow();
        this.splitDistanceDistLabel = formBuilder.addLabel("Gap distance distribution:");
        formBuilder.add(distributionPanel);

        // Starts with every control except the checkbox disabled, matching the checkbox's
        // unchecked initial state.
        setScaleSplitsEnabled(false);
    }

    public void configureValues() {
        this.distributionPanel.repaint();
        updateImage();
    }

    /**
     * The listener comes off the previous Splittable before the switch, so the old one no longer
     * triggers redraws.
     */
    public void setSplittable(Splittable spittable) {
        if (splittable != null) {
            splittable.removeSplitListener(splitListener);
        }

        this.splittable = spittable;

        if (splittable != null) {
            splittable.addSplitListener(splitListener);
            splitListenerAdded = true;

            // Changing the selection fires the combo box's item listener, which writes the item
            // back and calls split(), so binding can itself trigger splits.
            linkageComboBox.setSelectedItem(spittable.getLinkageMethod());

            DistanceFunction distanceFunction = spittable.getDistanceFunction();

            int index = 0;
            for (int i = 0, size = distanceMetricComboBox.getItemCount(); i < size; i++) {
                // If no item's toString matches, index stays 0 and City Block is selected.
                if (distanceMetricComboBox.getItemAt(i).toString().equals(distanceFunction.toString())) {
                    index = i;
                    break;
                }
            }

            distanceMetricComboBox.setSelectedIndex(index);

            updateImage();

            // Read before the range changes, because setMinimum and setMaximum fire the change
            // listener. For a fresh slider at 50 in 0 to 100, setMinimum(10) would write 50 into
            // the Splittable and split. setValue then restores the saved size, clamped to 10 to
            // 1000.
            int splitPixelSize = spittable.getSplitPixelSize();
            totalSplitPixelsSlider.setMinimum(10);
            totalSplitPixelsSlider.setMaximum(1000);
            totalSplitPixelsSlider.setValue(splitPixelSize);
        }
    }


    /**
     * Returns null when there is no Splittable or no split distances, which leaves the panel
     * without an image.
     */
    private Image createImage() {
        if (splittable == null) {
            return null;
        }

        float values[][] = new float[1][];
        values[0] = splittable.getSplitDistances();
        if (values[0] == null) return null;

        BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2 = image.createGraphics();
        g2.setColor(getBackground());
        g2.fillRect(0, 0, image.getWidth(), image.getHeight());
        g2.setColor(Color.BLACK);

        CoordinateMapper coordinateMapper = new WorldCoordinateMapper();
        // The distances form a one-row dataset that is binned into a 10-bin histogram.
        DefaultHistogramChartSeries histSeries = DefaultHistogramChartSeries.createInstance(new RowMajorArray2DDataset("", values), 10, Float.NaN, Float.NaN);
        DefaultXYChartDataset chartDataset = new DefaultXYChartDataset(histSeries);

        float xmax = chartDataset.getXMax();
        float xmin = chartDataset.getXMin();

        // Equal distances make the x range zero wide, so each end moves out by 5% of its own
        // value: all distances 2.0 give a range of 1.9 to 2.1.
        if (xmin == xmax) {
            float delta = .05f;
            xmin -= delta * xmin;
            xmax += delta * xmax;
        }

        coordinateMapper.setXMax(xmax);
        coordinateMapper.setXMin(xmin);
        coordinateMapper.setYMax(chartDataset.getYMax());
        coordinateMapper.setYMin(chartDataset.getYMin());
        // The pixel scales match the 100 by 50 image, so the histogram fills the whole image.
        coordinateMapper.setXPixelScale(100);
        coordinateMapper.setYPixelScale(50);

        ChartRenderer histogramPainter = new BarRenderer(false);
        histogramPainter.paint(chartDataset, 0, g2, coordinateMapper);

        g2.dispose();

        return image;
    }

    private void setScaleSplitsEnabled(boolean enabled) {
        distanceMetricLabel.setEnabled(enabled);
        linkageMethodLabel.setEnabled(enabled);
        linkageComboBox.setEnabled(enabled);
        totalSplitSizeLabel.setEnabled(enabled);
        totalSplitPixelsSlider.setEnabled(enabled);
        log2Button.setEnabled(enabled);
        noneButton.setEnabled(enabled);
        splitDistanceDistLabel.setEnabled(enabled);
        transformDistLabel.setEnabled(enabled);
        distanceMetricComboBox.setEnabled(enabled);
        distanceMetricLabel.setEnabled(enabled);
        distributionPanel.setEnabled(enabled);
    }

    /**
     * While an earlier draw is still running, this asks it to draw again when done. Otherwise
     * createImage runs on a new thread, off the event thread, and the panel repaints when it
     * finishes.
     */
    private void updateImage() {
        // The check and the set happen under one lock, so two callers cannot both start a worker
        // thread.
        synchronized (drawLock) {
            if (drawingImage) {
                redrawPending = true;
                return;
            }
            drawingImage = true;
        }

        // draw the distribution image in a background thread
        new Thread() {
            public void run() {
                boolean again;
                do {
                    synchronized (drawLock) {
                        // Clearing the flag before each pass means any request that arrives during
                        // createImage triggers exactly one more pass.
                        redrawPending = false;
                    }
                    distributionImage = createImage();
                    // repaint only queues a paint on the event thread, which then reads
                    // distributionImage.
                    distributionPanel.repaint();
                    synchronized (drawLock) {
                        // drawingImage is cleared in the same locked block that sees no pending
                        // request, so a request cannot slip in between the check and the clear and
                        // get lost.
                        again = redrawPending;
                        if (!again) {
                            drawingImage = false;
                        }
                    }
                } while (again);
            }
        }.start();
    }
}
