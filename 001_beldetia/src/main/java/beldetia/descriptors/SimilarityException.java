package beldetia.descriptors;

/**
 * Thrown when a similarity or dissimilarity cannot be calculated, e.g. for an unknown metric.
 */
public class SimilarityException extends Exception {

    public SimilarityException(String message) {
        super(message);
    }

    public SimilarityException(String message, Throwable cause) {
        super(message, cause);
    }

    public SimilarityException(Throwable cause) {
        super(cause);
    }
}
