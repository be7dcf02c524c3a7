package beldetia.sss.search;

/**
 * Thrown when a structure search cannot be run, e.g. for a query that cannot be handled.
 */
public class SearchException extends Exception {

    public SearchException() {
        super();
    }

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }
}
