package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

/**
 * The structure-to-name generator: checks the license, then names the molecule with the current
 * {@link Options}.
 */
public class IUPACNamer {

    /**
     * A failure of name generation.
     */
    public static class Error extends java.lang.Error {

        private static final long serialVersionUID = 1L;

        public Error(String message) {
            super(message);
        }

        public Error(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * A structure feature that name generation does not support.
     */
    public static class UnsupportedError extends Error {

        private static final long serialVersionUID = 1L;

        public UnsupportedError(String message) {
            super(message);
        }

        public UnsupportedError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * An internal inconsistency met while naming.
     */
    public static class Failure extends Error {

        private static final long serialVersionUID = 1L;

        public Failure(String message) {
            super(message);
        }

        public Failure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private IUPACNamer() {
    }

    /**
     * Generates the name of the molecule.
     *
     * @param timeout the time limit in milliseconds, negative for none; naming that takes longer
     *        fails
     * @param translate kept for the callers; the name is always translated to the output form
     * @param licenseEnvironment the license environment of the check
     * @throws Error if no name can be generated
     * @throws beldetia.license.LicenseException if "Structure to Name Plugin" is not licensed
     */
    public static String generateName(Molecule m, int timeout, boolean translate, String licenseEnvironment) {
        LicenseHandler.getInstance().checkLicense("Structure to Name Plugin", licenseEnvironment);
        long start = System.currentTimeMillis();
        String name = new NamingCentral().getName(m);
        if (timeout >= 0 && System.currentTimeMillis() - start > timeout) {
            throw new Error("Name generation timed out");
        }
        return name;
    }
}
