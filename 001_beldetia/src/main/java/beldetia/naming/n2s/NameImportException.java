/*
 * Unchecked exceptions for name import. The base class wraps a message or a cause, and two nested
 * subclasses separate parse errors, which take only a message, from failures, which take either.
 */
package beldetia.naming.n2s;

/**
 * Base class for all name import related exceptions
 */
public class NameImportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NameImportException() {
    }

    public NameImportException(String msg) {
        super(msg);
    }

    public NameImportException(Exception e) {
        super(e);
    }

    public static class ParseException extends NameImportException {

        public ParseException(String message) {
            super(message);
        }
    }

    public static class Failure extends NameImportException {

        public Failure(String message) {
            super(message);
        }

        public Failure(Exception e) {
            super(e);
        }
    }
}
