package beldetia.license;

/**
 * A component whose use needs a license for its product. The license environment names the
 * product line or integration the component runs in.
 */
public interface Licensable {

    /**
     * Tells whether a valid license is present for this component in its license environment.
     */
    boolean isLicensed();

    void setLicenseEnvironment(String environment);
}
