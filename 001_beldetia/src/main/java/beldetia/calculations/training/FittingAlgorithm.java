package beldetia.calculations.training;

/**
 * Fits a model to descriptors and experimental values.
 *
 * @param <T> the type of the fitted result
 */
public interface FittingAlgorithm<T> {

    /**
     * Sets the descriptors, one row for each training object.
     * @param m the descriptor matrix
     */
    void setDescriptorMatrix(DescriptorMatrix m);

    /**
     * Sets the experimental values, one for each row of the descriptor matrix.
     * @param expValues the values
     */
    void setExperimentalValues(double[] expValues);

    /**
     * Fits the model and returns it.
     * @return the fitted result
     */
    T getResult();

    /**
     * Returns the progress of the fitting.
     * @return the progress between 0 and 1
     */
    float getProgress();
}
