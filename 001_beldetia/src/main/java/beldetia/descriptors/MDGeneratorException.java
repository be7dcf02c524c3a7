package beldetia.descriptors;

/**
 * Thrown when a molecular descriptor cannot be generated for a molecule.
 */
public class MDGeneratorException extends Exception {

    public MDGeneratorException(String message) {
        super(message);
    }

    public MDGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }

    public MDGeneratorException(Throwable cause) {
        super(cause);
    }
}
