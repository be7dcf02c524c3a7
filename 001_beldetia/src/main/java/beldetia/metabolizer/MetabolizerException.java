package beldetia.metabolizer;

/**
 * Thrown when the metabolizer cannot be set up or cannot generate metabolites.
 */
public class MetabolizerException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetabolizerException(String message) {
        super(message);
    }

    public MetabolizerException(String message, Throwable cause) {
        super(message, cause);
    }
}
