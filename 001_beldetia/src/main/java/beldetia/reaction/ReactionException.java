package beldetia.reaction;

/**
 * Thrown when a reaction cannot be applied to its reactants.
 */
public class ReactionException extends Exception {

    public ReactionException(String message) {
        super(message);
    }

    public ReactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReactionException(Throwable cause) {
        super(cause);
    }
}
