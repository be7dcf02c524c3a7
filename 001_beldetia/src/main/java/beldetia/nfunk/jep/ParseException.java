package beldetia.nfunk.jep;

/**
 * Thrown when an expression cannot be parsed or evaluated.
 */
public class ParseException extends Exception {

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParseException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
