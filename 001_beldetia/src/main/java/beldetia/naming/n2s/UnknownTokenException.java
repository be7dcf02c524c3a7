package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;

/**
 * A part of a name that the lexicon does not know.
 */
public class UnknownTokenException extends NameFormatException {

    private static final long serialVersionUID = 1L;

    /**
     * @param token the unknown text
     * @param lexed the beginning of the name read before it
     */
    public UnknownTokenException(String token, String lexed) {
        super("Unknown token: '" + token + "' after '" + lexed + "'");
    }
}
