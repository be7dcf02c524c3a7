package beldetia.calculations.nmr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The signal of a group of equivalent nuclei: one shift, the coupling constants of each nucleus to
 * every atom of the molecule and, after {@link #generateMultiplet}, the lines of the first-order
 * splitting pattern. Without coupling the multiplet is a single line at the shift. Line
 * intensities are areas; they add up to the number of nuclei.
 */
public class Multiplet {

    /** Couplings smaller than this (in the unit of the shift) split nothing. */
    private static final double MIN_COUPLING = 1e-6;
    /** The domain reaches this many half-widths beyond the outermost lines. */
    private static final double DOMAIN_HALF_WIDTHS = 5;

    private boolean couplingNeeded;
    private int[] atomIndices = new int[0];
    private final List<double[]> couplingConstants = new ArrayList<double[]>();
    private double shift;
    private double shiftError;
    private NMRCoefficient.ErrorClassification classification;
    private double halfWidth;
    private double functionScale = 1;
    /** Line offsets from the shift and their intensities, for the coupled pattern. */
    private double[] offsets = {0};
    private double[] intensities = {0};

    public Multiplet(boolean couplingNeeded) {
        this.couplingNeeded = couplingNeeded;
    }

    public void addAtom(int index) {
        atomIndices = Arrays.copyOf(atomIndices, atomIndices.length + 1);
        atomIndices[atomIndices.length - 1] = index;
    }

    public int[] getAtomIndices() {
        return atomIndices.clone();
    }

    public void setAtomIndices(int[] indices) {
        atomIndices = indices.clone();
    }

    public int getAtomCount() {
        return atomIndices.length;
    }

    public int getAtomIndex(int i) {
        return atomIndices[i];
    }

    public void setAtomIndex(int i, int index) {
        atomIndices[i] = index;
    }

    /**
     * Adds the coupling constants of the next nucleus of the multiplet to every atom.
     */
    public void addCouplingConstants(double[] coupling) {
        couplingConstants.add(coupling.clone());
    }

    /**
     * The coupling constants of the i-th nucleus of the multiplet to every atom.
     */
    public double[] getCouplingConstants(int i) {
        return couplingConstants.get(i);
    }

    public double getShift() {
        return shift;
    }

    public void setShift(double shift) {
        this.shift = shift;
    }

    public double getShiftError() {
        return shiftError;
    }

    public void setShiftError(double shiftError) {
        this.shiftError = shiftError;
    }

    public NMRCoefficient.ErrorClassification getShiftErrorClassification() {
        return classification;
    }

    public void setShiftErrorClassification(NMRCoefficient.ErrorClassification classification) {
        this.classification = classification;
    }

    public double getHalfWidth() {
        return halfWidth;
    }

    public void setHalfWidth(double halfWidth) {
        this.halfWidth = halfWidth;
    }

    public boolean getCouplingNeeded() {
        return couplingNeeded;
    }

    public void setCouplingNeeded(boolean couplingNeeded) {
        this.couplingNeeded = couplingNeeded;
    }

    public void setFunctionScale(double functionScale) {
        this.functionScale = functionScale;
    }

    /**
     * Builds the first-order pattern from the couplings of the first nucleus: each coupled atom
     * splits every line into two of half intensity, J apart; coinciding lines are merged.
     */
    public void generateMultiplet() {
        List<double[]> lines = new ArrayList<double[]>();
        lines.add(new double[] {0.0, atomIndices.length});
        if (!couplingConstants.isEmpty()) {
            for (double j : couplingConstants.get(0)) {
                if (Math.abs(j) < MIN_COUPLING) {
                    continue;
                }
                List<double[]> split = new ArrayList<double[]>();
                for (double[] line : lines) {
                    merge(split, line[0] - j / 2, line[1] / 2);
                    merge(split, line[0] + j / 2, line[1] / 2);
                }
                lines = split;
            }
        }
        lines.sort((a, b) -> Double.compare(a[0], b[0]));
        offsets = new double[lines.size()];
        intensities = new double[lines.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = lines.get(i)[0];
            intensities[i] = lines.get(i)[1];
        }
    }

    private static void merge(List<double[]> lines, double offset, double intensity) {
        for (double[] line : lines) {
            if (Math.abs(line[0] - offset) < MIN_COUPLING) {
                line[1] += intensity;
                return;
            }
        }
        lines.add(new double[] {offset, intensity});
    }

    public int getNumberOfLines() {
        return couplingNeeded ? offsets.length : 1;
    }

    public double getPosition(int i) {
        return couplingNeeded ? shift + offsets[i] : shift;
    }

    public double getIntensity(int i) {
        return couplingNeeded ? intensities[i] : atomIndices.length;
    }

    /**
     * The total intensity: the number of nuclei.
     */
    public int getNetIntensity() {
        return atomIndices.length;
    }

    /**
     * The relative line intensities as the smallest integers, e.g. 1, 2, 1 for a triplet.
     */
    public int[] getIntesityPattern() {
        int n = getNumberOfLines();
        double min = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, getIntensity(i));
        }
        int[] pattern = new int[n];
        for (int i = 0; i < n; i++) {
            pattern[i] = min > 0 ? (int) Math.round(getIntensity(i) / min) : 0;
        }
        return pattern;
    }

    /**
     * The multiplicity, as the atom and multiplet tables show it: singlet to septet for a
     * binomial pattern, else multiplet with its number of lines.
     */
    @Override
    public String toString() {
        int[] p = getIntesityPattern();
        String[] names = {"singlet", "doublet", "triplet", "quartet", "quintet", "sextet", "septet"};
        for (int i = 0, c = 1; i < p.length; c = c * (p.length - 1 - i) / (i + 1), i++) {
            if (p[i] != c || p.length > names.length) {
                return "multiplet (" + p.length + " lines)";
            }
        }
        return names[p.length - 1];
    }

    public double getDomainMin() {
        return getPosition(0) - DOMAIN_HALF_WIDTHS * halfWidth;
    }

    public double getDomainMax() {
        return getPosition(getNumberOfLines() - 1) + DOMAIN_HALF_WIDTHS * halfWidth;
    }

    /**
     * The line positions in ascending order.
     */
    public double[] getLocalMaximumPlaces() {
        double[] p = new double[getNumberOfLines()];
        for (int i = 0; i < p.length; i++) {
            p[i] = getPosition(i);
        }
        return p;
    }

    /**
     * The intensity of the multiplet's Lorentzian lines at the place, scaled like the spectrum.
     */
    public double getValueAt(double location) {
        double y = 0;
        for (int i = 0; i < getNumberOfLines(); i++) {
            y += NMRSpectrum.lorentzian(getPosition(i), halfWidth, getIntensity(i), location);
        }
        return y * functionScale;
    }

    public double getDefaultValue() {
        return NMRSpectrum.DEFAULT_VALUE;
    }

    /**
     * Rescales shift-like values (the shift and its error) and coupling-like values (couplings,
     * line offsets, the half-width), as a change of unit or frequency needs.
     */
    public void convert(double scaleForShift, double scaleForCoupling) {
        shift *= scaleForShift;
        shiftError *= scaleForShift;
        for (double[] row : couplingConstants) {
            for (int i = 0; i < row.length; i++) {
                row[i] *= scaleForCoupling;
            }
        }
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] *= scaleForCoupling;
        }
        halfWidth *= scaleForCoupling;
    }
}
