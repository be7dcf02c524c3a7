package beldetia.calculations.nmr;

import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.NMRSpectrum.Unit;

/**
 * A spectrum given by sampled points, as read from a JCAMP-DX file, with the descriptive data of
 * the file and its peak table (if any). Between the points the spectrum is linear.
 */
public class MeasuredNMRSpectrum implements Spectrum {

    private double[] xValues;
    private final double[] yValues;
    private double[] localMaximumPlaces;
    private double[] localMaximumValues;
    private String title;
    private String owner;
    private String xLabel;
    private String yLabel;
    private Nucleus nucleus;
    private double frequency;
    private Unit unit = Unit.ppm;

    /**
     * Creates a spectrum of the given points, ordered by x.
     */
    public MeasuredNMRSpectrum(double[] xValues, double[] yValues) {
        this.xValues = xValues.clone();
        this.yValues = yValues.clone();
    }

    public double[] getXValues() {
        return xValues;
    }

    public double[] getYValues() {
        return yValues;
    }

    public int getNumberOfPoints() {
        return xValues.length;
    }

    /**
     * The places of the peak table, or, without one, of the points higher than both neighbours.
     */
    public double[] getLocalMaximumPlaces() {
        if (localMaximumPlaces != null) {
            return localMaximumPlaces;
        }
        int n = 0;
        double[] places = new double[xValues.length];
        for (int i = 1; i + 1 < xValues.length; i++) {
            if (yValues[i] > yValues[i - 1] && yValues[i] >= yValues[i + 1]) {
                places[n++] = xValues[i];
            }
        }
        double[] result = new double[n];
        System.arraycopy(places, 0, result, 0, n);
        return result;
    }

    /**
     * The heights of the peak table, or null when the file has none.
     */
    public double[] getLocalMaximumValues() {
        return localMaximumValues;
    }

    /**
     * Sets the peak table.
     */
    public void setLocalMaximums(double[] places, double[] values) {
        localMaximumPlaces = places;
        localMaximumValues = values;
    }

    public double getValueAt(double location) {
        for (int i = 1; i < xValues.length; i++) {
            if (xValues[i] >= location && xValues[i - 1] <= location) {
                double d = xValues[i] - xValues[i - 1];
                return d == 0 ? yValues[i] : yValues[i - 1] + (location - xValues[i - 1]) / d * (yValues[i] - yValues[i - 1]);
            }
        }
        return getDefaultValue();
    }

    public double getDefaultValue() {
        return 0;
    }

    public Multiplet[] getMultiplets() {
        return null;
    }

    public double getDomainMin() {
        return xValues.length == 0 ? 0 : Math.min(xValues[0], xValues[xValues.length - 1]);
    }

    public double getDomainMax() {
        return xValues.length == 0 ? 0 : Math.max(xValues[0], xValues[xValues.length - 1]);
    }

    public double getRangeMin() {
        double min = 0;
        for (double y : yValues) {
            min = Math.min(min, y);
        }
        return min;
    }

    public double getRangeMax() {
        double max = 0;
        for (double y : yValues) {
            max = Math.max(max, y);
        }
        return max;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getXLabel() {
        return xLabel;
    }

    public void setXLabel(String xLabel) {
        this.xLabel = xLabel;
    }

    public String getYLabel() {
        return yLabel;
    }

    public void setYLabel(String yLabel) {
        this.yLabel = yLabel;
    }

    public Nucleus getNucleus() {
        return nucleus;
    }

    public void setNucleus(Nucleus nucleus) {
        this.nucleus = nucleus;
    }

    public double getFrequency() {
        return frequency;
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    public Unit getUnit() {
        return unit;
    }

    /**
     * Changes the unit of the x values: ppm times the frequency in MHz gives Hz. Without a known
     * frequency the values stay as they are.
     */
    public void setUnit(Unit unit) {
        if (unit != this.unit && frequency != 0) {
            double scale = unit == Unit.Hz ? frequency : 1 / frequency;
            xValues = scale(xValues, scale);
            if (localMaximumPlaces != null) {
                localMaximumPlaces = scale(localMaximumPlaces, scale);
            }
        }
        this.unit = unit;
    }

    private static double[] scale(double[] v, double s) {
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = v[i] * s;
        }
        return r;
    }
}
