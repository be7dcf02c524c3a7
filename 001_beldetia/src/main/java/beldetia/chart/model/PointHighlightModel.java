package beldetia.chart.model;

import beldetia.chart.dataset.Interval;

/**
 * Highlights the clicked place alone.
 */
public class PointHighlightModel implements HighlightModel {

    public Interval<Double> getHighlight(double location) {
        return new Interval<Double>(location, location);
    }
}
