package beldetia.marvin.util;

import java.io.File;

import beldetia.util.FindCodeBase;

/**
 * Finds a file of the installation (such as documentation) outside the library's jar, by a path
 * relative to the installation directory, the parent of the directory that holds the jar.
 */
public class ExternalFileLoader {

    private final String relativePath;

    public ExternalFileLoader(String relativePath) {
        this.relativePath = relativePath;
    }

    /**
     * The absolute path of the file, or null if it does not exist.
     */
    public String getFileOutJar() {
        String codeBase = FindCodeBase.getCodeBaseDir();
        if (codeBase == null) {
            return null;
        }
        File home = new File(codeBase).getParentFile();
        File f = new File(home, relativePath);
        return f.exists() ? f.getAbsolutePath() : null;
    }
}
