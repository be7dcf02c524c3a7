package beldetia.marvin.space.drawing;

/**
 * Thrown when a drawable cannot be made.
 */
public class DrawableException extends Exception {

    private static final long serialVersionUID = 1L;

    public DrawableException(String message) {
        super(message);
    }
}
