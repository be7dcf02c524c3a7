package beldetia.calculations.training;

/**
 * Turns one training or prediction object into its descriptor vector.
 *
 * @param <T> the type of the described objects
 */
public interface TrainingModel<T> {

    /**
     * Returns the descriptors of the given object.
     * @param data the object to describe
     * @param forceData if false, an object the model cannot describe gives an empty array; if
     *        true, a vector of full length is returned even then
     * @return the descriptor vector
     */
    double[] getDescriptors(T data, boolean forceData);
}
