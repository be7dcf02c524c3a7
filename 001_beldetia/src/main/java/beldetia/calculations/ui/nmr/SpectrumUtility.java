/*
 * Provides static helpers that connect NMR spectra to the chart layer and to files. Label sources
 * place one label per multiplet (atom indices or shift) or per local maximum, at the height of the
 * highest local maximum found inside it. An integral source reuses a spectrum source's axes. Other
 * helpers build a multiplet text summary, find multiplets by interval or atom index, and read or
 * write mol and JCAMP-DX data. Shift, summary and local-maximum texts share the mutable static
 * FORMATTER, which setFormatter replaces for every later call.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.Spectrum;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.calculations.nmr.io.NMRImporter;
import beldetia.chart.dataset.AbstractFunction;
import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.DataSourceFactory;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.ChartEntry;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public final class SpectrumUtility {

    /**
     * Shuts down any presence of the default constructor.
     */
    private SpectrumUtility() {
    }
    /**
     * A text formatter used to generate texts.
     */
    public static DecimalFormat FORMATTER = new DecimalFormat("#,##0.00");

    /**
     * Returns with a DataSource, which contains the given spectrum's indices
     * printed at the local maximum locations of the peaks where they apers.
     *
     * @param spectrum the spectrum object in which the indices belong to
     * @return with a DataSource, which contains the given spectrums indices
     */
    public static DataSource createAtomIndexChart(NMRSpectrum spectrum) {
        // All multiplets share one cursor into the sorted maxima that never moves back, so this
        // method expects multiplets ordered by ascending domain; the first skip loop uses only the
        // first multiplet's lower bound.
        Multiplet[] pletts = spectrum.getMultiplets();
        double[] maxLocations = spectrum.getLocalMaximumPlaces();
        Arrays.sort(maxLocations);
        ArrayList<Interval<Double>> intervals = new ArrayList<Interval<Double>>();
        double[] values = new double[pletts.length];
        String[] labels = new String[pletts.length];
        int maxIndex = 0;
        while (maxIndex < maxLocations.length && pletts[0].getDomainMin() > maxLocations[maxIndex]) {
            maxIndex++;
        }
        for (int i = 0;  i < pletts.length; i++) {
            double value = 0.0;
            // The label height is the highest spectrum value among maxima in [domainMin,
            // domainMax); if the next maximum is not inside, the height stays 0.0.
            if (maxIndex < maxLocations.length
                && pletts[i].getDomainMin() <= maxLocations[maxIndex]
                && pletts[i].getDomainMax() > maxLocations[maxIndex]) {
                value = spectrum.getValueAt(maxLocations[maxIndex]);
                while (maxIndex < maxLocations.length
                    && pletts[i].getDomainMax() > maxLocations[maxIndex]) {
                    if (value < spectrum.getValueAt(maxLocations[maxIndex])) {
                        value = spectrum.getValueAt(maxLocations[maxIndex]);
                    }
                    maxIndex++;
                }
            }
            intervals.add(new Interval<Double>(pletts[i].getDomainMin(), pletts[i].getDomainMax()));
            values[i] = value;
            // Atom indices appear shifted by one, since arrayToString adds one to each.
            labels[i] = arrayToString(pletts[i].getAtomIndices());
        }
        return DataSourceFactory.createInfoSource(intervals, values, labels);
    }

    /**
     * Returns with a DataSource, which contains the given spectrum's shifts
     * printed at the local maximum locations of the peaks where they appears.
     *
     * @param spectrum the spectrum object in which the shifts belong to
     * @return with a DataSource, which contains the given spectrums shifts
     */
    public static DataSource createShiftChart(NMRSpectrum spectrum) {
        Multiplet[] pletts = spectrum.getMultiplets();
        double[] maxLocations = spectrum.getLocalMaximumPlaces();
        Arrays.sort(maxLocations);
        ArrayList<Interval<Double>> intervals = new ArrayList<Interval<Double>>();
        double[] values = new double[pletts.length];
        String[] labels = new String[pletts.length];
        for (int i = 0;  i < pletts.length; i++) {
            double value = 0.0;
            // Unlike createAtomIndexChart, the cursor restarts for each multiplet, so the order of
            // the multiplets does not affect which maxima are found.
            int maxIndex = 0;
            while (maxIndex < maxLocations.length && pletts[i].getDomainMin() > maxLocations[maxIndex]) {
                maxIndex++;
            }
            if (maxIndex < maxLocations.length
                && pletts[i].getDomainMin() <= maxLocations[maxIndex]
                && pletts[i].getDomainMax() > maxLocations[maxIndex]) {
                value = spectrum.getValueAt(maxLocations[maxIndex]);
                while (maxIndex < maxLocations.length
                    && pletts[i].getDomainMax() > maxLocations[maxIndex]) {
                    if (value < spectrum.getValueAt(maxLocations[maxIndex])) {
                        value = spectrum.getValueAt(maxLocations[maxIndex]);
                    }
                    maxIndex++;
                }
            }
            intervals.add(new Interval<Double>(pletts[i].getDomainMin(), pletts[i].getDomainMax()));
            values[i] = value;
            // The shift label uses the current FORMATTER; with the default pattern 7.2581 becomes
            // 7.26.
            labels[i] = FORMATTER.format(pletts[i].getShift());
        }
        return DataSourceFactory.createInfoSource(intervals, values, labels);
    }

    /**
     * Joins the elements of the given array.
     * To separate the elements: comma followed by space.
     * @param array an numeric array
     * @return the elements of the array joined into one string
     */
    public static String arrayToString(int[] array) {
        // Each element is printed plus one, so {0, 2, 5} becomes "1, 3, 5"; an empty array gives
        // an empty string.
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < array.length; i++) {
            builder.append((array[i] + 1));
            if (i + 1 < array.length) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * Joins the elements of the given array.
     * To separate the elements: comma followed by space.
     * @param array an numeric array
     * @return the elements of the array joined into one string
     */
    public static String intensityArrayToString(int[] array) {
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < array.length; i++) {
            // Values are printed unchanged, e.g. {1, 2, 1} becomes "1, 2, 1".
            builder.append(array[i]);
            if (i + 1 < array.length) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * Returns with an information text about the given multiplet.
     * 
     * @param multiplet the multiplet, which contains the informations
     * @param molecule the molecule, which is related to the product
     * @return with an information abot the multiplet
     */
    public static String createMultipletInformation(Multiplet multiplet, Molecule molecule, String unit) {
        // Lines are separated by the two characters \n\r; the shift is formatted with FORMATTER
        // and followed by the given unit, while net intensity and line count use default string
        // conversion.
        StringBuilder text = new StringBuilder("Multiplet information:\n\r");
        text.append("\n\r Chemical shift: ");
        text.append(FORMATTER.format(multiplet.getShift()));
        text.append(" ");
        text.append(unit);
        text.append("\n\r Net intensity: ");
        text.append(multiplet.getNetIntensity());
        text.append("\n\r Intensity pattern: ");
        text.append(intensityArrayToString(multiplet.getIntesityPattern()));
        text.append("\n\r NMR line numbers: ");
        text.append(multiplet.getNumberOfLines());
        return text.toString();
    }

    /**
     * Sets the precision to use in float data.
     * @param decimals the number of decimals to use, a positive number
     */
    public static void setFormatter(int decimals) {
        // Builds the pattern from the decimal count: 3 gives "#,##0.000", while 0 or a negative
        // value gives "#,##0" with no decimal point. The new formatter affects all later label and
        // summary texts.
        StringBuilder builder = new StringBuilder("#,##0");
        if (decimals > 0) {
            builder.append(".");
        }
        for (int i = 0; i < decimals; i++) {
            builder.append("0");
        }
        FORMATTER = new DecimalFormat(builder.toString());
    }


    public static Multiplet getMultipletAt(Interval<Double> target, Multiplet[] multiplets) {
        Multiplet result = null;
        if (multiplets!=null) {
        for (Multiplet multiplet : multiplets) {            
            // Matches when either the lower or the upper bound equals the multiplet's bound
            // exactly (Double.equals, no tolerance); the first match in array order is returned,
            // null if none or if the array is null.
            if (target.getMin().equals(multiplet.getDomainMin())
                || target.getMax().equals(multiplet.getDomainMax())) {
                result = multiplet;
                break;                
            }
        }
        }
        return result;
    }


    public static boolean containsAtomIndex(Multiplet multiplet, int index) {
        boolean result = false;
        int[] atomIndexes = multiplet.getAtomIndices();
        // Linear scan over the multiplet's atom indices, stopping at the first equal value.
        for (int i = 0; i < atomIndexes.length; i++) {
            if (atomIndexes[i] == index) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static Multiplet getMultipletFor(int index, Spectrum spectrum) {
        Multiplet result = null;
        Multiplet[] multiplets = spectrum.getMultiplets();
        if (multiplets != null) {
            // Returns the first multiplet, in array order, whose atom indices contain index; null
            // when none contains it or the spectrum has no multiplets.
            for (int i = 0; i < multiplets.length; i++) {
                if (SpectrumUtility.containsAtomIndex(multiplets[i], index)) {
                    result = multiplets[i];
                    break;
                }
            }
        }
        return result;
    }

    public static DataSource createIntegralDatasource(final NMRDataSource spectrum) {
        // Domain and range are taken from the wrapped source, so the range is the spectrum's
        // 1%-padded value range, while values come from the spectrum's integral.
        DataSource result = new AbstractFunction() {

            @Override
            public Interval<Double> getRange() {
                return spectrum.getRange();
            }

            @Override
            public Interval<Double> getDomain() {
                return spectrum.getDomain();
            }

            @Override
            public double getValueAt(double location) {
                return spectrum.getSpectrum().getIntegralValueAt(location);
            }
        };

        return result;
    }

    public static void export(NMRSpectrum spectrum, String path, String format, String propertyName) throws IOException {
        // The spectrum is first converted to a Molecule carrying it under propertyName; the
        // exporter is closed in finally even when writing throws.
        Molecule result = NMRExporter.exportToMol(spectrum, propertyName);
        MolExporter exporter = new MolExporter(path, format);
        try {
            exporter.write(result);
        } finally {
            exporter.close();
        }
    }

    public static void exportJCAMP(NMRSpectrum spectrum, String path) throws IOException {
        // The whole JCAMP-DX text is built in memory before the target file is opened and written.
        String result = NMRExporter.exportToJcampDX(spectrum);
        PrintStream out = new PrintStream(new FileOutputStream(new File(path)));
        out.print(result);
        out.close();
    }

    public static MeasuredNMRSpectrum importJCAMP(String path) throws IOException {
        FileReader reader = new FileReader (path);
        try {
            // The reader is closed in finally whether parsing succeeds or throws.
            return NMRImporter.importFromJcampDX(reader);
        } finally {
            reader.close();
        }
    }

    public static MeasuredNMRSpectrum importJCAMP(String path, double max) throws IOException {
        FileReader reader = new FileReader (path);
        try {
            // Same as the one-argument overload, but passes max through to the importer.
            return NMRImporter.importFromJcampDX(reader, max);
        } finally {
            reader.close();
        }
    }

    public static ChartEntry createLocalMaxChart(MeasuredNMRSpectrum spectrum) {
        double[] locations = spectrum.getLocalMaximumPlaces();
        // Returns null when the spectrum reports no local maxima or a null array of them.
        if (locations != null && locations.length != 0) {
            double[] values = new double[locations.length];
            String[] labels = new String[locations.length];
            for (int i = 0; i < locations.length; i++) {
                labels[i] = FORMATTER.format(locations[i]);
                // Stored maximum values are used when present; otherwise the value is interpolated
                // from the raw points.
                if (spectrum.getLocalMaximumValues() == null) {
                    for (int j = 0; j < spectrum.getNumberOfPoints(); j++) {
                        // Finds the first sample whose x exceeds the location and interpolates
                        // linearly from the previous one: x 1.0 and 2.0 with y 4 and 8 at location
                        // 1.25 give 4 + 0.25 / 1.0 * 4 = 5. A location before the first sample
                        // takes y[0]; one past the last sample leaves the value at 0.0.
                        if (spectrum.getXValues()[j] > locations[i]) {
                            if (j == 0) {
                                values[i] = spectrum.getYValues()[0];
                            } else {
                                values[i] = spectrum.getYValues()[j - 1] + (locations[i] - spectrum.getXValues()[j - 1]) / (spectrum.getXValues()[j] - spectrum.getXValues()[j - 1]) * (spectrum.getYValues()[j] - spectrum.getYValues()[j - 1]);
                            }
                            break;
                        }
                    }
                } else {
                    values[i] = spectrum.getLocalMaximumValues()[i];
                }
            }
            DataSource source = DataSourceFactory.createInfoSource(locations, values, labels);
            return new ChartEntry(source, false, Color.black);
        } else {
            return null;
        }
    }
}
