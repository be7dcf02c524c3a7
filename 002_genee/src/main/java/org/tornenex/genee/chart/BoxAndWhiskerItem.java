/*
 * Holds the summary statistics for one box-and-whisker item: mean, median, standard deviation,
 * quartiles, minimum, maximum, adjacent values, and lists of lower and upper outliers. The
 * constructor widens the given minimum and maximum so that they also cover the mean minus and plus
 * one standard deviation. Every other value is stored exactly as passed. The outlier lists are
 * kept by reference, so later changes to the caller's lists are visible through the getters. The
 * name is not a constructor argument; it stays null until setName is called.
 */
package org.tornenex.genee.chart;

import java.util.List;

public class BoxAndWhiskerItem {

    /**
     * One outlying value, tagged with the series and item index it belongs to, so a renderer can
     * look up that item's own color and shape.
     */
    public static class Outlier {

        private int seriesIndex;
        private int itemIndex;
        private float value;

        public Outlier(int seriesIndex, int itemIndex, float value) {
            this.seriesIndex = seriesIndex;
            this.itemIndex = itemIndex;
            this.value = value;
        }

        public int getItemIndex() {
            return itemIndex;
        }

        public int getSeriesIndex() {
            return seriesIndex;
        }

        public float getValue() {
            return value;
        }

        public void setItemIndex(int itemIndex) {
            this.itemIndex = itemIndex;
        }

        public void setSeriesIndex(int seriesIndex) {
            this.seriesIndex = seriesIndex;
        }

        public void setValue(float value) {
            this.value = value;
        }
    }

    private float lowerAdjacentValue;
    private List<Outlier> lowerOutliers;

    private float max; // max of mean + sd and maxValue

    private float mean;
    private float median;

    private float min; // min of mean - sd and minValue

    /**
     * Null until setName is called.
     */
    private String name;

    private float q1;
    private float q3;
    private float standardDeviation;
    private float upperAdjacentValue;
    private List<Outlier> upperOutliers;

    public BoxAndWhiskerItem(float mean, float median, float sd, float q1,
                             float q3, float minValue, float maxValue,
                             float lowerAdjacentValue,
                             float upperAdjacentValue,
                             List<Outlier> lowerOutliers,
                             List<Outlier> upperOutliers) {
        this.mean = mean;
        this.median = median;
        this.standardDeviation = sd;
        this.q1 = q1;
        this.q3 = q3;

        // Widening example: with mean 10, sd 4 and minValue 7, 10 - 4 = 6 is below 7, so min
        // becomes 6. With maxValue 12, 10 + 4 = 14 is above 12, so max becomes 14.
        if (mean - sd < minValue) {
            minValue = mean - sd;
        }

        if (mean + sd > maxValue) {
            maxValue = mean + sd;
        }

        this.min = minValue;
        this.max = maxValue;

        this.lowerAdjacentValue = lowerAdjacentValue;
        this.upperAdjacentValue = upperAdjacentValue;

        // The lists are assigned directly, so the item and the caller share the same list objects.
        this.lowerOutliers = lowerOutliers;
        this.upperOutliers = upperOutliers;
    }

    public float getLowerAdjacentValue() {
        return this.lowerAdjacentValue;
    }

    public List<Outlier> getLowerOutliers() {
        return this.lowerOutliers;
    }

    public float getMax() {
        return this.max;
    }

    public float getMean() {
        return this.mean;
    }

    public float getMedian() {
        return this.median;
    }

    public float getMin() {
        return this.min;
    }

    public String getName() {
        return this.name;
    }

    public float getQ1() {
        return this.q1;
    }

    public float getQ3() {
        return this.q3;
    }

    public float getStandardDeviation() {
        return this.standardDeviation;
    }

    public float getUpperAdjacentValue() {
        return this.upperAdjacentValue;
    }

    public List<Outlier> getUpperOutliers() {
        return this.upperOutliers;
    }


    public void setName(String name) {
        this.name = name;
    }

}
