package org.tornenex.genee.chart.grid;

import org.tornenex.genee.chart.ChartPropertiesSupplier;
import org.tornenex.genee.chart.XYChartDataset;
import org.tornenex.genee.heatmap.CoordinateMapper;

/**
 * Finding chart items under the mouse.
 */
public class ChartUtil {

    private ChartUtil() {
    }

    /**
     * Finds the bar (or box) under the pixel in a series whose items are sorted by x: the item
     * nearest in x whose bar, at most one x unit wide, covers xpix, and whose extent from y start
     * to y end (with a few pixels to spare) covers ypix.
     *
     * @return the item index, or -1 when no bar is there
     */
    public static int findSortedBarItemIndex(ChartPropertiesSupplier chartPropertiesSupplier,
                                             CoordinateMapper coordinateMapper, XYChartDataset chartDataset,
                                             int datasetIndex, int seriesIndex, int xpix, int ypix) {
        int n = chartDataset.getItemCount(seriesIndex);
        if (n == 0) {
            return -1;
        }
        float x = coordinateMapper.pixToX(xpix);
        int low = 0;
        int high = n - 1;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (chartDataset.getX(seriesIndex, mid) < x) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // the nearest of the first item at or after x and the one before it
        int index = low;
        if (index > 0 && Math.abs(chartDataset.getX(seriesIndex, index - 1) - x)
                < Math.abs(chartDataset.getX(seriesIndex, index) - x)) {
            index--;
        }
        float halfWidth = Math.min(coordinateMapper.getXPixPerUnit(),
                chartPropertiesSupplier.getBarSize(chartDataset, datasetIndex, seriesIndex, index)) / 2;
        if (Math.abs(coordinateMapper.xToPix(chartDataset.getX(seriesIndex, index)) - xpix) > halfWidth) {
            return -1;
        }
        float y1 = coordinateMapper.yToPix(chartDataset.getYStart(seriesIndex, index));
        float y2 = coordinateMapper.yToPix(chartDataset.getYEnd(seriesIndex, index));
        float tolerance = 3;
        if (ypix < Math.min(y1, y2) - tolerance || ypix > Math.max(y1, y2) + tolerance) {
            return -1;
        }
        return index;
    }
}
