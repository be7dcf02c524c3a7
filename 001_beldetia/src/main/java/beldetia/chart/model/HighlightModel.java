package beldetia.chart.model;

import beldetia.chart.dataset.Interval;

/**
 * Tells which part of the domain is highlighted when the chart is clicked at a place.
 */
public interface HighlightModel {

    /**
     * The highlighted interval, or null if a click there highlights nothing.
     */
    Interval<Double> getHighlight(double location);
}
