package beldetia.calculations.nmr;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculator.Parameter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents a simulated NMR spectrum.
 */
public class NMRSpectrum implements Spectrum {

    /**
     * The atomic number of Hydrogen.
     */
    private static final int HAtNo = 1;
    private Molecule mol;
    private int numberOfNMRActiveNuclei;
    /**
     * Chemical shifts of nuclei.
     */
    private Shift[] shifts;
    /**
     * Coupling constants between nuclei.
     */
    private double[][] couplingConstants;
    private Nucleus nucleusType;
    /**
     * Spectrometer frequency of the calculation.
     */
    private double frequency;
    /**
     * Half width of curves.
     */
    private double halfWidth;
    private Multiplet[] multiplets;
    private Unit unit;
    private boolean couplingNeeded;
    private double domainMin;
    private double domainMax;
    private double functionScale;

    /**
     * Nucleus types
     */
    public static enum Nucleus {

        @Parameter(name = "13C") C13,

        @Parameter(name = "1H") H1;

        /**
         * More readable toString() method.
         */
        @Override
        public String toString() {
            // Every value other than C13 prints as 1H.
            if (equals(C13)) {
                return "13C";
            } else {
                return "1H";
            }
        }
    }

    /**
     * Units of NMR axis (parts per million or Hertz)
     */
    public static enum Unit {

        @Parameter ppm,
        @Parameter Hz;
    }

    private boolean implicitHydrogenMode = false;

    /**
     * Original atom indices of shifts for Hydrogens
     */
    private int[] originalAtomindices;
    /**
     * Original atom indices of multiplets for Hydrogens
     */
    private int[][] originalMultipletIndices;
    /**
     * The baseline value, returned when there are no multiplets and used as the range minimum.
     */
    static final double DEFAULT_VALUE = 0d;

    /** Creates a new instance of NMRSpectrum */
    public NMRSpectrum() {
    }

    public NMRSpectrum(Nucleus nucleusType) {
        this.nucleusType = nucleusType;
    }

    /**
     * Constructs NMRSpectrum object based on molecule and nucleus type.
     *
     * @param mol molecule in question
     * @param nucleusType nucleus type of interest
     */
    public NMRSpectrum(Molecule mol, Nucleus nucleusType) {
        this.mol = mol;
        this.nucleusType = nucleusType;
    }

    /**
     * A Lorentzian type function
     *
     * @param x0 Position of the peak center.
     * @param w Line width of the peak.
     * @param integral Area below the peak.
     * @param x Position of the observation point.
     * @return Value of the peak at the observation point.
     */
    static double lorentzian(double x0, double w, double integral, double x) {
        // The width passed in is the full width at half height, so it is halved here. Example: w
        // 2, integral 1 gives 1/π ≈ 0.318 at x0 and 0.159 at x0 ± 1, which is half the peak. The
        // area under the whole curve equals integral.
        w /= 2d;
        return integral * w / Math.PI / (Math.pow(x - x0, 2d) + Math.pow(w, 2d));
    }

    /**
     * Integral of a Lorentzian from (-Inf) to x.
     *
     * @param x0 Position of the peak center.
     * @param w Line width of the peak.
     * @param integral Area below the peak.
     * @param x Position of the observation point.
     * @return Value of the peak integral to the observation point.
     */
    static double lorentzianIntegral(double x0, double w, double integral, double x) {
        w /= 2d;
        // This is the cumulative area of lorentzian() with the same halving of w. It rises from 0
        // far to the left to integral far to the right. Example: x0 3, w 2, integral 1 gives 0.5
        // at x 3 and 0.75 at x 4.
        return integral * (0.5 - Math.atan((x0 - x) / w) / Math.PI);
    }

    /**
     * Returns with the molecule object referred by this NMRSpectrum object.
     * If <code>implicitHydrogenMode</code> is true the returned molecule is a clone with implicit hydrogens.
     *
     * @return the molecule object referred by this NMRSpectrum object.
     */
    public Molecule getMolecule() {

        // mol itself always keeps its explicit hydrogens, because the index remapping looks them
        // up. In implicit mode every call returns a new clone.
        if (implicitHydrogenMode) {

            // Clone the molecule and remove its explicit hydrogens
            Molecule cloneMol = mol.cloneMolecule();
            Hydrogenize.removeHAtoms(cloneMol);
            return cloneMol;

        } else {
            return mol;
        }

    }

    /**
     *
     * @param mol molecule in question
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    public int getNumberOfNMRActiveNuclei() {
        return numberOfNMRActiveNuclei;
    }

    public void setNumberOfNMRActiveNuclei(int numberOfNMRActiveNuclei) {
        this.numberOfNMRActiveNuclei = numberOfNMRActiveNuclei;
    }

    /**
     * Gets chemical shifts (if there are any)
     *
     * @return chemical shifts, <code>null</code> if no chemical shifts available
     */
    public Shift[] getShifts() {
        return shifts;
    }

    /**
     * Sets the chemical shifts of the nuclei.
     *
     * @param shifts chemical shifts of the nuclei
     */
    public void setShifts(Shift[] shifts) {
        this.shifts = shifts;
    }

    /**
     * Gets atom indexes from mulitplets
     *
     * @return a list of atom indexes
     */
    public List<Integer> getAtomIndexes() {
        // This returns null when there are no multiplets. Duplicates are kept: in implicit
        // hydrogen mode one heavy atom can appear once per attached hydrogen.
        if (getMultiplets() == null) {
            return null;
        }
        // Merge atom indices of multiplets
        List<Integer> atomIndexes = new ArrayList<Integer>();
        for (Multiplet multiplet : multiplets) {
            int[] indexes = multiplet.getAtomIndices();
            for (int i = 0; i < indexes.length; i++) {
                atomIndexes.add(indexes[i]);
            }
        }
        Collections.sort(atomIndexes);
        return atomIndexes;
    }

    /**
     * Gets the coupling constants between nuclei
     *
     * @return Coupling constants
     */
    public double[][] getCouplingConstants() {
        return couplingConstants;
    }

    /**
     * Sets coupling constants between nuclei.
     * The array is a square matrix with proper element values on corresponding
     * indices for every spin-spin couple.
     *
     * @param couplingConstants coupling constants between nuclei
     */
    public void setCouplingConstants(double[][] couplingConstants) {
        this.couplingConstants = couplingConstants;
    }

    /**
     * @return Nucleus type
     */
    public Nucleus getNucleusType() {
        return nucleusType;
    }

    /**
     *
     * @return the nucleus type as a string
     */
    public String getNucleusString() {
        String nucleusString;
        // A null nucleusType makes this switch throw a NullPointerException.
        switch (nucleusType) {
            case H1:
                nucleusString = "1H";
                break;
            case C13:
                nucleusString = "13C";
                break;
            default:
                nucleusString = "unknown";
                break;
        }
        return nucleusString;
    }

    /**
     * Check for implicit Hydrogen mode, HAtoms only for shifts and multiplets of 1H
     *
     * @return Are explicit Hydrogens removed?
     */
    public boolean getImplicitHydrogenMode() {
        return implicitHydrogenMode;
    }

    /**
     * Sets implicit Hydrogen mode on 1H spectra.
     * Replaces/restores atom indices of shifts and multiplets.
     *
     * @param implicitHydrogenMode Remove explicit Hydrogens?
     */
    public void setImplicitHydrogenMode(boolean implicitHydrogenMode) {
        if (nucleusType == Nucleus.H1) { // HAtoms only in case of 1H spectra
            // Atom indices are swapped only on a real change of mode, so repeated calls with the
            // same value leave them alone.
            if (implicitHydrogenMode && !this.implicitHydrogenMode) { // No change if hidden mode already set.
                // Multiplet atom indices have to be changed to the original atom indices of the atoms connected to the removed Hydrogens
                if (multiplets != null) {
                    originalMultipletIndices = new int[multiplets.length][];
                    int k = 0;
                    for (Multiplet m : multiplets) {
                        originalMultipletIndices[k++] = m.getAtomIndices().clone();
                        for (int i = 0; i < m.getAtomCount(); i++) {
                            // Each index is taken to be a hydrogen, and is replaced by the index
                            // of its first ligand. A hydrogen with no bonds keeps its own index.
                            // Multiplet indices are saved above so switching back can restore
                            // them; otherwise they are rebuilt from the ligands.
                            MolAtom hydrogen = mol.getAtom(m.getAtomIndex(i));
                            if (hydrogen.getBondCount() > 0) {
                                m.setAtomIndex(i, mol.indexOf(hydrogen.getLigand(0)));
                            }
                        }
                    }
                }

                // Shift atom indices have to be changed to original atom indices of atoms connected to the removed Hydrogens
                if (shifts != null) {
                    // The shifts' hydrogen indices are kept so they can be restored exactly when
                    // the mode is switched off.
                    originalAtomindices = new int[shifts.length];
                    for (int i = 0; i < shifts.length; i++) {
                        int index = shifts[i].getAtomIndex();
                        originalAtomindices[i] = index;
                        MolAtom hydrogen = mol.getAtom(index);
                        if (hydrogen.getBondCount() > 0) {
                            shifts[i].setAtomIndex(mol.indexOf(hydrogen.getLigand(0)));
                        }
                    }
                }
            }
            // A non-1H spectrum never reaches this point, so its mode flag stays false.
            if (!implicitHydrogenMode && this.implicitHydrogenMode) { // No change if hidden mode is already off.
                // Multiplet atom indices have to be changed to the indices of the Hydrogens attached to the atoms
                if (multiplets != null) {
                    int k = 0;
                    for (Multiplet m : multiplets) {
                        int[] saved = (originalMultipletIndices != null && k < originalMultipletIndices.length)
                                ? originalMultipletIndices[k] : null;
                        k++;
                        // Several hydrogens map to the same heavy atom; for a CH3 the multiplet
                        // holds the same index three times. The sorted set keeps each heavy atom
                        // once, and its hydrogen neighbours are then collected in ascending
                        // heavy-atom order.
                        Set<Integer> indicesSet = new TreeSet<Integer>();
                        // The array length is the multiplet's current atom count, the same as
                        // before the mode was switched on.
                        int[] hydrogenIndices = new int[m.getAtomCount()];
                        for (int i = 0; i < m.getAtomCount(); i++) {
                            indicesSet.add(m.getAtomIndex(i));
                        }

                        Iterator<Integer> it = indicesSet.iterator();

                        int count = 0;
                        while (it.hasNext()) {
                            MolAtom atom = mol.getAtom(it.next());
                            for (int j = 0; j < atom.getBondCount(); j++) {
                                MolAtom neighbor = atom.getLigand(j);
                                if (neighbor.getAtno() == 1 && count < hydrogenIndices.length) {
                                    hydrogenIndices[count] = mol.indexOf(neighbor);
                                    count++;
                                }
                            }
                        }
                        m.setAtomIndices(saved != null && saved.length == m.getAtomCount() ? saved : hydrogenIndices);
                    }
                }

                // Shift atom indices are restored to the original Hydrogen indices
                if (shifts != null && originalAtomindices != null) {
                    for (int i = 0; i < shifts.length; i++) {
                        shifts[i].setAtomIndex(originalAtomindices[i]);
                    }
                }
            }

            // This is set only after the indices are remapped, so the two checks above compare
            // against the previous mode.
            this.implicitHydrogenMode = implicitHydrogenMode;
        }
    }

    /**
     * Gets the frequency of the spectrometer.
     *
     * @return spectrometer frequency
     */
    public double getFrequency() {
        return frequency;
    }

    /**
     * Sets the frequency of the spectrometer.
     *
     * @param frequency spectrometer frequency
     */
    public void setFrequency(double frequency) {
        double oldFrequency = this.frequency;
        this.frequency = frequency;

        // In Hz, peak positions scale with the field while couplings in Hz stay the same. Example:
        // going from 100 to 200 MHz doubles every shift. No conversion happens while the unit or
        // the previous frequency is unset.
        if (unit == Unit.Hz && oldFrequency != 0d) {
            convert(frequency / oldFrequency, 1d);
        }
        if (unit == Unit.ppm && oldFrequency != 0d) {
            // In ppm, shifts stay the same while couplings shrink. Example: 7 Hz is 0.07 ppm at
            // 100 MHz and 0.035 ppm at 200 MHz.
            convert(1d, oldFrequency / frequency);
        }

        computeFunctionScale();
    }

    /**
     * Gets the half width of peaks.
     *
     * @return half width
     */
    public double getHalfWidth() {
        return halfWidth;
    }

    /**
     * Sets the half width of peaks.
     *
     * @param halfWidth half width
     */
    public void setHalfWidth(double halfWidth) {
        this.halfWidth = halfWidth;
    }

    /**
     * Gets the unit of the horizontal axis (ppm or Hz).
     *
     * @return horizontal axis unit
     */
    public Unit getUnit() {
        return unit;
    }

    /**
     * Sets the unit of the horizontal axis.
     *
     * @param unit (ppm or Hz)
     */
    public void setUnit(Unit unit) {
        Unit oldUnit = this.unit;

        this.unit = unit;

        // Example: 2 ppm at 400 MHz becomes 800 Hz. Setting the same unit, or leaving an unset
        // unit, converts nothing.
        if ((oldUnit == Unit.ppm) && (unit == Unit.Hz)) {
            convert(frequency, frequency);
        } else {
            if ((oldUnit == Unit.Hz) && (unit == Unit.ppm)) {
                convert(1d / frequency, 1d / frequency);
            }
        }

        computeFunctionScale();
    }

    /**
     * Is coupling needed in calculations?
     *
     * @return Is coupling needed?
     */
    public boolean getCouplingNeeded() {
        return couplingNeeded;
    }

    /**
     * Sets if coupling is needed in spectrum calculations
     *
     * @param couplingNeeded is coupling needed?
     */
    public void setCouplingNeeded(boolean couplingNeeded) {
        this.couplingNeeded = couplingNeeded;
        // Multiplets are updated before rescaling, since switching coupling changes the lines that
        // computeFunctionScale() evaluates.
        if (multiplets != null) {
            for (int i = 0; i < multiplets.length; i++) {
                multiplets[i].setCouplingNeeded(couplingNeeded);
            }
        }

        computeFunctionScale();
    }

    /**
     * Returns typical values for meaningful frequencies.
     *
     * @return meaningful frequency values
     */
    public static double[] getMeaningfulFrequencies() {
        // A new array is built on each call, so callers may modify it.
        double[] freq = {
            60,
            100,
            150,
            200,
            300,
            400,
            500,
            600,
            700,
            800,
            900,
            1000
        };

        return freq;
    }

    /**
     * Positions at which the spectrum has a local maximum.
     *
     * @return positions at which the spectrum has a local maximum.
     */
    @Override
    public double[] getLocalMaximumPlaces() {

        // Number of peaks
        int maxNo = 0;
        int count = 0;

        // These are the line positions, sorted ascending, and not the maxima of the summed curve.
        // With no multiplets the result is an empty array, never null.
        if (multiplets != null) {
            for (Multiplet m : multiplets) {
                maxNo += m.getNumberOfLines();
            }

            double[] localMaximumPlaces = new double[maxNo];

            for (Multiplet m : multiplets) {
                for (int i = 0; i < m.getNumberOfLines(); i++) {
                    localMaximumPlaces[count] = m.getPosition(i);
                    count++;
                }
            }

            Arrays.sort(localMaximumPlaces);

            return localMaximumPlaces;
        } else {
            return new double[0];
        }
    }

    /**
     * Gets the lower limit of the domain.
     *
     * @return the lower limit of the domain.
     */
    public double getDomainMin() {
        return domainMin;
    }

    public void setDomainMin(double domainMin) {
        this.domainMin = domainMin;
    }

    /**
     * Gets the upper limit of the domain.
     *
     * @return the upper limit of the domain.
     */
    public double getDomainMax() {
        return domainMax;
    }

    public void setDomainMax(double domainMax) {
        this.domainMax = domainMax;
    }

    /**
     * Returns the intensity (spectrum function) value at a point of the horizontal axis.
     *
     * @param location observation point
     * @return intensity (spectrum function) value at the parametrized point
     */
    public double getValueAt(double location) {
        double y = 0d;
        if (multiplets != null) {
            for (Multiplet m : multiplets) {
                for (int i = 0; i < m.getNumberOfLines(); i++) {
                    y += lorentzian(
                            m.getPosition(i),
                            halfWidth,
                            m.getIntensity(i),
                            location);
                }
            }
        } else {
            // With no multiplets the value is the flat baseline, and functionScale is not applied.
            return getDefaultValue();
        }
        return y * functionScale;
    }

    /**
     * Returns unscaled spectrum function value (sum of Lorentzian type functions) at a point of the horizontal axis.
     *
     * @param location horizontal axis coordinate of the observation point
     * @return sum of Lorentzian type functions at the location
     */
    public double getRawValueAt(double location) {
        double y = 0d;
        if (multiplets != null) {
            for (Multiplet m : multiplets) {
                for (int i = 0; i < m.getNumberOfLines(); i++) {
                    y += lorentzian(
                            m.getPosition(i),
                            halfWidth,
                            m.getIntensity(i),
                            location);
                }
            }
        } else {
            return getDefaultValue();
        }
        return y;
    }

    public double getIntegralValueAt(double location) {
        double y = 0d;
        if (multiplets != null) {
            for (Multiplet m : multiplets) {
                for (int i = 0; i < m.getNumberOfLines(); i++) {
                    y += lorentzianIntegral(
                            m.getPosition(i),
                            halfWidth,
                            m.getIntensity(i),
                            location);
                }
            }
        } else {
            return getDefaultValue();
        }
        // This is the area to the right of location, offset by the nuclei count. Far to the left
        // it equals the nuclei count. Far to the right it equals that count minus the sum of the
        // line intensities.
        return getNumberOfNMRActiveNuclei() - y;
    }

    @Override
    public Multiplet[] getMultiplets() {
        return multiplets;
    }

    /**
     * Sets the multiplets.
     */
    public void setMultiplets(Multiplet[] multiplets) {
        this.multiplets = multiplets;
    }

    /**
     * Default value of the spectrum function
     * @return the default value of the spectrum function
     */
    @Override
    public double getDefaultValue() {
        return DEFAULT_VALUE;
    }

    public double getRangeMax() {
        double maxes[] = getLocalMaximumPlaces();

        // 1 is returned when there are no peaks, so the display range is never zero.
        if (maxes == null || maxes.length == 0) {
            return 1d;
        }

        int maxIndex = 0;
        for (int i = 0; i < maxes.length; i++) {
            if (getValueAt(maxes[i]) > getValueAt(maxes[maxIndex])) {
                maxIndex = i;
            }
        }

        // Leave 5% headroom above the highest peak
        return getValueAt(maxes[maxIndex]) * 1.05;
    }

    public double getRangeMin() {
        return getDefaultValue();
    }

    /**
     * Computes the scale to which the function scale is set to.
     */
    public void computeFunctionScale() {
        // Nothing here runs from setMultiplets() or setHalfWidth(), so this must be called after
        // those change. Until it first runs the scale is 0 and getValueAt() returns 0.
        functionScale = 1d;

        // Get the highest local maximum
        double yMax = 0d;
        double[] localMaximumPlaces = getLocalMaximumPlaces();
        for (double x : localMaximumPlaces) {
            double y = getRawValueAt(x);
            if (y > yMax) {
                yMax = y;
            }
        }

        // The highest line is scaled to the number of active nuclei. Example: 3 nuclei and a raw
        // maximum of 0.5 give a scale of 6. If no peak is positive, the scale stays 1 and there is
        // no division by zero.
        if (yMax > Double.MIN_VALUE) {
            functionScale = getNumberOfNMRActiveNuclei() / yMax;
        }

        // Apply scale on multiplets
        if (multiplets != null) {
            for (Multiplet m : multiplets) {
                m.setFunctionScale(functionScale);
            }
        }
    }

    /**
     * Converts units.
     *
     * @param scaleForShift multiplier for shifts and domain limits
     * @param scaleForCoupling multiplier for coupling constants and half width
     */
    private void convert(double scaleForShift, double scaleForCoupling) {
        // Shift multiplication
        if (shifts != null) {
            for (int i = 0; i < shifts.length; i++) {
                shifts[i].scaleShift(scaleForShift);
            }
        }

        // Coupling constant scaling
        if (couplingConstants != null) {
            for (int i = 0; i < couplingConstants.length; i++) {
                for (int j = 0; j < couplingConstants[i].length; j++) {
                    couplingConstants[i][j] *= scaleForCoupling;
                }
            }
        }

        // Scaling of multiplets
        if (multiplets != null) {
            for (int i = 0; i < multiplets.length; i++) {
                multiplets[i].convert(scaleForShift, scaleForCoupling);
            }
        }

        // Scaling of half width
        halfWidth *= scaleForCoupling;

        // Scaling domain limits
        domainMin *= scaleForShift;
        domainMax *= scaleForShift;
    }
}
