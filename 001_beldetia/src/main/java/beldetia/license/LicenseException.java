package beldetia.license;

/**
 * Thrown when a feature is used without a valid license.
 */
public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
