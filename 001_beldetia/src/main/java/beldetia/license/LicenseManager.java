package beldetia.license;

/**
 * Static access to the {@link LicenseHandler}.
 */
public class LicenseManager {

    private LicenseManager() {
    }

    public static boolean isLicensed(String product) {
        return LicenseHandler.getInstance().isLicensed(product);
    }

    public static void setLicenseFile(String path) throws LicenseProcessingException {
        LicenseHandler.getInstance().setLicenseFile(path);
    }
}
