package beldetia.sss.screen.handler;

/**
 * Thrown when a screen handler cannot make a screening descriptor of a molecule.
 */
public class UnsupportedMoleculeException extends Exception {

    public UnsupportedMoleculeException(String message) {
        super(message);
    }

    public UnsupportedMoleculeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedMoleculeException(Throwable cause) {
        super(cause);
    }
}
