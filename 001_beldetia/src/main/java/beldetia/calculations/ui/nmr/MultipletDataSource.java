/*
 * Exposes one multiplet as a chartable line function. Its domain and values come from the
 * multiplet, while its vertical range is fixed. getDataSet steps through the visible part of the
 * domain by the sampling distance. Whenever a local maximum falls inside a step, it replaces the
 * regular sample with that maximum, so narrow peaks keep their true height on coarse grids.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.Multiplet;
import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.dataset.DefaultDataSet;
import beldetia.chart.dataset.Function;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.HighlightModel;
import beldetia.chart.model.PointHighlightModel;

import java.util.Arrays;

/**
 * Adapter class for creating a DataSource
 * from a Multiplet instance. 
 */
public class MultipletDataSource implements Function {

    private Multiplet base;

    public MultipletDataSource(Multiplet base) {
        this.base = base;
    }

    public Interval<Double> getDomain() {
        return new Interval<Double>(base.getDomainMin(), base.getDomainMax());
    }

    public Interval<Double> getRange() {
        // Fixed height from 0.0 to 0.1, whatever values the multiplet actually has.
        return new Interval<Double>(0.0, 0.1);
    }

    public DataSet<?> getDataSet(double samplingDistance, Interval<Double> domain) {
        DefaultDataSet<Double> result = new DefaultDataSet<Double>();
        result.setValueType(DataSet.ValueType.LINE);
        // Sampling covers only the overlap of the multiplet's domain and the requested domain;
        // without overlap max ends below min and the loop adds nothing.
        double min = getDomain().getMin();
        if (min < domain.getMin()) {
            min = domain.getMin();
        }
        double max = this.getDomain().getMax();
        if (max > domain.getMax()) {
            max = domain.getMax();
        }
        //go on with the sampling, if possible with the local maximums
        double[] maxLocations = base.getLocalMaximumPlaces();
        Arrays.sort(maxLocations);
        int maxIndex = 0;
        // The maxima are sorted so this cursor only moves forward; maxima left of the sampled
        // range are skipped once here.
        while (maxIndex < maxLocations.length && min > maxLocations[maxIndex]) {
            maxIndex++;
        }
        double i = min;
        while (i <= max) {
            if (maxIndex < maxLocations.length
                && i <= maxLocations[maxIndex]
                && i + samplingDistance > maxLocations[maxIndex]) {
                double location = maxLocations[maxIndex];
                double value = base.getValueAt(location);
                // Consumes every maximum before the next sample point and keeps the highest: with
                // step 0.5 at i = 1.0, maxima 1.2 (value 3) and 1.4 (value 5) yield one entry at
                // 1.4 with 5.
                while (maxIndex < maxLocations.length
                    && i + samplingDistance > maxLocations[maxIndex]) {
                    if (value < base.getValueAt(maxLocations[maxIndex])) {
                        location = maxLocations[maxIndex];
                        value = base.getValueAt(location);
                    }
                    maxIndex++;
                }
                result.add(new DataSetEntry<Double>(location, value, value));
            } else {
                result.add(new DataSetEntry<Double>(i, base.getValueAt(i), base.getValueAt(i)));
            }
            i = i + samplingDistance;
        }
        // Two to four points get zero-valued end entries at the first and last locations, so three
        // samples become five; a single point is paired with the default value, and an empty
        // result gets one entry at (0, 0).
        if (result.size() > 1 && result.size()<5) {
            result.add(0, new DataSetEntry(result.get(0).getLocation(), 0.0, null));
            result.add(new DataSetEntry(result.get(result.size() - 1).getLocation(), 0.0, null));
        }
        if (result.size() == 1) {
            DataSetEntry<Double> entry = new DataSetEntry<Double>();
            entry.setLocation(result.get(0).getLocation());
            entry.setValue(base.getDefaultValue());
            result.add(entry);
        }
        if (result.isEmpty()) {
            result.add(new DataSetEntry<Double>(0.0, 0.0, null));

        }
        return result;
    }

    public HighlightModel getHighlightModel() {
        return new PointHighlightModel();
    }

    @Override
    public double getValueAt(double location) {
        return base.getValueAt(location);
    }
}
