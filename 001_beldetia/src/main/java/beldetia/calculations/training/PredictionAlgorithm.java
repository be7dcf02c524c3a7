package beldetia.calculations.training;

/**
 * Computes a predicted value from descriptors with trained coefficients.
 *
 * @param <D> the type of the descriptors
 */
public interface PredictionAlgorithm<D> {

    /**
     * Predicts the value belonging to the given descriptors.
     * @param descriptors the descriptors
     * @return the predicted value
     */
    double predict(D descriptors);

    /**
     * Sets the trained coefficients.
     * @param results the coefficients
     */
    void setCoefficients(double[] results);

    /**
     * Returns the progress of the prediction.
     * @return the progress between 0 and 1, or a negative value if not meaningful
     */
    float getProgress();
}
