package beldetia.chart.dataset;

import beldetia.chart.model.HighlightModel;
import beldetia.chart.model.PointHighlightModel;

/**
 * A function drawn as a line through its values sampled over the domain.
 */
public abstract class AbstractFunction implements Function {

    public DataSet<?> getDataSet(double samplingDistance, Interval<Double> domain) {
        DefaultDataSet<Double> result = new DefaultDataSet<Double>();
        result.setValueType(DataSet.ValueType.LINE);
        double min = Math.max(getDomain().getMin(), domain.getMin());
        double max = Math.min(getDomain().getMax(), domain.getMax());
        for (double x = min; x <= max && samplingDistance > 0; x += samplingDistance) {
            double y = getValueAt(x);
            result.add(new DataSetEntry<Double>(x, y, y));
        }
        return result;
    }

    public HighlightModel getHighlightModel() {
        return new PointHighlightModel();
    }
}
