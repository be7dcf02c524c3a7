package beldetia.markush;

/**
 * Combines property values: and joins parts present together in one structure, or joins
 * alternatives of which one is present.
 */
public interface PropertyAggregator<T> {
    public T and(T value1, T value2);

    public T or(T value1, T value2);
}
