package beldetia.calculations.training;

/**
 * Predicts a value for an object with one algorithm over several descriptor models: each model
 * describes the object, the algorithm predicts from each description, and the mean of the
 * predictions is the result. Models that cannot describe the object are left out; if none can,
 * the algorithm predicts from an empty description.
 *
 * @param <T> the type of the objects
 * @param <D> the descriptor type of the algorithm
 */
public class ParallelPredictor<T, D> {

    private final PredictionAlgorithm<D> algorithm;
    private final TrainingModel<T>[] models;

    public ParallelPredictor(PredictionAlgorithm<D> algorithm, TrainingModel<T>[] models) {
        this.algorithm = algorithm;
        this.models = models;
    }

    /**
     * Sets the trained coefficients of the algorithm.
     * @param results the coefficients
     */
    public void setTrainingResults(double[] results) {
        algorithm.setCoefficients(results);
    }

    @SuppressWarnings("unchecked")
    public double predict(T data) {
        double sum = 0;
        int count = 0;
        for (TrainingModel<T> model : models) {
            double[] descriptors = model.getDescriptors(data, false);
            if (descriptors.length > 0) {
                sum += algorithm.predict((D) descriptors);
                count++;
            }
        }
        if (count == 0) {
            return algorithm.predict((D) new double[0]);
        }
        return sum / count;
    }

    public float getProgress() {
        return algorithm.getProgress();
    }
}
