package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be written in the requested format.
 */
public class MolExportException extends java.io.IOException {
    private static final long serialVersionUID = 1L;

    public MolExportException() {
        super();
    }

    public MolExportException(String msg) {
        super(msg);
    }

    public MolExportException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MolExportException(Throwable cause) {
        super(cause);
    }
}
