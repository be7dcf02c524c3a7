package beldetia.marvin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Extracts files, such as native libraries, from a jar.
 */
public class InstallFromJar {

    private InstallFromJar() {
    }

    /**
     * Extracts the entry whose file name is {@code name} (in any folder of the jar) into the
     * directory.
     *
     * @throws IOException if the jar cannot be read or has no such entry
     */
    public static void extractFromJar(File jar, String name, File dir) throws IOException {
        JarFile jf = new JarFile(jar);
        try {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                String en = e.getName();
                if (!e.isDirectory() && (en.equals(name) || en.endsWith("/" + name))) {
                    dir.mkdirs();
                    InputStream in = jf.getInputStream(e);
                    OutputStream out = new FileOutputStream(new File(dir, name));
                    try {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    return;
                }
            }
        } finally {
            jf.close();
        }
        throw new IOException(name + " not found in " + jar);
    }
}
