package beldetia.marvin.version;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Version of the chemistry part of the library. The build time is the time this class was
 * compiled, read from its class file.
 */
public class VersionInfo {

    public static final String MARVIN_MAJOR_VERSION = "5.10";

    public static final String MARVIN_VERSION = MARVIN_MAJOR_VERSION + ".0";

    public static final int MARVIN_REVISION_NUMBER = 0;

    private VersionInfo() {
    }

    private static Date buildTime() {
        try {
            URL url = VersionInfo.class.getResource("VersionInfo.class");
            URLConnection c = url.openConnection();
            long t = c.getLastModified();
            if (t > 0) {
                return new Date(t);
            }
        } catch (Exception e) {
            // unknown
        }
        return null;
    }

    /**
     * The build date as yyyy-MM-dd, or "unknown".
     */
    public static String buildDate() {
        Date d = buildTime();
        return d == null ? "unknown" : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    /**
     * The build time of day as HH:mm:ss, or "unknown".
     */
    public static String buildDateTime() {
        Date d = buildTime();
        return d == null ? "unknown" : new SimpleDateFormat("HH:mm:ss").format(d);
    }
}
