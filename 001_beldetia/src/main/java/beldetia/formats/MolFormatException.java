package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when molecule data cannot be read: unknown or wrong format, or a syntax error.
 */
public class MolFormatException extends IOException {
    private static final long serialVersionUID = 1L;

    public MolFormatException() {
        super();
    }

    public MolFormatException(String msg) {
        super(msg);
    }

    public MolFormatException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MolFormatException(Throwable cause) {
        super(cause);
    }
}
