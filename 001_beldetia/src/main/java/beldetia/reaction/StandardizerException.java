package beldetia.reaction;

import beldetia.sss.search.SearchException;

/**
 * Thrown when a standardizer configuration is wrong or an action of it fails.
 */
public class StandardizerException extends SearchException {

    public StandardizerException(String message) {
        super(message);
    }

    public StandardizerException(String message, Throwable cause) {
        super(message, cause);
    }

    public StandardizerException(Throwable cause) {
        super(cause);
    }
}
