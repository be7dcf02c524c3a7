package beldetia.jchem.db;

/**
 * Thrown when the Chemical Terms expression of a column cannot be evaluated
 * for a structure being stored.
 */
public class ChemicalTermsUpdateHandlerException extends UpdateHandlerException {

    public ChemicalTermsUpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
