/*
 * Installs and loads the native InChI library for the current platform, once, when the class
 * loads. `configure` picks the platform library file name and a per-user cache directory.
 * `install` then fills that directory if the file is missing and loads the library. Installation
 * tries, in order, a classpath resource, then a native jar downloaded from a code base URL, then a
 * native jar in a local code base directory. The static block records the first failure in
 * `instErr`, and `init` reports whether loading succeeded.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.sf.jniinchi.JniInchiWrapper;

/**
 * <p/>
 * Title: Inchi
 * </p><p/>
 * <p/>
 * The Inchi class initializes the J-Inchi (Java InChi) library:
 * the architecture-dependent native library is installed into the
 * local disk from a resource, from a local native jar or from a native
 * jar downloaded from the code base, and then loaded.
 * </p>
 */

public class Inchi {

    public static final String INCHI_VERSION = "1.3";

    private static File inchiDir = null;
    private static String libname = null;

    private static boolean loaded = false;
    private static Exception instErr = null;
    private static Object syncLock = new Object();


    static {
        // Runs once per class load; any `Exception` is kept in `instErr` instead of being thrown,
        // so later calls can query it through `init`.
        try {
            configure();
            install();
            loaded = true;
        } catch (Exception e) {
            instErr = e;
        }
    }

    /**
     * Computes the native library name and the cache directory
     * lib/inchi-$(INCHI_VERSION) of the inchi library.
     */
    public static void configure() throws SecurityException {
        // Refuses to touch the local file system when the environment is flagged as untrusted.
        if (Environment.UNTRUSTED) {
            throw new SecurityException("Non secure context: InChi library is not accessible");
        }

        // compute libname
        libname = System.mapLibraryName("inchi");

        String arch = System.getProperty("os.arch");
        // On 64-bit Linux or Windows, where `os.arch` is for example "amd64", the name changes to
        // the "inchi64" form, such as libinchi64.so on Linux.
        if (Environment.LINUX && (arch != null) && arch.endsWith("64")) {
            libname = System.mapLibraryName("inchi64");
        }
        if (Environment.MSWINDOWS && (arch != null) && arch.endsWith("64")) {
            libname = System.mapLibraryName("inchi64");
        }

        // compute the cache dir home for inchi library
        inchiDir = DotfileUtil.getDotFile("lib/inchi-" + Inchi.INCHI_VERSION);
    }

    /**
     * If the native library is absent from the cache dir then tries to
     * install it there, and loads it.
     */
    public static void install() throws IOException {
        // The directory must exist before a library file can be written into it; if it cannot be
        // created, installation stops here.
        if (!inchiDir.exists() && !inchiDir.mkdirs()) {
            throw new IOException("Cannot create " + inchiDir.getAbsolutePath());
        }

        File inchiNatlibFile = new File(inchiDir, libname);
        // An existing file is used as it is; it is installed only when absent.
        if (!inchiNatlibFile.exists()) {
            installNative(inchiNatlibFile);
        }

        loadNative(inchiNatlibFile);
    }

    /**
     * Tries to install the native library into inchiDir
     *
     * @param inchiNatlibFile will contain the installed natlib for the opearting system
     */
    private static void installNative(File inchiNatlibFile) throws IOException {
        if (installFromResource(inchiNatlibFile)) {
            return;
        }

        URL codeBase = Environment.getCodeBase();
        String codeBaseDir = null;

        // With no code base from the environment, a directory is found instead. Under Java Web
        // Start, a directory that is really a URL is treated as a remote code base.
        if (codeBase == null) {
            codeBaseDir = getCodeBaseDir();
            if (Environment.JAVAWEBSTART && FindCodeBase.isURL(codeBaseDir)) {
                codeBase = new URL(codeBaseDir);
            }
        }

        // A URL code base wins over a local directory. If neither is known, nothing is installed,
        // and `loadNative` then fails because the file cannot be read.
        if (codeBase != null) {
            installFromURL(codeBase);
        } else if (codeBaseDir != null) {
            installFromJar(codeBaseDir, inchiNatlibFile);
        }
    }

    private static String getCodeBaseDir() {
        String codebasedir;
        try {
            // If the natives class can be loaded, the directory holding it is used; any
            // `Throwable` falls back to the general code base directory.
            Class.forName("beldetia.inchi.natives.InchiNative");
            codebasedir = FindCodeBase.getCodeBaseDir("/beldetia/inchi/natives/InchiNative.class");
        } catch (Throwable thw) {
            codebasedir = FindCodeBase.getCodeBaseDir();
        }
        return codebasedir;
    }

    private static boolean installFromResource(File inchiNatlibFile) throws IOException {
        boolean success = false;
        InputStream libStream = Inchi.class.getResourceAsStream("/" + libname);
        if (libStream != null) {
            try {
                FileOutputStream natLibTarget = new FileOutputStream(inchiNatlibFile);
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    // Copies the resource in 4096-byte chunks.
                    while ((n = libStream.read(buffer)) != -1) {
                        natLibTarget.write(buffer, 0, n);
                    }
                } finally {
                    natLibTarget.close();
                }
                // Success is set only after the copy and the close have both finished.
                success = true;
            } finally {
                if (!success) {
                    // A partly written file is removed, so a later `install` does not find a
                    // truncated library and skip installation.
                    inchiNatlibFile.delete();
                }
                libStream.close();
            }
        }
        return success;
    }

    private static void installFromJar(String codebasedir, File inchiNatlibFile) throws IOException {
        String natjarname = null;
        if (Environment.JAVAWEBSTART) {
            // Under Java Web Start the local jar name gets the "RM" prefix; elsewhere the plain
            // name is used.
            natjarname = Inchi.getNativeJarName("RM", null);
        } else {
            natjarname = Inchi.getNativeJarName(null, null);
        }
        File localjar = new File(codebasedir, natjarname);
        InstallFromJar.extractFromJar(localjar, libname, inchiDir);
    }

    private static void installFromURL(URL codebase) throws IOException {
        String natjarname = Inchi.getNativeJarName(null, null);
        URL remotejar = new URL(codebase, natjarname);
        File localjar = new File(inchiDir, natjarname);
        // The jar is downloaded into the cache directory, and the library is extracted next to it.
        Environment.downloadURL(remotejar, localjar);
        InstallFromJar.extractFromJar(localjar, libname, inchiDir);
    }

    private static void loadNative(File inchiNatlibFile) {
        // Checks that the installed file is readable before asking the wrapper to load the
        // library; both failures surface as `IllegalStateException`.
        if (!inchiNatlibFile.canRead()) {
            throw new IllegalStateException("Cannot read " + inchiNatlibFile.getAbsolutePath());
        }
        try {
            JniInchiWrapper.loadLibrary();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load InChi library", e);
        }
    }

    public String getNativeDinamicLinkLibraryName() {
        return libname;
    }

    public String getInChIDirectory() {
        return inchiDir.getAbsolutePath();
    }

    /**
     * For example, on 64-bit Linux this returns "inchi-native-linux64-1.3.jar". The prefix and
     * suffix apply only under Java Web Start. Platforms other than Windows, macOS and Linux throw
     * `IOException`.
     */
    public static String getNativeJarName(String cachePrefix, String cachePostfix) throws IOException {
        String jarname = null;
        if (Environment.MSWINDOWS) {
            String arch = System.getProperty("os.arch");
            if (arch != null && arch.endsWith("64")) {
                jarname = "inchi-native-windows64-" + Inchi.INCHI_VERSION + ".jar";
            } else {
                jarname = "inchi-native-windows-" + Inchi.INCHI_VERSION + ".jar";
            }
        } else if (Environment.MACOS) {
            jarname = "inchi-native-macosx-" + Inchi.INCHI_VERSION + ".jar";
        } else if (Environment.LINUX) {
            String arch = System.getProperty("os.arch");
            if (arch != null && arch.endsWith("64")) {
                jarname = "inchi-native-linux64-" + Inchi.INCHI_VERSION + ".jar";
            } else {
                jarname = "inchi-native-linux-" + Inchi.INCHI_VERSION + ".jar";
            }
        } else {
            throw new IOException("Unsupported platform: no InChi library for this platform");
        }
        if (Environment.JAVAWEBSTART) {
            if (cachePrefix != null) {
                jarname = cachePrefix + jarname;
            }
            if (cachePostfix != null) {
                jarname = jarname + cachePostfix;
            }
        }
        return jarname;
    }

    public static boolean init() {
        // Once an error is recorded, `init` keeps returning false with no retry.
        if (instErr != null) {
            return false;
        }
        // Repeats the static setup only when it neither loaded the library nor recorded an error.
        if (!loaded) {
            try {
                configure();
                install();
                loaded = true;
            } catch (Exception e) {
                instErr = e;
                return false;
            }
        }
        return true;
    }

}
