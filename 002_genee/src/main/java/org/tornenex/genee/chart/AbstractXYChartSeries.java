package org.tornenex.genee.chart;

/**
 * Base of the series that compute their items: subclasses give the item count, x and y; the
 * extents default to the point itself and the range is set or autoscaled.
 */
public abstract class AbstractXYChartSeries implements XYChartSeries {

    protected float xmin = Float.MAX_VALUE;

    protected float xmax = -Float.MAX_VALUE;

    protected float ymin = Float.MAX_VALUE;

    protected float ymax = -Float.MAX_VALUE;

    private String name;

    public AbstractXYChartSeries(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public float getXStart(int index) {
        return getX(index);
    }

    @Override
    public float getXEnd(int index) {
        return getX(index);
    }

    @Override
    public float getYStart(int index) {
        return getY(index);
    }

    @Override
    public float getYEnd(int index) {
        return getY(index);
    }

    @Override
    public float getXMin() {
        return xmin;
    }

    @Override
    public float getXMax() {
        return xmax;
    }

    @Override
    public float getYMin() {
        return ymin;
    }

    @Override
    public float getYMax() {
        return ymax;
    }

    public void setXMin(float xmin) {
        this.xmin = xmin;
    }

    public void setXMax(float xmax) {
        this.xmax = xmax;
    }

    public void setYMin(float ymin) {
        this.ymin = ymin;
    }

    public void setYMax(float ymax) {
        this.ymax = ymax;
    }

    /**
     * Sets the x range to span every item's x start, x and x end; missing (NaN) values are
     * skipped.
     */
    public void autoscaleX() {
        xmin = Float.MAX_VALUE;
        xmax = -Float.MAX_VALUE;
        for (int i = 0, n = getItemCount(); i < n; i++) {
            for (float x : new float[]{getXStart(i), getX(i), getXEnd(i)}) {
                if (!Float.isNaN(x)) {
                    xmin = Math.min(xmin, x);
                    xmax = Math.max(xmax, x);
                }
            }
        }
    }

    /**
     * Sets the y range to span every item's y start, y and y end; missing (NaN) values are
     * skipped.
     */
    public void autoscaleY() {
        ymin = Float.MAX_VALUE;
        ymax = -Float.MAX_VALUE;
        for (int i = 0, n = getItemCount(); i < n; i++) {
            for (float y : new float[]{getYStart(i), getY(i), getYEnd(i)}) {
                if (!Float.isNaN(y)) {
                    ymin = Math.min(ymin, y);
                    ymax = Math.max(ymax, y);
                }
            }
        }
    }
}
