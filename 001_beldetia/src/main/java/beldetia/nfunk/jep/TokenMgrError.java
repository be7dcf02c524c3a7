package beldetia.nfunk.jep;

/**
 * Thrown when the expression text holds a character sequence that is no token.
 */
public class TokenMgrError extends Error {

    public TokenMgrError(String message) {
        super(message);
    }
}
