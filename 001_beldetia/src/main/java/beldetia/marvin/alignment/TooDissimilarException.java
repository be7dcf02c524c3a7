package beldetia.marvin.alignment;

/**
 * Thrown when no orientation of the molecules led to an alignment.
 */
public class TooDissimilarException extends AlignmentException {

    private static final long serialVersionUID = 1L;

    public TooDissimilarException() {
        super("The molecules are too dissimilar: no alignment was found.");
    }
}
