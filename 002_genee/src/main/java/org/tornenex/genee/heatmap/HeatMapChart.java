/*
 * Draws a strip of small charts beside a heat map, one chart per requested numeric metadata field,
 * with each item lined up on the center of its heat map row (row chart) or column (column chart).
 * Project change events rebuild the datasets and renderers in createChartDatasets. Layout change
 * events from the shared SizesAndPositions only drop the cached image. paintComponent renders the
 * visible part into an offscreen image through internalDraw and reuses that image until the view,
 * the visible index range or the colors change, while draw renders straight onto a caller's
 * graphics. Renderers call back into this class for colors, sizes, shapes and strokes.
 */
package org.tornenex.genee.heatmap;

import gnu.trove.list.array.TIntArrayList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.tornenex.genee.category.QualitativeColorSchemes;
import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.category.VectorVisualMapper;
import org.tornenex.genee.chart.AbstractXYChartSeries;
import org.tornenex.genee.chart.BarRenderer;
import org.tornenex.genee.chart.ChartPropertiesSupplier;
import org.tornenex.genee.chart.ChartRenderer;
import org.tornenex.genee.chart.ChartSelectionModel;
import org.tornenex.genee.chart.DefaultXYChartDataset;
import org.tornenex.genee.chart.DefaultXYChartSeries;
import org.tornenex.genee.chart.LineAndShapeRenderer;
import org.tornenex.genee.chart.RangeRenderer;
import org.tornenex.genee.chart.ShapeUtil;
import org.tornenex.genee.chart.SlicedXYChartDataset;
import org.tornenex.genee.chart.XYChartDataset;
import org.tornenex.genee.chart.XYChartSeries;
import org.tornenex.genee.gui.Drawable;
import org.tornenex.genee.gui.Highlighter;
import org.tornenex.genee.gui.TableToolTip;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataModelColumnView;
import org.tornenex.genee.matrix.Vector;

public class HeatMapChart extends JComponent implements HeatMapDrawable, ChartPropertiesSupplier, Drawable, TableToolTip {

    /**
     * Kept parallel to renderers: dataset i is painted by renderers.get(i), and
     * createChartDatasets rebuilds both lists together. It starts empty so that autoscale and
     * preferred-size queries work before any datasets are built.
     */
    private List<XYChartDataset> chartDatasets = Collections.emptyList();
    /**
     * The project's row or column color model, used by getItemColor when no explicit chart color
     * is enabled.
     */
    private VectorColorModel colorModel;
    /**
     * Maps data values to pixels; one axis is overridden in the constructor so that an index lands
     * on the center of its heat map cell.
     */
    private WorldCoordinateMapper coordinateMapper;
    /**
     * Offscreen copy of the visible area, reused only while validImage is true and visibleRect,
     * priorLeftOrTop and priorRightOrBottom still match the current view.
     */
    private Image image;
    private boolean isRowChart;
    /**
     * Requested field names; only those that exist, are numeric and carry a "Chart Style" are
     * charted, and the first name also picks the field shown in tooltips.
     */
    private List<String> metadataColumnNames;
    /**
     * After createChartDatasets this is a column view over the charted fields only, so entry i
     * belongs to chartDatasets entry i.
     */
    private MetadataModel metadataModel;
    /**
     * First and last visible index used for the cached image; both are -1 until the first image is
     * built.
     */
    private int priorLeftOrTop = -1;
    private int priorRightOrBottom = -1;
    private Project project;
    private ProjectListener projectListener;
    private ArrayList<ChartRenderer> renderers;
    private SizesAndPositionsListener sizesAndPositionsListener;
    private Stroke stroke = new BasicStroke();
    /**
     * When false, the next paintComponent rebuilds image; cleared by invalidateImage, by the popup
     * actions and by the geometry checks in paintComponent.
     */
    private boolean validImage;
    /**
     * Shared with the heat map; cell positions and the uniform cell size come from here, so both
     * stay aligned.
     */
    private SizesAndPositions viewSizesAndPositions;
    /**
     * Visible rectangle at the moment the image was built, and also the offset used to translate
     * drawing into that image.
     */
    private Rectangle visibleRect = new Rectangle();

    @Override
    public void redraw() {
        // The cache is dropped before repaint so that the repaint rebuilds the image instead of
        // reusing a stale one.
        invalidateImage();
        revalidate();
        repaint();
    }

    /**
     * The listeners are created before setProject, because setProject registers projectListener
     * and fires it once to build the datasets. isRowChart fixes the orientation: a row chart puts
     * data values on X and row indices on Y, and a column chart does the inverse.
     */
    public HeatMapChart(final Project project, final SizesAndPositions viewSizesAndPositions, List<String> metadataColumnNames, final boolean isRowChart) {
        this.isRowChart = isRowChart;
        this.metadataColumnNames = metadataColumnNames;
        this.viewSizesAndPositions = viewSizesAndPositions;

        // A zero minimum lets the surrounding layout shrink the strip to nothing.
        setMinimumSize(new Dimension(0, 0));
        setBackground(Color.WHITE);

        sizesAndPositionsListener = new SizesAndPositionsListener() {
            @Override
            public void sizesAndPositionsChanged(SizesAndPositionsEvent e) {
                // Layout changes clear the cache, since cell sizes and positions are baked into
                // the image even when the visible rectangle and index range stay the same.
                invalidateImage();
                revalidate();
                repaint();
            }
        };
        // addNotify registers this listener again but removes it first, so it is never held twice.
        viewSizesAndPositions.addSizesAndPositionsListener(sizesAndPositionsListener);

        projectListener = new ProjectListener() {
            @Override
            public void projectChanged(ProjectEvent e) {
                // A null event, sent by setProject, always rebuilds; otherwise only changes on
                // this chart's own axis do, meaning row changes for a row chart and column changes
                // for a column chart.
                if (e == null || (isRowChart && e.isRowChanged()) || (!isRowChart && e.isColumnChanged())) {
                    createChartDatasets();
                    invalidateImage();
                    revalidate();
                    repaint();
                }
            }
        };

        // The mapped coordinate is a row or column index, hence the cast to int.

        if (isRowChart) {
            coordinateMapper = new WorldCoordinateMapper() {
                @Override
                public float yToPix(float y) {
                    // Only the index axis is overridden; the value axis keeps the inherited
                    // mapping. Example: index 3 at position 60 with cell size 20 maps to pixel 70,
                    // the middle of the cell.
                    return viewSizesAndPositions.getPosition((int) y) + viewSizesAndPositions.getSize() / 2f;
                }
            };
        } else {
            coordinateMapper = new WorldCoordinateMapper() {
                @Override
                public float xToPix(float x) {
                    return viewSizesAndPositions.getPosition((int) x) + viewSizesAndPositions.getSize() / 2f;
                }
            };
        }
        // The gutters start at zero; internalDraw sets the gutters on the value axis before each
        // render.
        coordinateMapper.setBottomGutter(0.0f);
        coordinateMapper.setTopGutter(0);
        coordinateMapper.setLeftGutter(0);
        coordinateMapper.setRightGutter(0);

        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            // The popup reads and writes the color properties of metadataModel entry 0 only. The
            // checkbox is checked whenever "Chart Color Enabled" is not TRUE, which includes the
            // case where the property is unset.
            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    final JPopupMenu popupMenu = new JPopupMenu();

                    final Boolean colorEnabled = (Boolean) metadataModel.get(0).getProperty("Chart Color Enabled");
                    final Color color = (Color) metadataModel.get(0).getProperty("Chart Color");

                    final JCheckBoxMenuItem useAnnotationColorsMenuItem = new JCheckBoxMenuItem("Use Annotation Colors", !Boolean.TRUE.equals(colorEnabled));
                    final JMenuItem chooseColorMenuItem = new JMenuItem("Choose Chart Color\u2026");

                    chooseColorMenuItem.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // The dialog opens on the current chart color; a null result leaves
                            // both the properties and the image unchanged.
                            Color c = UIUtil.showColorDialog(HeatMapChart.this, "Chart Color", color);
                            if (c != null) {
                                // Choosing a color also turns the chart color on, so that
                                // getItemColor uses it at once.
                                metadataModel.get(0).setProperty("Chart Color Enabled", true);
                                metadataModel.get(0).setProperty("Chart Color", c);
                                // Only the cache is dropped; the datasets stay as they are, since
                                // colors are looked up at render time through getItemColor.
                                validImage = false;
                                repaint();
                            }
                        }
                    });

                    useAnnotationColorsMenuItem.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Checked means annotation colors, so the stored flag is the inverse
                            // of the selection.
                            metadataModel.get(0).setProperty("Chart Color Enabled", !useAnnotationColorsMenuItem.isSelected());
                            validImage = false;
                            repaint();
                        }
                    });

                    popupMenu.add(useAnnotationColorsMenuItem);
                    popupMenu.add(chooseColorMenuItem);

                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        // This call comes last, after all fields and listeners exist, because it registers
        // projectListener and fires it to build the datasets.
        setProject(project);
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // addNotify can run several times as the component is added and removed; removeNotify
        // undoes these registrations, and the remove-then-add pattern keeps exactly one
        // registration of each listener.
        UIUtil.registerToolTip(this);
        getParent().setBackground(Color.WHITE);
        if (project != null) {
            project.removeProjectListener(projectListener);
            project.addProjectListener(projectListener);
        }
        if (viewSizesAndPositions != null) {
            viewSizesAndPositions.removeSizesAndPositionsListener(sizesAndPositionsListener);
            viewSizesAndPositions.addSizesAndPositionsListener(sizesAndPositionsListener);
        }

    }

    /**
     * Because translate is false, internalDraw charts every dataset whole and leaves the left and
     * right indices unused. The value-axis extent is clip.width for a row chart and clip.height
     * for a column chart.
     */
    @Override
    public void draw(Graphics g, Rectangle clip) {
        int left  = HeatMapElementPanel.getLeft (clip, viewSizesAndPositions);
        int right = HeatMapElementPanel.getRight(project.getViewColumnCount(), clip, viewSizesAndPositions);
        internalDraw((Graphics2D) g, left, right, (isRowChart ? clip.width : clip.height), false);
    }

    /**
     * The autoscale bounds span all datasets, so every field in the strip shares one scale. With
     * no datasets, the maximum stays -Float.MAX_VALUE and the minimum +Float.MAX_VALUE, leaving
     * min above max.
     */
    public float getAutoscaleXMax() {
        float max = -Float.MAX_VALUE;
        for (XYChartDataset d : chartDatasets) {
            max = Math.max(d.getXMax(), max);
        }
        return max;
    }

    public float getAutoscaleXMin() {
        float min = +Float.MAX_VALUE;
        for (XYChartDataset d : chartDatasets) {
            min = Math.min(d.getXMin(), min);
        }
        return min;
    }

    public float getAutoscaleYMax() {
        float max = -Float.MAX_VALUE;
        for (XYChartDataset d : chartDatasets) {
            max = Math.max(d.getYMax(), max);
        }
        return max;
    }

    public float getAutoscaleYMin() {
        float min = +Float.MAX_VALUE;
        for (XYChartDataset d : chartDatasets) {
            min = Math.min(d.getYMin(), min);
        }
        return min;
    }

    // HeatMapDrawable interface

    @Override
    public float getBarSize(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
        // Bars are one heat map cell thick, taken from the shared uniform cell size.
        return viewSizesAndPositions.getSize();
    }

    public WorldCoordinateMapper getCoordinateMapper() {
        return coordinateMapper;
    }

    // Drawable interface

    @Override
    public Dimension getDrawableSize() {
        // While the component is shown, the value axis takes its visible extent and the index axis
        // takes the full cell extent without the border. As a result, the drawing covers every row
        // or column but is only as wide or tall as the visible strip. Off screen, the preferred
        // size is used as is.
        Dimension size = getPreferredSize();
        if (isShowing()) {
            if (isRowChart) {
                size.width  = getVisibleRect().width;
                size.height = HeatMapPanel.getSizeNoBorder(viewSizesAndPositions);
            } else {
                size.height = getVisibleRect().height;
                size.width  = HeatMapPanel.getSizeNoBorder(viewSizesAndPositions);
            }
        }
        return size;
    }

    @Override
    public float getGutter() {
        return 0;
    }

    @Override
    public Color getItemColor(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
        // The metadataModel entry at seriesIndex supplies the flag. When the flag is enabled, its
        // stored color is used, falling back to the first ten-color entry if none is stored.
        // Otherwise the entry's own value at the item's index goes through the color model. The
        // index is read from Y on a row chart and from X on a column chart, because createSeries
        // puts the index there. For example, a row chart item with y = 4 is colored by the value
        // in row 4.
        Boolean colorEnabled = (Boolean) metadataModel.get(seriesIndex).getProperty("Chart Color Enabled");
        if (Boolean.TRUE.equals(colorEnabled)) {
            Color color = (Color) metadataModel.get(seriesIndex).getProperty("Chart Color");
            return color != null ? color : QualitativeColorSchemes.getTenColor(0);
        } else {
            if (isRowChart) {
                return colorModel.getMappedValue(metadataModel.get(seriesIndex), metadataModel.get(seriesIndex).getValue((int) chartDataset.getY(seriesIndex, itemIndex)));
            } else {
                return colorModel.getMappedValue(metadataModel.get(seriesIndex), metadataModel.get(seriesIndex).getValue((int) chartDataset.getX(seriesIndex, itemIndex)));
            }
        }
    }

    @Override
    public Shape getItemShape(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex, float pointSize) {
        // Every item uses shape 0 from ShapeUtil, scaled to pointSize.
        return ShapeUtil.getShape(0, pointSize);
    }

    @Override
    public float getItemSize(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
        return viewSizesAndPositions.getSize();
    }

    @Override
    public Stroke getItemStroke(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
        return stroke;
    }

    public List<String> getMetadataColumnNames() {
        return metadataColumnNames;
    }

    @Override
    public Dimension getPreferredSize() {
        // The index-axis length follows the heat map. The value axis is 60 pixels when there is
        // something to chart and 0 otherwise, which collapses an empty strip.
        int widthOrHeight = HeatMapPanel.getSize(viewSizesAndPositions);
        // Nominal width (row chart) or height (column chart) of the chart strip.
        int w = 60;
        if (chartDatasets == null || chartDatasets.size() == 0) {
            return isRowChart ? new Dimension(0, widthOrHeight) : new Dimension(widthOrHeight, 0);
        } else {
            return isRowChart ? new Dimension(w, widthOrHeight) : new Dimension(widthOrHeight, w);
        }
    }

    @Override
    public Stroke getSeriesStroke(XYChartDataset chartDataset, int datasetIndex, int seriesIndex) {
        return stroke;
    }

    @Override
    public List<Map.Entry> getTableToolTipText(MouseEvent e) {
        List<Map.Entry> entries = new ArrayList<Map.Entry>();
        if (isRowChart) {
            // The mouse Y on a row chart, or X on a column chart, picks the indices under the
            // pointer. Each index adds the tooltip entries for the first requested field, passed
            // as row metadata with column -1.
            int[] indices = DefaultSizesAndPositions.getIndices(viewSizesAndPositions, e.getY());
            Dataset dataset = project.getSortedFilteredDataset();
            String metadataName = metadataColumnNames.get(0);
            for (int index : indices) {
                entries.addAll(DatasetUtil.getToolTipText(dataset, index, -1, metadataName, null));
            }
        } else {
            // Same lookup along X, passing the field as column metadata with row -1.
            int[] indices = DefaultSizesAndPositions.getIndices(viewSizesAndPositions, e.getX());
            StringBuilder buf = new StringBuilder();
            buf.append("<html>");
            Dataset dataset = project.getSortedFilteredDataset();
            String metadataName = metadataColumnNames.get(0);
            for (int index : indices) {
                entries.addAll(DatasetUtil.getToolTipText(dataset, -1, index, null, metadataName));
            }
        }
        return entries;
    }

    /**
     * Nothing to set up, because this chart keeps no selection state.
     */
    @Override
    public void init(ChartSelectionModel chartSelectionModel, int width, int height) {
    }

    /**
     * This only clears the flag; callers must trigger the repaint themselves.
     */
    public void invalidateImage() {
        validImage = false;
    }

    @Override
    public boolean isSelected(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
        // There is no selection, so renderers see every item as unselected and the selection as
        // empty.
        return false;
    }

    @Override
    public boolean isSelectionEmpty() {
        return true;
    }

    @Override
    public boolean isSizeBySeries() {
        return false;
    }

    @Override
    public void removeNotify() {
        // This undoes the registrations made in addNotify, so a detached chart no longer reacts to
        // project or layout changes.
        super.removeNotify();
        if (project != null) {
            project.removeProjectListener(projectListener);
        }
        if (viewSizesAndPositions != null) {
            viewSizesAndPositions.removeSizesAndPositionsListener(sizesAndPositionsListener);
        }
        UIUtil.unregisterToolTip(this);
    }

    /**
     * The color, shape and size setters from the supplier interface are ignored. This chart takes
     * these from the metadata and from the shared cell size instead.
     */
    @Override
    public void setColorByChartHighlighter(Highlighter highlighter) {
    }

    @Override
    public void setColorBySeries(boolean b) {
    }

    @Override
    public void setColorByVector(Vector vector) {
    }

    @Override
    public void setColorModel(VectorColorModel colorModel) {
    }

    @Override
    public void setDefaultColor(Color defaultChartColor) {
    }

    /**
     * Moves the listener from the old project to the new one and picks the color model for this
     * chart's orientation. It then fires the listener with null, which always passes its filter
     * and rebuilds. Setting null only detaches; the previous datasets and color model are kept.
     */
    public void setProject(Project project) {
        if (this.project != null) {
            this.project.removeProjectListener(projectListener);
        }

        this.project = project;

        if (project != null) {
            colorModel = isRowChart ? project.getRowColorModel() : project.getColumnColorModel();
            project.addProjectListener(projectListener);
            // Builds the datasets right away, so that the preferred size and the first paint
            // already see them.
            projectListener.projectChanged(null);
        }

        revalidate();
        repaint();
    }

    @Override
    public void setShapeByChartHighlighter(Highlighter highlighter) {
    }

    @Override
    public void setShapeBySeries(boolean b) {
    }

    @Override
    public void setShapeByVector(Vector shapeByVector, VectorVisualMapper<Integer> vectorShapeModel) {
    }

    @Override
    public void setSizeByChartHighlighter(Highlighter highlighter) {
    }

    @Override
    public void setSizeBySeries(boolean b) {
    }

    @Override
    public void setSizeByVector(Vector sizeByVector, Map<Object, Float> valueToSize) {
    }

    /**
     * The image exactly covers the visible rectangle, so it is rebuilt whenever that rectangle
     * moves or resizes, or when the visible index range changes.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle currentVisibleRect = getVisibleRect();
        // Nothing of the strip is in view (e.g. while the heat map is drawn into an image, where
        // the strip is drawn whole through draw).
        if (currentVisibleRect.isEmpty()) {
            return;
        }

        // Any change of position or size invalidates the image, because both its offset and its
        // dimensions come from visibleRect.
        if (validImage) {
            if (currentVisibleRect.height != visibleRect.height ||
                    currentVisibleRect.y != visibleRect.y ||
                    currentVisibleRect.width != visibleRect.width ||
                    currentVisibleRect.x != visibleRect.x) {
                validImage = false;
            }
        }


        // The visible index range along the chart's index axis: columns from left to right on a
        // column chart, rows from top to bottom on a row chart.
        int tmpLeftOrTop;
        int tmpRightOrBottom;
        if (!isRowChart) {
            tmpLeftOrTop = HeatMapElementPanel.getLeft(currentVisibleRect, viewSizesAndPositions);
            tmpRightOrBottom = HeatMapElementPanel.getRight(project.getViewColumnCount(), currentVisibleRect, viewSizesAndPositions);
        } else {
            tmpLeftOrTop = HeatMapElementPanel.getTop(project.getViewRowCount(), currentVisibleRect, viewSizesAndPositions);
            tmpRightOrBottom = HeatMapElementPanel.getBottom(project.getViewRowCount(), currentVisibleRect, viewSizesAndPositions);
        }

        // Checked separately, because the range also depends on the row or column count and not
        // only on the rectangle.
        if (validImage) {
            if (tmpLeftOrTop != priorLeftOrTop || tmpRightOrBottom != priorRightOrBottom) {
                validImage = false;
            }
        }

        if (!validImage) {
            // The state is saved before drawing, so that the checks on the next paint refer to
            // this image.
            validImage = true;
            visibleRect = currentVisibleRect;
            priorLeftOrTop = tmpLeftOrTop;
            priorRightOrBottom = tmpRightOrBottom;
            // Example: a visible rect at (0, 200) of size 60x300 gives a 60x300 image.
            // internalDraw translates by -200, so content at y = 200 lands on image row 0, and the
            // drawImage call below puts it back at y = 200.
            image = new BufferedImage(visibleRect.width, visibleRect.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D imageGraphics = (Graphics2D) image.getGraphics();
            // The value-axis extent is the visible width for a row chart and the visible height
            // for a column chart.
            internalDraw(imageGraphics, tmpLeftOrTop, tmpRightOrBottom, (isRowChart ? getVisibleRect().width : getVisibleRect().height), true);
            imageGraphics.dispose();
        }

        g.drawImage(image, visibleRect.x, visibleRect.y, null);
    }

    /**
     * Rebuilds metadataModel, chartDatasets and renderers together so that their indices line up.
     * Data comes from the sorted, filtered dataset, so positions follow the heat map's current
     * order.
     */
    private void createChartDatasets() {
        metadataModel = isRowChart ?
                project.getSortedFilteredDataset().getRowMetadata() :
                project.getSortedFilteredDataset().getColumnMetadata();

        // Keep only the requested columns that are numeric and have a chart style.

        TIntArrayList indices = new TIntArrayList();
        final int columnNameCount = metadataColumnNames.size();
        for (int i = 0; i < columnNameCount; i++) {
            String name = metadataColumnNames.get(i);
            // Names that are not found (-1) are skipped; a repeated name adds the same field
            // twice.
            int index = metadataModel.getColumnIndex(name);
            if (index != -1) {
                Vector v = metadataModel.get(index);
                if (IOUtil.isNumber(v.getColumnClass()) && v.getProperty("Chart Style") != null) {
                    indices.add(index);
                }
            }
        }

        // The view keeps the order of indices, so the charts follow the order of
        // metadataColumnNames.
        metadataModel = new MetadataModelColumnView(metadataModel, indices.toArray());

        chartDatasets = new ArrayList<XYChartDataset>();
        renderers = new ArrayList<ChartRenderer>();
        final int metadataCount = metadataModel.getMetadataCount();
        for (int metadataIndex = 0; metadataIndex < metadataCount; metadataIndex++) {
            // Styles select renderers: STYLE_BARS or null gives bars, STYLE_RANGE_HORIZONTAL gives
            // ranges, STYLE_LINES gives lines and STYLE_POINTS gives points. Any other value gives a
            // line-and-shape renderer with both flags off.
            Integer style = (Integer) metadataModel.get(metadataIndex).getProperty("Chart Style");
            if (style == null) {
                style = MetadataUtil.STYLE_BARS;
            }
            ChartRenderer renderer;
            if (style == MetadataUtil.STYLE_BARS) {
                BarRenderer barRenderer = new BarRenderer(false);
                if (isRowChart) {
                    // On a row chart the values lie on X, so bars run horizontally.
                    barRenderer.setHorizontal(true);
                }
                renderer = barRenderer;
            } else if (style == MetadataUtil.STYLE_RANGE_HORIZONTAL) {
                renderer = new RangeRenderer();
            } else {
                LineAndShapeRenderer lineAndShapeRenderer = new LineAndShapeRenderer();
                lineAndShapeRenderer.setProperty("lines",  MetadataUtil.STYLE_LINES == style);
                lineAndShapeRenderer.setProperty("points", MetadataUtil.STYLE_POINTS == style);
                renderer = lineAndShapeRenderer;
            }
            XYChartSeries series = createSeries(metadataModel.get(metadataIndex), style);
            DefaultXYChartDataset chartDataset = new DefaultXYChartDataset();
            chartDataset.addSeries(series);
            if (isRowChart) {
                // Bar datasets are stretched so that bars start at zero. For example, values from
                // 3 to 8 get a minimum of 0, and values from -5 to -1 get a maximum of 0.
                // Mixed-sign data already contains 0, and other styles keep their data range.
                if (chartDataset.getXMin() > 0 && chartDataset.getXMax() > 0 && MetadataUtil.STYLE_BARS == style) {
                    chartDataset.setXMin(0f);
                } else if (chartDataset.getXMax() < 0 && MetadataUtil.STYLE_BARS == style) {
                    chartDataset.setXMax(0f);
                }
            } else {
                if (chartDataset.getYMin() > 0 && chartDataset.getYMax() > 0 && MetadataUtil.STYLE_BARS == style) {
                    chartDataset.setYMin(0f);
                } else if (chartDataset.getYMax() < 0 && MetadataUtil.STYLE_BARS == style) {
                    chartDataset.setYMax(0f);
                }

            }
            // Renderers call back here for item colors, sizes, shapes and strokes.
            renderer.setChartPropertiesSupplier(this);
            renderers.add(renderer);
            chartDatasets.add(chartDataset);
        }
    }

    /**
     * Each value is a FloatRange drawn from its min (XStart) to its max (X) at Y equal to its
     * index, on both row and column charts. A null value gives NaN for both ends.
     */
    private XYChartSeries createRangeSeries(final Vector vector) {
        AbstractXYChartSeries series = new AbstractXYChartSeries(vector.getName()) {
            @Override
            public int getItemCount() {
                return vector.size();
            }

            @Override
            public float getX(int index) {
                FloatRange range = (FloatRange) vector.getValue(index);
                return range != null ? range.getMax() : Float.NaN;
            }

            @Override
            public float getXStart(int index) {
                FloatRange range = (FloatRange) vector.getValue(index);
                return range != null ? range.getMin() : Float.NaN;
            }

            @Override
            public float getY(int index) {
                return index;
            }
        };
        // The X bounds come from the data; the Y bounds are set to 0 through size so that they
        // cover every index, for example 0 to 10 for ten values.
        series.autoscaleX();
        series.setYMin(0);
        series.setYMax(vector.size());
        return series;
    }

    private XYChartSeries createSeries(Vector vector, int style) {

        if (style == MetadataUtil.STYLE_RANGE_HORIZONTAL) {
            return createRangeSeries(vector);
        } else {

            DefaultXYChartSeries series = new DefaultXYChartSeries(vector.getName(), vector.size());

            // A non-Number column class gives an empty series. A null value becomes NaN, so the
            // item still keeps its index.
            if (Number.class.isAssignableFrom(vector.getColumnClass())) {
                int count = vector.size();
                for (int j = 0; j < count; j++) {
                    Number value =  (Number) vector.getValue(j);
                    float val = (value != null ? value.floatValue() : Float.NaN);
                    float x, y;
                    // On a row chart the value goes on X and the index on Y, on a column chart the inverse
                    if (isRowChart) {
                        x = val;
                        y = j;
                    } else {
                        x = j;
                        y = val;
                    }
                    series.add(x, y);
                }
            }

            return series;
        }
    }

    /**
     * Order of work: set the shared bounds, set the gutters, choose full or sliced datasets, set
     * the pixel scale, then paint each dataset with its renderer. A null metadataModel, meaning no
     * datasets have been built yet, returns before anything is painted.
     */
    private void internalDraw(Graphics2D g, int leftOrTop, int rightOrBottom, int widthOrHeight, boolean translate) {

        g.setFont(getFont());
        g.setRenderingHints(UIUtil.RENDERING_HINTS);

        if (translate) {
            g.translate(-visibleRect.x, -visibleRect.y);
        }

        // Bounds span all datasets, so every field in the strip shares one value scale.
        coordinateMapper.setXMin(getAutoscaleXMin());
        coordinateMapper.setXMax(getAutoscaleXMax());
        coordinateMapper.setYMin(getAutoscaleYMin());
        coordinateMapper.setYMax(getAutoscaleYMax());

        // Check if any of the data to be rendered has the points style. If so we'll set a larger gutter.
        boolean points = false;
        if (metadataModel == null) {
            return;
        }
        final int metadataCount = metadataModel.getMetadataCount();
        for (int metadataIndex = 0; metadataIndex < metadataCount && !points; metadataIndex++) {
            Integer style = (Integer) metadataModel.get(metadataIndex).getProperty("Chart Style");
            if (style != null) {
                if (MetadataUtil.STYLE_POINTS == style) {
                    points = true;
                }
            }
        }
        // Example: with points and a cell size of 20, the gutter is 10; without points it starts
        // at 2 and is raised to 6 by the line below.
        float gutter = points ? viewSizesAndPositions.getSize() / 2f : 2;
        gutter = Math.max(6, gutter); // Keep at least a minimal gutter
        if (isRowChart) {
            coordinateMapper.setLeftGutter(gutter);
            coordinateMapper.setRightGutter(gutter);
        } else  {
            coordinateMapper.setTopGutter(gutter);
            coordinateMapper.setBottomGutter(gutter);
        }

        List<XYChartDataset> slicedList = new ArrayList<XYChartDataset>();
        // We take only the visible "slices" of the datasets if we are translating.
        if (translate && leftOrTop != -1) {
            for (XYChartDataset d : chartDatasets) {
                slicedList.add(new SlicedXYChartDataset(d, leftOrTop, rightOrBottom - leftOrTop));
            }
        } else {
            slicedList = chartDatasets;
        }

        int pixelSize = HeatMapPanel.getSize(viewSizesAndPositions);

        // Do the heavy work
        if (isRowChart) {
            // A row chart spans widthOrHeight pixels in X and the heat map size in Y; a column
            // chart is the inverse.
            coordinateMapper.setXYPixelScale(widthOrHeight, pixelSize);
        } else {
            coordinateMapper.setXYPixelScale(pixelSize, widthOrHeight);
        }
        for (int i = 0; i < slicedList.size(); i++) {
            // Renderer i pairs with dataset i, and i is passed on as the dataset index.
            ChartRenderer chartRenderer = renderers.get(i);
            chartRenderer.paint(slicedList.get(i), i, g, coordinateMapper);
        }
    }

    @Override
    public Color getDefaultColor() {
        // There is no default color; item colors come from getItemColor.
        return null;
    }
}
