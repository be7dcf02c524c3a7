package beldetia.util;

/**
 * Base of classes whose non-throwing operations keep the last error instead of throwing it.
 */
public class ErrorHandler {

    /** The last error caught by a non-throwing operation, or null. */
    protected Throwable exception = null;

    /**
     * Returns the last error kept by a non-throwing operation, or null if there was none.
     */
    public Throwable getException() {
        return exception;
    }
}
