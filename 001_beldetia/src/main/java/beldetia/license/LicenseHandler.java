package beldetia.license;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers license questions for the whole library. The license files that are set are recorded,
 * but no license file format is known to this build, so no license is ever accepted: every
 * product counts as unlicensed, {@link #checkLicense} refuses and {@link #getLicenses} lists
 * none, whatever the license environment.
 */
public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private final List<String> licenseFiles = new ArrayList<String>();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Records a license file, given as a file path or as a class path resource.
     *
     * @throws LicenseProcessingException if neither a file nor a resource of that name exists
     */
    public synchronized void setLicenseFile(String path) throws LicenseProcessingException {
        if (!new File(path).isFile() && LicenseHandler.class.getResource(path) == null) {
            throw new LicenseProcessingException("License file not found: " + path);
        }
        licenseFiles.add(path);
    }

    public boolean isLicensed(String product) {
        return isLicensed(product, null);
    }

    /**
     * @return false: no license is accepted
     */
    public boolean isLicensed(String product, String licenseEnvironment) {
        return false;
    }

    public void checkLicense(String product) throws LicenseException {
        checkLicense(product, null);
    }

    /**
     * @throws LicenseException always, as no license is accepted
     */
    public void checkLicense(String product, String licenseEnvironment) throws LicenseException {
        if (!isLicensed(product, licenseEnvironment)) {
            throw new LicenseException("No valid license found for " + product + ".");
        }
    }

    /**
     * The number of searches per minute that the license allows: none, as no license is accepted.
     */
    public int getJChemSearchPerMin(String licenseEnvironment) {
        return 0;
    }

    /**
     * The accepted licenses of the product and term: none.
     */
    public ArrayList<License> getLicenses(String product, String term) {
        return new ArrayList<License>();
    }
}
