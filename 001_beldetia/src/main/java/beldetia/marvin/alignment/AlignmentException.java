package beldetia.marvin.alignment;

/**
 * Thrown when an alignment or a 3D similarity calculation cannot be set up or carried out.
 */
public class AlignmentException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlignmentException() {
        super();
    }

    public AlignmentException(String message) {
        super(message);
    }

    public AlignmentException(Throwable cause) {
        super(cause);
    }
}
