package beldetia.license;

/**
 * Thrown when a license file cannot be read.
 */
public class LicenseProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseProcessingException(String message) {
        super(message);
    }
}
