package beldetia.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finds the directory that holds the library's jar (or class directory).
 */
public class FindCodeBase {

    private FindCodeBase() {
    }

    /**
     * The directory of the jar or class directory that holds this library, or null if it cannot
     * be found.
     */
    public static String getCodeBaseDir() {
        return getCodeBaseDir("/" + FindCodeBase.class.getName().replace('.', '/') + ".class");
    }

    /**
     * The directory of the jar or class directory that holds the given class path resource (an
     * absolute resource path such as "/a/b/C.class"), or null if it is not found.
     */
    public static String getCodeBaseDir(String resource) {
        URL url = FindCodeBase.class.getResource(resource);
        if (url == null) {
            return null;
        }
        String u = url.toString();
        try {
            if (u.startsWith("jar:")) {
                // jar:file:/dir/lib.jar!/a/b/C.class
                String jar = u.substring(4, u.indexOf("!/"));
                return new File(new URL(jar).toURI()).getParent();
            }
            if (u.startsWith("file:")) {
                File f = new File(url.toURI());
                // climb from the resource up to the root of the class directory
                int depth = resource.replaceAll("^/+", "").split("/").length;
                for (int i = 0; i < depth && f != null; i++) {
                    f = f.getParentFile();
                }
                return f == null ? null : f.getPath();
            }
        } catch (URISyntaxException e) {
            return null;
        } catch (java.net.MalformedURLException e) {
            return null;
        }
        return null;
    }

    /**
     * Tells whether the text is a URL rather than a local path.
     */
    public static boolean isURL(String s) {
        if (s == null) {
            return false;
        }
        try {
            URL url = new URL(s);
            return url.getProtocol().length() > 1;
        } catch (java.net.MalformedURLException e) {
            return false;
        }
    }
}
