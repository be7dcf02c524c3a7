package beldetia.jchem.cartridge.oresident.nonidxscan;

/**
 * Thrown when an operator cannot be evaluated without an index.
 */
public class NonIdxScanException extends Exception {

    public NonIdxScanException(String message) {
        super(message);
    }

    public NonIdxScanException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
