package beldetia.util.differ;

/**
 * Compares two objects and describes how they differ.
 *
 * @param <R> the type of the description
 * @param <T> the type of the compared objects
 */
public interface Differ<R, T> {

    /**
     * The differences of the two objects, or null if they do not differ.
     */
    R diff(T o1, T o2);
}
