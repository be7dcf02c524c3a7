package org.tornenex.genee.chart;

import org.tornenex.genee.heatmap.CoordinateMapper;

/**
 * Base of the chart renderers: the properties supplier that gives each item its colour, shape and
 * size, the tool tip provider for the items, and finding the item under the mouse.
 */
public abstract class AbstractChartRenderer implements ChartRenderer {

    /**
     * Pixels around a point that still count as a hit.
     */
    private static final float HIT_TOLERANCE = 2f;

    protected ChartPropertiesSupplier chartPropertiesSupplier;

    private ChartToolTipProvider chartToolTipProvider = new SeriesNameToolTipProvider();

    @Override
    public void setChartPropertiesSupplier(ChartPropertiesSupplier chartPropertiesSupplier) {
        this.chartPropertiesSupplier = chartPropertiesSupplier;
    }

    public ChartPropertiesSupplier getChartPropertiesSupplier() {
        return chartPropertiesSupplier;
    }

    public ChartToolTipProvider getChartToolTipProvider() {
        return chartToolTipProvider;
    }

    public void setChartToolTipProvider(ChartToolTipProvider chartToolTipProvider) {
        this.chartToolTipProvider = chartToolTipProvider;
    }

    /**
     * The item of the series drawn at the pixel: by default the nearest point whose marker covers
     * it.
     *
     * @return the item index, or -1 when no item is there
     */
    public int getItemIndex(GENEEChart chart, CoordinateMapper coordinateMapper, XYChartDataset chartDataset,
                            int datasetIndex, int seriesIndex, int xpix, int ypix) {
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0, n = chartDataset.getItemCount(seriesIndex); i < n; i++) {
            float x = coordinateMapper.xToPix(chartDataset.getX(seriesIndex, i));
            float y = coordinateMapper.yToPix(chartDataset.getY(seriesIndex, i));
            if (Float.isNaN(x) || Float.isNaN(y)) {
                continue;
            }
            float radius = chartPropertiesSupplier.getItemSize(chartDataset, datasetIndex, seriesIndex, i) / 2
                    + HIT_TOLERANCE;
            float distance = (x - xpix) * (x - xpix) + (y - ypix) * (y - ypix);
            if (distance <= radius * radius && distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
