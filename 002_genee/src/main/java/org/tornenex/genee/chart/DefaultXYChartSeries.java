package org.tornenex.genee.chart;

import gnu.trove.list.array.TFloatArrayList;

/**
 * A series of points added one by one; the range grows with each point that is not missing
 * (NaN).
 */
public class DefaultXYChartSeries extends AbstractXYChartSeries {

    protected TFloatArrayList xpoints;

    protected TFloatArrayList ypoints;

    /**
     * @param size the expected number of points
     */
    public DefaultXYChartSeries(String seriesName, int size) {
        super(seriesName);
        xpoints = new TFloatArrayList(size);
        ypoints = new TFloatArrayList(size);
    }

    public void add(float x, float y) {
        if (!Float.isNaN(x)) {
            xmin = Math.min(xmin, x);
            xmax = Math.max(xmax, x);
        }
        if (!Float.isNaN(y)) {
            ymin = Math.min(ymin, y);
            ymax = Math.max(ymax, y);
        }
        xpoints.add(x);
        ypoints.add(y);
    }

    @Override
    public int getItemCount() {
        return xpoints.size();
    }

    @Override
    public float getX(int index) {
        return xpoints.getQuick(index);
    }

    @Override
    public float getY(int index) {
        return ypoints.getQuick(index);
    }
}
