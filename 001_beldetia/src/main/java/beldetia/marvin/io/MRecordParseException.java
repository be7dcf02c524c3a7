package beldetia.marvin.io;

/**
 * Thrown when a record of a molecule file cannot be split from the input.
 */
public class MRecordParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public MRecordParseException(String msg) {
        super(msg);
    }

    public MRecordParseException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MRecordParseException(Throwable cause) {
        super(cause);
    }
}
