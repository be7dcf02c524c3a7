package beldetia.naming;

import beldetia.formats.MolFormatException;

/**
 * A name that cannot be converted to a structure.
 */
public class NameFormatException extends MolFormatException {

    private static final long serialVersionUID = 1L;

    /** The tokens the name was lexed into, if it got that far (see {@link Bridge#setTokens}). */
    Object tokens;

    public NameFormatException(String message) {
        super(message);
    }

    public NameFormatException(Throwable cause) {
        super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
    }

    /**
     * A name that a converter recognised as one that must not be converted (e.g. a common word);
     * no other converter is tried.
     */
    public static class FilteredCase extends NameFormatException {

        private static final long serialVersionUID = 1L;

        public FilteredCase(String message) {
            super(message);
        }
    }
}
