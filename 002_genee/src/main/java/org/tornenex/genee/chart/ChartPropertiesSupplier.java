/*
 * Supplies the visual properties used to paint chart items: color, shape, size, stroke, bar size
 * and selection state, each looked up by dataset, dataset index, series and item. The setters
 * choose what drives color, shape and size: a highlighter, a value vector, the series, or a color
 * model. init receives the selection model together with the total item count and the dataset
 * count. Renderers read getDefaultColor for parts that are not tied to a single item, such as the
 * box-plot box.
 */
package org.tornenex.genee.chart;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Map;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.category.VectorVisualMapper;
import org.tornenex.genee.gui.Highlighter;
import org.tornenex.genee.matrix.Vector;

public interface ChartPropertiesSupplier {

    float getGutter();

    Color getItemColor(XYChartDataset dataset, int datasetIndex, int seriesIndex,
                       int itemIndex);

    Shape getItemShape(XYChartDataset dataset, int datasetIndex, int seriesIndex,
                       int itemIndex, float size);

    float getItemSize(XYChartDataset dataset, int datasetIndex, int seriesIndex,
                      int itemIndex);

    Stroke getSeriesStroke(XYChartDataset dataset, int datasetIndex,
                           int seriesIndex);

    boolean isSizeBySeries();

    float getBarSize(XYChartDataset datasetref, int datasetIndex, int seriesIndex,
                     int itemIndex);

    Stroke getItemStroke(XYChartDataset datasetref, int datasetIndex, int seriesIndex,
                         int itemIndex);

    void init(ChartSelectionModel selectionModel, int totalItemCount, int datasetCount);

    boolean isSelected(XYChartDataset datasetref, int datasetIndex, int seriesIndex,
                       int itemIndex);

    boolean isSelectionEmpty();

    void setDefaultColor(Color color);

    void setColorByChartHighlighter(Highlighter chartHighlighter);

    void setSizeByChartHighlighter(Highlighter chartHighlighter);

    void setShapeByChartHighlighter(Highlighter chartHighlighter);

    void setShapeByVector(Vector values, VectorVisualMapper<Integer> visualMapper);

    void setSizeByVector(Vector values, Map<Object, Float> sizeMap);

    void setColorByVector(Vector values);

    void setShapeBySeries(boolean shapeBySeries);

    void setSizeBySeries(boolean sizeBySeries);

    void setColorModel(VectorColorModel colorModel);

    void setColorBySeries(boolean colorBySeries);

    Color getDefaultColor();
}
