package beldetia.calculations.training;

/**
 * Brings each object into a standard form before its descriptors are made.
 *
 * @param <T> the type of the processed objects
 */
public interface Preprocessor<T> {

    /**
     * Returns the standard form of the given object.
     * @param data the object
     * @return the standard form
     */
    T preprocess(T data);
}
