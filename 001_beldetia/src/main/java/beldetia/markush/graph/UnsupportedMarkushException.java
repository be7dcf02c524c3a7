package beldetia.markush.graph;

/**
 * Thrown when a Markush structure holds a construct that the expansion graph cannot handle.
 */
public class UnsupportedMarkushException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedMarkushException(String message) {
        super(message);
    }
}
