package beldetia.naming;

import beldetia.naming.n2s.lex.data.Token;

/**
 * A name of which only a beginning (the parsed prefix) could be read; in data mining the longer
 * the prefix, the more informative the failure.
 */
public class NamePrefixException extends NameFormatException {

    private static final long serialVersionUID = 1L;

    private final String parsed;
    /** The token at which reading stopped, or null. */
    public final Token token;

    public NamePrefixException(String parsed) {
        this(parsed, null);
    }

    public NamePrefixException(String parsed, Token token) {
        super("Only a prefix could be read: " + parsed);
        this.parsed = parsed;
        this.token = token;
    }

    public String getParsed() {
        return parsed;
    }
}
