package beldetia.calculations.nmr.io;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.NMRSpectrum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads JCAMP-DX NMR spectra: the curve from AFFN {@code (X++(Y..Y))} data or
 * {@code (XY..XY)} points, the peak table if there is one, and the title, owner, units, nucleus
 * and observe frequency. Compressed (SQZ, DIF) data are not read.
 */
public class NMRImporter {

    private NMRImporter() {
    }

    public static MeasuredNMRSpectrum importFromJcampDX(Reader reader) throws IOException {
        return importFromJcampDX(reader, Double.NaN);
    }

    /**
     * Reads a spectrum and scales its intensities so that the highest becomes max (NaN keeps
     * them).
     */
    public static MeasuredNMRSpectrum importFromJcampDX(Reader reader, double max) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        List<Double> xs = new ArrayList<Double>();
        List<Double> ys = new ArrayList<Double>();
        List<Double> px = new ArrayList<Double>();
        List<Double> py = new ArrayList<Double>();
        String title = null;
        String owner = null;
        String xUnits = null;
        String yUnits = null;
        String nucleus = null;
        double frequency = 0;
        double xFactor = 1;
        double yFactor = 1;
        double firstX = Double.NaN;
        double lastX = Double.NaN;
        int nPoints = 0;
        String mode = null;
        String line;
        while ((line = in.readLine()) != null) {
            int comment = line.indexOf("$$");
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            line = line.trim();
            if (line.startsWith("##")) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String label = line.substring(2, eq).trim().toUpperCase().replace(" ", "").replace("_", "");
                String value = line.substring(eq + 1).trim();
                mode = null;
                if (label.equals("TITLE")) {
                    title = value;
                } else if (label.equals("OWNER")) {
                    owner = value;
                } else if (label.equals("XUNITS")) {
                    xUnits = value;
                } else if (label.equals("YUNITS")) {
                    yUnits = value;
                } else if (label.equals(".OBSERVENUCLEUS")) {
                    nucleus = value;
                } else if (label.equals(".OBSERVEFREQUENCY")) {
                    frequency = Double.parseDouble(value);
                } else if (label.equals("XFACTOR")) {
                    xFactor = Double.parseDouble(value);
                } else if (label.equals("YFACTOR")) {
                    yFactor = Double.parseDouble(value);
                } else if (label.equals("FIRSTX")) {
                    firstX = Double.parseDouble(value);
                } else if (label.equals("LASTX")) {
                    lastX = Double.parseDouble(value);
                } else if (label.equals("NPOINTS") && xs.isEmpty()) {
                    nPoints = Integer.parseInt(value);
                } else if (label.equals("XYDATA") && value.replace(" ", "").equals("(X++(Y..Y))")) {
                    mode = "XYDATA";
                } else if ((label.equals("XYPOINTS") || label.equals("XYDATA")) && value.replace(" ", "").equals("(XY..XY)")) {
                    mode = "XYPOINTS";
                } else if (label.equals("PEAKTABLE")) {
                    mode = "PEAKS";
                }
            } else if (line.length() > 0 && mode != null) {
                if (mode.equals("XYDATA")) {
                    String[] f = line.split("[\\s,]+");
                    double deltaX = nPoints > 1 ? (lastX - firstX) / (nPoints - 1) : 0;
                    double x0 = number(f[0]) * xFactor;
                    for (int i = 1; i < f.length; i++) {
                        xs.add(x0 + (i - 1) * deltaX);
                        ys.add(number(f[i]) * yFactor);
                    }
                } else {
                    for (String pair : line.split("[;\\s]+")) {
                        String[] f = pair.split(",");
                        if (f.length >= 2) {
                            (mode.equals("PEAKS") ? px : xs).add(number(f[0]) * xFactor);
                            (mode.equals("PEAKS") ? py : ys).add(number(f[1]) * yFactor);
                        }
                    }
                }
            }
        }
        if (xs.isEmpty()) {
            throw new IOException("No spectrum data found.");
        }
        if (xs.get(0) > xs.get(xs.size() - 1)) {
            reverse(xs);
            reverse(ys);
        }
        if (!Double.isNaN(max)) {
            double top = 0;
            for (double y : ys) {
                top = Math.max(top, y);
            }
            if (top > 0) {
                for (int i = 0; i < ys.size(); i++) {
                    ys.set(i, ys.get(i) * max / top);
                }
                for (int i = 0; i < py.size(); i++) {
                    py.set(i, py.get(i) * max / top);
                }
            }
        }
        MeasuredNMRSpectrum spectrum = new MeasuredNMRSpectrum(toArray(xs), toArray(ys));
        if (!px.isEmpty()) {
            spectrum.setLocalMaximums(toArray(px), toArray(py));
        }
        spectrum.setTitle(title);
        spectrum.setOwner(owner);
        spectrum.setYLabel(yUnits);
        spectrum.setFrequency(frequency);
        if (xUnits != null && xUnits.equalsIgnoreCase("HZ")) {
            spectrum.setUnit(NMRSpectrum.Unit.Hz);
        } else if (xUnits != null && !xUnits.equalsIgnoreCase("PPM")) {
            spectrum.setXLabel(xUnits);
        }
        if (nucleus != null) {
            String n = nucleus.replace("^", "").trim().toUpperCase();
            if (n.equals("13C") || n.equals("C13")) {
                spectrum.setNucleus(NMRSpectrum.Nucleus.C13);
            } else if (n.equals("1H") || n.equals("H1")) {
                spectrum.setNucleus(NMRSpectrum.Nucleus.H1);
            }
        }
        return spectrum;
    }

    private static double number(String s) throws IOException {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new IOException("Unsupported JCAMP-DX data: " + s);
        }
    }

    private static void reverse(List<Double> l) {
        for (int i = 0, j = l.size() - 1; i < j; i++, j--) {
            Double t = l.get(i);
            l.set(i, l.get(j));
            l.set(j, t);
        }
    }

    private static double[] toArray(List<Double> l) {
        double[] a = new double[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = l.get(i);
        }
        return a;
    }
}
