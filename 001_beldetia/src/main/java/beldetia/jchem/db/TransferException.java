package beldetia.jchem.db;

/**
 * Thrown when importing into, or exporting from, a structure table fails.
 */
public class TransferException extends Exception {

    public TransferException(String message) {
        super(message);
    }

    public TransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
