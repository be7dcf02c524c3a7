package beldetia.calculations.nmr;

/**
 * A spectrum as a function of the shift: its value at any place, its peaks and, for predicted
 * spectra, its multiplets.
 */
public interface Spectrum {

    /**
     * The intensity at the given shift.
     */
    double getValueAt(double location);

    /**
     * The intensity far from every peak.
     */
    double getDefaultValue();

    /**
     * The places of the peak maxima, in ascending order.
     */
    double[] getLocalMaximumPlaces();

    /**
     * The multiplets of the spectrum, or null if it has none (a measured spectrum).
     */
    Multiplet[] getMultiplets();

    double getDomainMin();

    double getDomainMax();

    double getRangeMin();

    double getRangeMax();
}
