package beldetia.chart.dataset;

import beldetia.chart.model.HighlightModel;

/**
 * Data that a chart draws: its extent and the points to draw over a part of the domain.
 */
public interface DataSource {

    /**
     * The domain the data cover.
     */
    Interval<Double> getDomain();

    /**
     * The range of the values.
     */
    Interval<Double> getRange();

    /**
     * The points to draw over the given domain, about one per sampling distance.
     */
    DataSet<?> getDataSet(double samplingDistance, Interval<Double> domain);

    /**
     * Tells which part of the domain a click at a place highlights.
     */
    HighlightModel getHighlightModel();
}
