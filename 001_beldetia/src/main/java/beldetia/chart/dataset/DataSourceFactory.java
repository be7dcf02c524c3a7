package beldetia.chart.dataset;

import beldetia.chart.model.HighlightModel;
import beldetia.chart.model.PointHighlightModel;

import java.util.List;

/**
 * Creates data sources from points, from peaks of a function and from labels.
 */
public final class DataSourceFactory {

    private DataSourceFactory() {
    }

    private static Interval<Double> extent(double[] v, boolean withZero) {
        double min = withZero ? 0 : Double.POSITIVE_INFINITY;
        double max = withZero ? 0 : Double.NEGATIVE_INFINITY;
        for (double x : v) {
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        if (min > max) {
            min = 0;
            max = 0;
        }
        return new Interval<Double>(min, max);
    }

    /**
     * A source of sampled points, drawn the given way; of the points that fall into one sampling
     * distance the one farthest from zero is drawn.
     */
    public static DataSource createSource(final double[] x, final double[] y, final DataSet.ValueType type) {
        final Interval<Double> domain = extent(x, false);
        final Interval<Double> range = extent(y, true);
        return new DataSource() {
            public Interval<Double> getDomain() {
                return domain;
            }

            public Interval<Double> getRange() {
                return range;
            }

            public DataSet<?> getDataSet(double samplingDistance, Interval<Double> visible) {
                DefaultDataSet<Double> result = new DefaultDataSet<Double>();
                result.setValueType(type);
                DataSetEntry<Double> bin = null;
                for (int i = 0; i < x.length; i++) {
                    if (x[i] < visible.getMin() || x[i] > visible.getMax()) {
                        continue;
                    }
                    if (bin != null && x[i] - bin.getLocation() < samplingDistance) {
                        if (Math.abs(y[i]) > Math.abs(bin.getValue())) {
                            bin.setValue(y[i]);
                            bin.setInfo(y[i]);
                        }
                        continue;
                    }
                    bin = new DataSetEntry<Double>(x[i], y[i], y[i]);
                    result.add(bin);
                }
                return result;
            }

            public HighlightModel getHighlightModel() {
                return new PointHighlightModel();
            }
        };
    }

    /**
     * A source of the peaks of a function: each place within the domain drawn the given way
     * (LINEPEAKS: a line from the base line up to the value).
     */
    public static DataSource createSource(final Function base, final double[] places, final DataSet.ValueType type) {
        return new DataSource() {
            public Interval<Double> getDomain() {
                return base.getDomain();
            }

            public Interval<Double> getRange() {
                return base.getRange();
            }

            public DataSet<?> getDataSet(double samplingDistance, Interval<Double> visible) {
                DefaultDataSet<Double> result = new DefaultDataSet<Double>();
                result.setValueType(type);
                for (double p : places) {
                    if (p >= visible.getMin() && p <= visible.getMax()) {
                        double v = base.getValueAt(p);
                        result.add(new DataSetEntry<Double>(p, v, v));
                    }
                }
                return result;
            }

            public HighlightModel getHighlightModel() {
                return base.getHighlightModel();
            }
        };
    }

    /**
     * A source of labels, each written at the middle of its interval at the given height.
     */
    public static DataSource createInfoSource(List<Interval<Double>> intervals, double[] values, String[] labels) {
        double[] places = new double[intervals.size()];
        for (int i = 0; i < places.length; i++) {
            places[i] = (intervals.get(i).getMin() + intervals.get(i).getMax()) / 2;
        }
        return createInfoSource(places, values, labels);
    }

    /**
     * A source of labels written at the given places and heights.
     */
    public static DataSource createInfoSource(final double[] places, final double[] values, final String[] labels) {
        final Interval<Double> domain = extent(places, false);
        final Interval<Double> range = extent(values, true);
        return new DataSource() {
            public Interval<Double> getDomain() {
                return domain;
            }

            public Interval<Double> getRange() {
                return range;
            }

            public DataSet<?> getDataSet(double samplingDistance, Interval<Double> visible) {
                DefaultDataSet<String> result = new DefaultDataSet<String>();
                result.setValueType(DataSet.ValueType.INFO);
                for (int i = 0; i < places.length; i++) {
                    if (places[i] >= visible.getMin() && places[i] <= visible.getMax()) {
                        result.add(new DataSetEntry<String>(places[i], values[i], labels[i]));
                    }
                }
                return result;
            }

            public HighlightModel getHighlightModel() {
                return new PointHighlightModel();
            }
        };
    }
}
