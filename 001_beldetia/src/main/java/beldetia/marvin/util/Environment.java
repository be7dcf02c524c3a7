package beldetia.marvin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Facts about the environment the library runs in: operating system, and whether it was started
 * from a web page or through Java Web Start (never in this build, which runs as an application).
 */
public class Environment {

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    public static final boolean MSWINDOWS = OS.startsWith("windows");

    public static final boolean MACOS = OS.startsWith("mac");

    public static final boolean LINUX = OS.startsWith("linux");

    /** True when started through Java Web Start. */
    public static final boolean JAVAWEBSTART = false;

    /** True when running with restricted permissions, such as an unsigned applet. */
    public static final boolean UNTRUSTED = false;

    private Environment() {
    }

    /**
     * The URL the code was loaded from when it runs in a browser or through Web Start; null for
     * an application.
     */
    public static URL getCodeBase() {
        return null;
    }

    /**
     * Copies the content of the URL into the file.
     */
    public static void downloadURL(URL url, File file) throws IOException {
        InputStream in = url.openStream();
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
