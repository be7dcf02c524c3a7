package beldetia.util;

import java.io.File;

/**
 * Locates the per-user settings directory. It is the directory named by the system property
 * {@code beldetia.dotdir}, or {@code .beldetia} in the user's home directory when that is not set.
 */
public class DotfileUtil {

    /** System property naming the settings directory. */
    public static final String DOTDIR_PROPERTY = "beldetia.dotdir";

    private DotfileUtil() {
    }

    /**
     * The settings directory; it is not created here.
     */
    public static File getDotDir() {
        String dir = System.getProperty(DOTDIR_PROPERTY);
        if (dir != null && dir.length() > 0) {
            return new File(dir);
        }
        return new File(System.getProperty("user.home"), ".beldetia");
    }

    /**
     * A file or directory in the settings directory; a leading "/" in the path is relative to the
     * settings directory as well.
     */
    public static File getDotFile(String path) {
        return new File(getDotDir(), path);
    }
}
