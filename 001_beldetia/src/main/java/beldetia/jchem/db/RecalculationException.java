package beldetia.jchem.db;

/**
 * Thrown when a structure table cannot be recalculated.
 */
public class RecalculationException extends Exception {

    public RecalculationException(String message) {
        super(message);
    }
}
