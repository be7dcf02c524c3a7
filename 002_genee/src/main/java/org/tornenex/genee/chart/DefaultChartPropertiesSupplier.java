/*
 * Decides how each chart item is drawn: its color, shape, size and stroke. Each comes either from
 * a fixed default or, when a color-, shape- or size-by vector is set, from that vector's value,
 * looked up by series or by item index. The chart selection model passed to init and the three
 * highlighters decide which items count as selected and which are faded. init and setSizeByVector
 * both call updateSize, which derives the point, bar and size ranges from the plot's smaller side
 * and from the size map. Renderers call the get methods for each item while painting.
 */
package org.tornenex.genee.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Map;

import org.tornenex.genee.category.QualitativeColorSchemes;
import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.category.VectorShapeModel;
import org.tornenex.genee.category.VectorVisualMapper;
import org.tornenex.genee.gui.Highlighter;
import org.tornenex.genee.matrix.Vector;

/**
 * Default implementation of the {@link ChartPropertiesSupplier} interface.
 * Point shape, color, highlighting.
 */
public class DefaultChartPropertiesSupplier implements ChartPropertiesSupplier {
  /**
   * Stroke that getStroke uses for selected items when no size-by vector is set; it is twice the
   * width of DEFAULT_STROKE.
   */
  public static final Stroke DEFAULT_SELECTED_STROKE = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  public static final Stroke DEFAULT_STROKE = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

  /**
   * Alpha, out of 255, given to faded items in getItemColor, so they show as mostly transparent.
   */
  private static final int FADED_ALPHA = 60;

  private ChartSelectionModel chartSelectionModel;
  private Highlighter colorByChartHighlighter;
  /**
   * When true, the color-by vector is read at the series index, otherwise at the item index; see
   * getColorByItemIndex. shapeBySeries and sizeBySeries work the same way for their own vectors.
   */
  private boolean colorBySeries = true;
  private Vector colorByVector;
  private VectorColorModel colorModel;
  private Color defaultColor = QualitativeColorSchemes.getTenColor(0);

  /**
   * Shape index passed to ShapeUtil.getShape when no shape-by vector is set.
   */
  private int itemShape = 0;

  private float maxBarWidth;
  private float maxPointSize;
  private int maxStrokeSize = 9;

  private float minBarWidth;
  private float minPointSize = 2;
  private int minStrokeSize = 1;
  /**
   * Smaller of the width and height given to init; updateSize scales the point and bar sizes from
   * it.
   */
  private int minWidthHeight;

  private Highlighter shapeByChartHighlighter;
  private boolean shapeBySeries = true;
  private Vector shapeByVector;

  private Highlighter sizeByChartHighlighter;
  private boolean sizeBySeries = true;
  private Vector sizeByVector;
  /**
   * Maps each size-by vector value to the fraction used in getSize and getStroke. Every value the
   * vector can yield needs a key here, since the looked-up Float is multiplied directly.
   */
  private Map<Object, Float> valueToPercent;

  private VectorVisualMapper<Integer> vectorShapeModel;

  public DefaultChartPropertiesSupplier() {
  }

  public float getBarSize(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
    return getSize(chartDataset, datasetIndex, seriesIndex, itemIndex, minBarWidth, maxBarWidth);
  }

  public Highlighter getColorByChartHighlighter() {
    return colorByChartHighlighter;
  }

  public Color getDefaultColor() {
    return defaultColor;
  }

  /**
   * Margin kept so the largest point fits: half of maxPointSize plus 3, e.g. 8 when maxPointSize
   * is 10.
   */
  public float getGutter() {
    return maxPointSize / 2 + 3;
  }

  /**
   * An explicit selection comes first. When the selection model is non-empty, a selected item gets
   * defaultColor unfaded, ignoring any color-by mapping, and every other item is faded. An item is
   * also faded if the highlighter of any set by-vector does not highlight its value, so each
   * highlighter must be set whenever its vector is. Fading keeps the RGB and sets alpha to
   * FADED_ALPHA.
   */
  public Color getItemColor(XYChartDataset chartDataset, int datasetIndex, int seriesIndex,
                            int itemIndex) {
    boolean faded = false;
    if (chartSelectionModel != null && !chartSelectionModel.isEmpty()) {
      if (chartSelectionModel.isSelected(datasetIndex, seriesIndex, itemIndex)) {
        return defaultColor;
      } else {
        faded = true;
      }
    }
    // The value is read at the series or item index according to colorBySeries; colorModel must be
    // set whenever colorByVector is.
    Object colorByValue = colorByVector != null ? colorByVector.getValue(getColorByItemIndex(chartDataset, datasetIndex, seriesIndex, itemIndex)) : null;
    Color color = colorByVector != null ? colorModel.getMappedValue(colorByVector, colorByValue) : defaultColor;

    if (colorByVector != null && !colorByChartHighlighter.isHighlighted(colorByValue)) {
      faded = true;
    }
    if (sizeByVector != null &&
      !sizeByChartHighlighter.isHighlighted(sizeByVector.getValue(getSizeByItemIndex(chartDataset, datasetIndex, seriesIndex, itemIndex)))) {
      faded = true;
    }
    if (shapeByVector != null && !shapeByChartHighlighter.isHighlighted(shapeByVector.getValue(getShapeByItemIndex(chartDataset, datasetIndex, seriesIndex, itemIndex)))) {
      faded = true;
    }

    return !faded ? color :
      new Color(color.getRed(), color.getGreen(), color.getBlue(), FADED_ALPHA);
  }

  /**
   * Uses the shape index mapped from the shape-by value when that vector is set, else itemShape;
   * size is passed straight to ShapeUtil.getShape.
   */
  public Shape getItemShape(XYChartDataset chartDataset, int datasetIndex, int seriesIndex,
                            int itemIndex, float size) {
    if (shapeByVector != null) {
      Object value = shapeByVector != null ? shapeByVector.getValue(getShapeByItemIndex(chartDataset, datasetIndex, seriesIndex, itemIndex)) : null;
      // setShapeByVector sets the vector and this mapper together, so the mapper is present
      // whenever the vector is.
      int index = vectorShapeModel.getMappedValue(shapeByVector, value);
      return ShapeUtil.getShape(index, size);
    } else {
      return ShapeUtil.getShape(itemShape, size);
    }
  }

  public float getItemSize(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
    return getSize(chartDataset, datasetIndex, seriesIndex, itemIndex, minPointSize, maxPointSize);
  }

  public Stroke getItemStroke(XYChartDataset chartDataset, int datasetIndex, int seriesIndex,
                              int itemIndex) {
    return getStroke(chartDataset, datasetIndex, seriesIndex, itemIndex);
  }

  /**
   * Series lines take their stroke from item 0, so the first item's selection and size value
   * decide the width of the whole series.
   */
  public Stroke getSeriesStroke(XYChartDataset chartDataset, int datasetIndex, int seriesIndex) {
    return getStroke(chartDataset, datasetIndex, seriesIndex, 0);
  }

  public Highlighter getShapeByChartHighlighter() {
    return shapeByChartHighlighter;
  }

  public Highlighter getSizeByChartHighlighter() {
    return sizeByChartHighlighter;
  }

  /**
   * Must run with the plot dimensions before painting, since updateSize derives maxPointSize and
   * maxBarWidth from them; e.g. a 300 by 200 plot uses 200.
   */
  public void init(ChartSelectionModel chartSelectionModel, int width, int height) {
    this.chartSelectionModel = chartSelectionModel;
    minWidthHeight = Math.min(width, height);
    updateSize();
  }

  public boolean isColorBySeries() {
    return colorBySeries;
  }

  /**
   * True if the item is in a non-empty selection model, or if its value is highlighted by any set
   * by-vector's highlighter. Highlighters with nothing highlighted are skipped.
   */
  public boolean isSelected(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
    if (chartSelectionModel != null && !chartSelectionModel.isEmpty() &&
      chartSelectionModel.isSelected(datasetIndex, seriesIndex, itemIndex)) {
      return true;
    }
    if (colorByVector != null && !colorByChartHighlighter.isHighlightedEmpty() &&
      colorByChartHighlighter.isHighlighted(colorByVector.getValue(getColorByItemIndex(chartDataset, datasetIndex, seriesIndex, itemIndex)))) {
      return true;
    }
    if (sizeByVector != null && !sizeByChartHighlighter.isHighlightedEmpty() &&
      sizeByChartHighlighter.isHighlighted(sizeByVector.getValue(getSizeByItemIndex(chartDataset, datasetIndex, seriesIndex, itemIndex)))) {
      return true;
    }
    if (shapeByVector != null && !shapeByChartHighlighter.isHighlightedEmpty() &&
      shapeByChartHighlighter.isHighlighted(shapeByVector.getValue(getShapeByItemIndex(chartDataset, datasetIndex, seriesIndex, itemIndex)))) {
      return true;
    }

    return false;
  }

  /**
   * The chart-wide counterpart of isSelected: false as soon as the selection model or any active
   * highlighter has something selected.
   */
  public boolean isSelectionEmpty() {
    if (chartSelectionModel != null && !chartSelectionModel.isEmpty()) {
      return false;
    }
    if (colorByVector != null && !colorByChartHighlighter.isHighlightedEmpty()) {
      return false;
    }
    if (sizeByVector != null && !sizeByChartHighlighter.isHighlightedEmpty()) {
      return false;
    }
    if (shapeByVector != null && !shapeByChartHighlighter.isHighlightedEmpty()) {
      return false;
    }

    return true;
  }

  public boolean isShapeBySeries() {
    return shapeBySeries;
  }

  public boolean isSizeBySeries() {
    return sizeBySeries;
  }

  public void setColorByChartHighlighter(Highlighter colorByChartHighlighter) {
    this.colorByChartHighlighter = colorByChartHighlighter;
  }

  public void setColorBySeries(boolean colorBySeries) {
    this.colorBySeries = colorBySeries;
  }

  /**
   * Clears the old highlight before switching vectors, so values highlighted for the previous
   * vector are dropped; the false argument is passed through to the highlighter.
   */
  public void setColorByVector(Vector vector) {
    if (colorByChartHighlighter != null) {
      colorByChartHighlighter.clearHighlighted(false);
    }
    colorByVector = vector;
  }

  public void setColorModel(VectorColorModel colorModel) {
    this.colorModel = colorModel;
  }

  public void setDefaultColor(Color defaultColor) {
    this.defaultColor = defaultColor;
  }

  public void setItemShape(int itemShape) {
    this.itemShape = itemShape;
  }

  public void setShapeByChartHighlighter(Highlighter shapeByChartHighlighter) {
    this.shapeByChartHighlighter = shapeByChartHighlighter;
  }

  public void setShapeBySeries(boolean shapeBySeries) {
    this.shapeBySeries = shapeBySeries;
  }

  public void setShapeByVector(Vector shapeByVector, VectorVisualMapper<Integer> vectorShapeModel) {
    this.shapeByVector = shapeByVector;
    if (shapeByChartHighlighter != null) {
      shapeByChartHighlighter.clearHighlighted(false);
    }
    this.vectorShapeModel = vectorShapeModel;
  }

  public void setSizeByChartHighlighter(Highlighter sizeByChartHighlighter) {
    this.sizeByChartHighlighter = sizeByChartHighlighter;
  }

  public void setSizeBySeries(boolean sizeBySeries) {
    this.sizeBySeries = sizeBySeries;
  }

  /**
   * Re-runs updateSize, because whether a size map is set, and how many entries it has, change the
   * point and bar ranges.
   */
  public void setSizeByVector(Vector sizeByVector, Map<Object, Float> valueToSize) {
    this.sizeByVector = sizeByVector;
    valueToPercent = valueToSize;
    updateSize();
  }

  /**
   * Replaces only the mapper and keeps the current shape-by vector.
   */
  public void setVectorShapeModel(VectorShapeModel model) {
    this.vectorShapeModel = model;
  }

  /**
   * Subclasses may override this to map item positions to vector indices another way; here it
   * picks the series or the item index according to colorBySeries.
   */
  protected int getColorByItemIndex(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
    return colorBySeries ? seriesIndex : itemIndex;
  }

  protected int getShapeByItemIndex(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
    return shapeBySeries ? seriesIndex : itemIndex;
  }

  protected int getSizeByItemIndex(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
    return sizeBySeries ? seriesIndex : itemIndex;
  }

  /**
   * With a size-by vector the size is fraction * maxSize + minSize, e.g. 0.5 * 20 + 5 = 15;
   * without one, every item gets maxSize.
   */
  private float getSize(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex,
                        float minSize, float maxSize) {
    if (sizeByVector != null) {
      Object value = sizeByVector.getValue(getSizeByItemIndex(chartDataset, datasetIndex, seriesIndex, itemIndex));
      Float percent = valueToPercent.get(value);
      return percent * maxSize + minSize;
    } else {
      return maxSize;
    }
  }

  /**
   * Width scales like getSize over minStrokeSize and maxStrokeSize, and is 1.2 times wider when
   * selected: fraction 0.5, selected, gives 1.2 * (0.5 * 9 + 1) = 6.6. Without a size-by vector it
   * is one of the two shared default strokes.
   */
  private Stroke getStroke(XYChartDataset chartDataset, int datasetIndex, int seriesIndex, int itemIndex) {
    boolean selected = isSelected(chartDataset, datasetIndex, seriesIndex, itemIndex);
    Stroke stroke;
    if (sizeByVector != null) {
      Object value = sizeByVector.getValue(getSizeByItemIndex(chartDataset, datasetIndex, seriesIndex, itemIndex));
      Float percent = valueToPercent.get(value);
      float strokeWidth = (selected ? 1.2f : 1) * (percent * maxStrokeSize + minStrokeSize);
      stroke = new BasicStroke(strokeWidth , BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    } else {
      stroke = selected ? DEFAULT_SELECTED_STROKE : DEFAULT_STROKE;
    }
    return stroke;
  }

  /**
   * Point and bar maxima are 10% and 80% of the smaller plot side. With a size map, maxPointSize
   * is clamped to 8..22 and each minimum is the maximum divided by the entry count, with points at
   * least 2: side 200 with 4 entries gives max point 20, min point 5, max bar 160 and min bar 40.
   * Without a map, maxPointSize is clamped to 4..10 and both minimums are 0, so side 200 gives 10.
   */
  private void updateSize() {
    maxPointSize = 0.10f * minWidthHeight;
    maxBarWidth = 0.80f * minWidthHeight;

    if (valueToPercent != null) {
      if (maxPointSize < 8) {
        maxPointSize = 8;
      } else if (maxPointSize > 22) {
        maxPointSize = 22;
      }
      int n = valueToPercent.size();
      minPointSize = maxPointSize / n;
      if (minPointSize < 2) {
        minPointSize = 2;
      }
      minBarWidth = maxBarWidth / n;
    } else {
      maxPointSize = Math.min(maxPointSize, 10);
      if (maxPointSize < 4) {
        maxPointSize = 4;
      }
      minPointSize = 0;
      minBarWidth = 0;
    }
  }
}
