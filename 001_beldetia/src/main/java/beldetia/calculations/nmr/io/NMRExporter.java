package beldetia.calculations.nmr.io;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Writes predicted spectra: as JCAMP-DX text (the sampled curve as AFFN X++(Y..Y) data and the
 * lines as a peak table), or as the molecule with the shifts in a property.
 */
public class NMRExporter {

    /** Name of the shift property of {@link #exportToMol(NMRSpectrum)}. */
    public static final String DEFAULT_PROPERTY = "NMR_SHIFTS";
    /** Number of sampled points of the curve. */
    static final int POINTS = 4096;
    private static final int VALUES_PER_LINE = 10;

    private NMRExporter() {
    }

    private static String num(double v) {
        return String.format(Locale.ENGLISH, "%.6f", v);
    }

    /**
     * Returns the spectrum as a JCAMP-DX 5.01 document.
     */
    public static String exportToJcampDX(NMRSpectrum spectrum) {
        String eol = "\n";
        StringBuilder sb = new StringBuilder();
        Molecule mol = spectrum.getMolecule();
        String title = mol != null && mol.getName() != null && mol.getName().length() > 0 ? mol.getName()
                : "Predicted " + spectrum.getNucleusString() + " NMR spectrum";
        double min = spectrum.getDomainMin();
        double max = spectrum.getDomainMax();
        double delta = (max - min) / (POINTS - 1);
        String unit = spectrum.getUnit() == NMRSpectrum.Unit.Hz ? "HZ" : "PPM";
        sb.append("##TITLE=").append(title).append(eol);
        sb.append("##JCAMP-DX=5.01").append(eol);
        sb.append("##DATA TYPE=NMR SPECTRUM").append(eol);
        sb.append("##DATA CLASS=XYDATA").append(eol);
        sb.append("##ORIGIN=predicted").append(eol);
        sb.append("##OWNER=public domain").append(eol);
        sb.append("##.OBSERVE FREQUENCY=").append(num(spectrum.getFrequency())).append(eol);
        sb.append("##.OBSERVE NUCLEUS=^").append(spectrum.getNucleusString()).append(eol);
        sb.append("##XUNITS=").append(unit).append(eol);
        sb.append("##YUNITS=ARBITRARY UNITS").append(eol);
        sb.append("##XFACTOR=1.0").append(eol);
        sb.append("##YFACTOR=1.0").append(eol);
        sb.append("##FIRSTX=").append(num(min)).append(eol);
        sb.append("##LASTX=").append(num(max)).append(eol);
        sb.append("##DELTAX=").append(num(delta)).append(eol);
        sb.append("##NPOINTS=").append(POINTS).append(eol);
        sb.append("##FIRSTY=").append(num(spectrum.getValueAt(min))).append(eol);
        sb.append("##XYDATA=(X++(Y..Y))").append(eol);
        for (int i = 0; i < POINTS; i += VALUES_PER_LINE) {
            sb.append(num(min + i * delta));
            for (int j = i; j < i + VALUES_PER_LINE && j < POINTS; j++) {
                sb.append(' ').append(num(spectrum.getValueAt(min + j * delta)));
            }
            sb.append(eol);
        }
        double[] peaks = spectrum.getLocalMaximumPlaces();
        sb.append("##NPOINTS=").append(peaks.length).append(eol);
        sb.append("##PEAK TABLE=(XY..XY)").append(eol);
        for (double x : peaks) {
            sb.append(num(x)).append(',').append(num(spectrum.getValueAt(x))).append(eol);
        }
        sb.append("##END=").append(eol);
        return sb.toString();
    }

    /**
     * Returns the molecule of the spectrum with the shifts in the {@value #DEFAULT_PROPERTY}
     * property.
     */
    public static Molecule exportToMol(NMRSpectrum spectrum) {
        return exportToMol(spectrum, DEFAULT_PROPERTY);
    }

    /**
     * Returns a copy of the molecule of the spectrum with one line per multiplet in the named
     * property: the shift with its unit, the atoms (numbered from 1) and the intensity pattern.
     */
    public static Molecule exportToMol(NMRSpectrum spectrum, String propertyName) {
        Molecule mol = spectrum.getMolecule().cloneMolecule();
        StringBuilder sb = new StringBuilder();
        Multiplet[] multiplets = spectrum.getMultiplets();
        if (multiplets != null) {
            for (Multiplet m : multiplets) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(String.format(Locale.ENGLISH, "%.2f", m.getShift())).append(' ')
                        .append(spectrum.getUnit()).append('\t');
                int[] atoms = m.getAtomIndices();
                for (int i = 0; i < atoms.length; i++) {
                    sb.append(i > 0 ? "," : "").append(atoms[i] + 1);
                }
                sb.append('\t');
                int[] pattern = m.getIntesityPattern();
                for (int i = 0; i < pattern.length; i++) {
                    sb.append(i > 0 ? ":" : "").append(pattern[i]);
                }
            }
        }
        mol.setProperty(propertyName, sb.toString());
        return mol;
    }
}
