/*
 * Adapts an NMR spectrum to the chart Function interface, turning it into a line dataset and
 * linking highlights to the spectrum's multiplets. getDataSet clips the spectrum's domain to the
 * requested one and steps through it. Within each step it replaces a sample with the strongest
 * local maximum found there, so peaks survive coarse sampling. getRange pads the spectrum's value
 * range, and getValueAt delegates directly.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.dataset.DefaultDataSet;
import beldetia.chart.dataset.Function;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.HighlightModel;

import java.util.Arrays;

public class NMRDataSource implements Function {

    /**
     * Package-private; getSpectrum returns it and getHighlightModel passes it to the highlight
     * model.
     */
    NMRSpectrum spectrum;

    public NMRDataSource(NMRSpectrum spectrum) {
        this.spectrum = spectrum;
    }

    public Interval<Double> getDomain() {
        return new Interval<Double>(spectrum.getDomainMin(), spectrum.getDomainMax());
    }

    /**
     * The Range of the NMRDataSource is the range of the spectrum
     * increased with 1%.
     * @return the range of the spectrum increased with 1% 
     */
    public Interval<Double> getRange() {
        // Pads each side by one hundredth of the span: values from 0 to 200 give a shift of 2 and
        // a range of -2 to 202.
        double shift = (spectrum.getRangeMax() - spectrum.getRangeMin()) * 0.01;
        return new Interval<Double>(spectrum.getRangeMin() - shift, spectrum.getRangeMax() + shift);
    }

    public DataSet<?> getDataSet(double samplingDistance, Interval<Double> domain) {
        DefaultDataSet<Double> result = new DefaultDataSet<Double>();
        result.setValueType(DataSet.ValueType.LINE);
        double min = getDomain().getMin();
        if (min < domain.getMin()) {
            min = domain.getMin();
        }
        double max = this.getDomain().getMax();
        if (max > domain.getMax()) {
            max = domain.getMax();
        }
        //go on with the sampling, if possible with the local maximums
        double[] maxLocations = spectrum.getLocalMaximumPlaces();
        // Sorting lets maxIndex advance only forward alongside i; the loop below skips maxima
        // lying left of the clipped minimum.
        Arrays.sort(maxLocations);
        int maxIndex = 0;
        while (maxIndex < maxLocations.length && min > maxLocations[maxIndex]) {
            maxIndex++;
        }
        double i = min;
        while (i <= max) {
            // A maximum in [i, i + samplingDistance) replaces the regular sample at i; all maxima
            // in that step are consumed and only the highest is emitted, so later steps start past
            // them.
            if (maxIndex < maxLocations.length
                && i <= maxLocations[maxIndex]
                && i + samplingDistance > maxLocations[maxIndex]) {
                double location = maxLocations[maxIndex];
                double value = spectrum.getValueAt(location);
                while (maxIndex < maxLocations.length
                    && i + samplingDistance > maxLocations[maxIndex]) {
                    if (value < spectrum.getValueAt(maxLocations[maxIndex])) {
                        location = maxLocations[maxIndex];
                        value = spectrum.getValueAt(location);
                    }
                    maxIndex++;
                }
                result.add(new DataSetEntry<Double>(location, value, value));
            } else {
                result.add(new DataSetEntry<Double>(i, spectrum.getValueAt(i), spectrum.getValueAt(i)));
            }
            i = i + samplingDistance;
        }
        // Padding for short results: two to four entries gain zero-valued entries at the first and
        // last locations; a single entry is paired with one at the same location holding the
        // spectrum's default value; an empty result gets one entry at (0, 0).
        if (result.size() > 1 && result.size() < 5) {
            result.add(0, new DataSetEntry(result.get(0).getLocation(), 0.0, null));
            result.add(new DataSetEntry(result.get(result.size() - 1).getLocation(), 0.0, null));
        }
        if (result.size() == 1 ) {
            DataSetEntry<Double> entry = new DataSetEntry<Double>();
            entry.setLocation(result.get(0).getLocation());
            entry.setValue(spectrum.getDefaultValue());
            result.add(entry);
        }
        if (result.isEmpty()) {
            result.add(new DataSetEntry<Double>(0.0, 0.0, null));
        }
        return result;
    }

    public HighlightModel getHighlightModel() {
        return new SpectrumHighlightModel(spectrum);
    }

    @Override
    public double getValueAt(double location) {
        return spectrum.getValueAt(location);
    }

    /**
     * Returns the NMRSpectrum instance of this object.
     * @return the NMRSpectrum instance of this object
     */
    public NMRSpectrum getSpectrum() {
        return spectrum;
    }
}
