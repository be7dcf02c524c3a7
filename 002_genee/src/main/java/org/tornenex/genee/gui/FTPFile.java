package org.tornenex.genee.gui;

/**
 * A file in a directory of an FTP server, as listed by {@link FTPFileModel}. Its text is the
 * file's ftp URL.
 */
public class FTPFile {

    private final String host;

    private final String dir;

    private final String name;

    public FTPFile(String host, String dir, String name) {
        this.host = host;
        this.dir = dir;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ftp://" + host + (dir.endsWith("/") ? dir : dir + "/") + name;
    }
}
