package beldetia.marvin.alignment;

/**
 * Thrown when an alignment without volume terms is started with no constraint to score it.
 */
public class NoConstraintException extends AlignmentException {

    private static final long serialVersionUID = 1L;

    public NoConstraintException() {
        super("No constraint was given, and the node type gives no volume score.");
    }
}
