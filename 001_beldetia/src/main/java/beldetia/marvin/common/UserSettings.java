package beldetia.marvin.common;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings of a sketcher, kept in a properties file in the user's settings directory. Settings
 * set as not persistent are used in this run only.
 */
public class UserSettings {

    /**
     * The setting naming the checker configuration file of the sketcher.
     */
    public static final String CHECKER_CONFIG_FILE = "CheckerConfigFileName";

    private final File file;
    private final Properties persistent = new Properties();
    private final Properties session = new Properties();

    /**
     * Reads the settings file of the given name, if it exists.
     */
    public UserSettings(String fileName) {
        file = DotfileUtil.getDotFile(fileName);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                persistent.load(in);
            } catch (IOException e) {
                // unreadable settings leave the defaults
            }
        }
    }

    /**
     * @return the value of a setting, or null
     */
    public String getProperty(String key) {
        String value = session.getProperty(key);
        return value != null ? value : persistent.getProperty(key);
    }

    /**
     * Sets a setting.
     *
     * @param persist whether it is saved in the settings file
     */
    public void setProperty(String key, String value, boolean persist) {
        if (persist) {
            session.remove(key);
            persistent.setProperty(key, value);
        } else {
            session.setProperty(key, value);
        }
    }

    /**
     * Sets the name of the checker configuration file, in the settings directory.
     */
    public void setCheckerConfigFileName(String name) {
        setProperty(CHECKER_CONFIG_FILE, name, false);
    }

    /**
     * @return the checker configuration file, or null if none is set
     */
    public File getCheckerConfigFile() {
        String name = getProperty(CHECKER_CONFIG_FILE);
        return name == null ? null : DotfileUtil.getDotFile(name);
    }

    /**
     * Writes the persistent settings to the settings file.
     */
    public void save(String comment) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            persistent.store(out, comment);
        }
    }
}
