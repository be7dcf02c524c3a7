package beldetia.jchem.db;

/**
 * Thrown when a structure cannot be stored in, or updated in, a structure
 * table by {@link UpdateHandler}.
 */
public class UpdateHandlerException extends Exception {

    public UpdateHandlerException(String message) {
        super(message);
    }

    public UpdateHandlerException(Throwable cause) {
        super(cause);
    }

    public UpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
