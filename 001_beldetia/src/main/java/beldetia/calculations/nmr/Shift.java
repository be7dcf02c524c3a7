package beldetia.calculations.nmr;

/**
 * Contains a chemical shift value its standard error and its classification.
 * Chemical shift is always present in object, but standard error and its classification may be not.
 */
public class Shift {

    /**
     * The index of the atom in the molecule.
     */
    private int atomIndex;

    /**
     * Chemical shift of the nucleus.
     */
    private double shift;

    /**
     * The error associated with the given chemical shift.
     */
    private double error;

    /**
     * The classification associated with the given chemical shift.
     */
    private NMRCoefficient.ErrorClassification classification;

    /**
     * Creates a new instance of <code>Shift</code> object.
     *
     * @param atomIndex The index of the atom.
     * @param shift The chemical shift value associated with the atom.
     */
    public Shift(int atomIndex, double shift) {
        // The error stays 0 and the classification stays null until they are set.
        this.atomIndex = atomIndex;
        this.shift = shift;
    }

    /**
     * Sets the index associated with the chemical shift value.
     *
     * @param atomIndex The index of the related atom.
     */
    public void setAtomIndex(int atomIndex) {
        // NMRSpectrum rewrites this index between a hydrogen and its heavy atom when implicit
        // hydrogen mode changes.
        this.atomIndex = atomIndex;
    }

    /**
     * Gets the index associated with the chemical shift value.
     *
     * @return The index of the related atom.
     */
    public int getAtomIndex() {
        return atomIndex;
    }

    /**
     * Sets the chemical shift value associated with
     * the atom index previously set.
     *
     * @param shift The chemical shift value associated with the atom.
     */
    public void setShift(double shift) {
        this.shift = shift;
    }

    /**
     * Gets the chemical shift value associated with the atom index.
     *
     * @return chemical shift value associated with the atom index.
     */
    public double getShift() {
        return shift;
    }

    /**
     * Scales the shift value and its error value
     *
     * @param multiplier the scale factor
     */
    public void scaleShift(double multiplier) {
        // The error is scaled together with the shift, so both stay in the same unit through
        // ppm/Hz conversions. The classification is left unchanged.
        shift *= multiplier;
        error *= multiplier;
    }

    /**
     * Gets the error value associated with the chemical shift value.
     *
     * @return The error value associated with the chemical shift value.
     */
    public double getShiftError() {
        return error;
    }

    /**
     * Sets the error value associated with the chemical shift value.
     *
     * @param error The error value associated with the chemical shift value.
     */
    public void setShiftError(double error) {
        this.error = error;
    }

    /**
     * Gets the classification associated with the chemical shift.
     *
     * @return The <code>ErrorClassification</code> object associated with the chemical shift.
     */
    public NMRCoefficient.ErrorClassification getShiftErrorClassification(){
        return classification;
    }

    /**
     * Sets the classification associated with the chemical shift value.
     *
     * @param classification The classification associated with the chemical shift.
     */
    public void setClassification(NMRCoefficient.ErrorClassification classification) {
        this.classification = classification;
    }
}
