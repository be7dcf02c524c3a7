package beldetia.descriptors;

/**
 * Thrown when molecular descriptors cannot be written to their database table.
 */
public class MDWriterException extends Exception {

    public MDWriterException(String message) {
        super(message);
    }

    public MDWriterException(String message, Throwable cause) {
        super(message, cause);
    }

    public MDWriterException(Throwable cause) {
        super(cause);
    }
}
