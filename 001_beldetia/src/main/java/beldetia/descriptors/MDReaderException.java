package beldetia.descriptors;

/**
 * Thrown when molecular descriptors cannot be read from their database table.
 */
public class MDReaderException extends Exception {

    public MDReaderException(String message) {
        super(message);
    }

    public MDReaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public MDReaderException(Throwable cause) {
        super(cause);
    }
}
