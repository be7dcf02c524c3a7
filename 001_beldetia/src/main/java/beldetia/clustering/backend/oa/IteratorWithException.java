package beldetia.clustering.backend.oa;

/**
 * An iterator whose steps may fail with a checked exception.
 *
 * @param <T> the type of the elements
 * @param <E> the exception
 */
public interface IteratorWithException<T, E extends Exception> {

    boolean hasNext() throws E;

    T next() throws E;
}
