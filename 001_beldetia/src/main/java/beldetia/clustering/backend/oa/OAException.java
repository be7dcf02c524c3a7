package beldetia.clustering.backend.oa;

/**
 * Thrown when an output action cannot be created from its specification.
 */
public class OAException extends Exception {

    public OAException(String message) {
        super(message);
    }

    public OAException(String message, Throwable cause) {
        super(message, cause);
    }
}
