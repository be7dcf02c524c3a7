package beldetia.jchem.regsys;

/**
 * Thrown when a step of the compound registration fails.
 */
public class RegistrationException extends Exception {

    public RegistrationException(String message) {
        super(message);
    }

    public RegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
