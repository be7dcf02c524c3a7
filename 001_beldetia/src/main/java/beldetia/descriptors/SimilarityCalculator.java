package beldetia.descriptors;

/**
 * Calculates the dissimilarity of targets to a query.
 *
 * @param <T> the descriptor data
 */
public interface SimilarityCalculator<T> {

    void setQueryFingerprint(T query) throws SimilarityException;

    /**
     * Returns the dissimilarity of a target to the query.
     *
     * @throws SimilarityException if the target does not fit the query
     */
    double getDissimilarity(T target) throws SimilarityException;
}
