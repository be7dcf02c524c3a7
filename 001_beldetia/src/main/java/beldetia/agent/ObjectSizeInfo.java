package beldetia.agent;

/**
 * Measures the memory taken by objects.
 */
public interface ObjectSizeInfo {

    /**
     * Returns the bytes taken by an object and the objects it refers to
     * (except through fields marked {@link NoSize}).
     */
    long deepSizeOf(Object o);
}
