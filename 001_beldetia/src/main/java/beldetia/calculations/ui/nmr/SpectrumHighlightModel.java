/*
 * Maps a chart location to the domain interval of the spectrum multiplet covering it, so the chart
 * can highlight that whole multiplet.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.Spectrum;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.HighlightModel;

public class SpectrumHighlightModel implements HighlightModel {

    private final transient Spectrum spectrum;

    /**
     * Creates a HighlightModel for the given Spectrum
     * @param spectrum the spectrum of which the HighlightModel must be created
     */
    public SpectrumHighlightModel(Spectrum spectrum) {

        this.spectrum = spectrum;
    }

    public Interval<Double> getHighlight(double location) {
        Interval<Double> result = null;
        if (spectrum.getMultiplets() != null) {
            // Bounds are inclusive and the first covering multiplet wins; with no multiplets or no
            // match the result is null.
            for (Multiplet multiplett : spectrum.getMultiplets()) {
                if (multiplett.getDomainMin() <= location && multiplett.getDomainMax() >= location) {
                    result = new Interval<Double>(multiplett.getDomainMin(), multiplett.getDomainMax());
                    break;
                }
            }
        }
        return result;
    }
}
