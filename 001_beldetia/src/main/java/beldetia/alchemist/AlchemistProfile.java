package beldetia.alchemist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings a tool keeps between runs, such as the last used folder. Reading and writing ignore
 * input and output errors, so a missing profile only means default settings.
 */
public class AlchemistProfile {

    private final Properties properties = new Properties();

    /**
     * Reads the settings from a stream and closes it.
     */
    public void read(InputStream inputStream) {
        try {
            properties.load(inputStream);
        } catch (IOException | IllegalArgumentException e) {
            // an unreadable profile keeps the settings read so far
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes the settings to a stream and closes it.
     */
    public void write(OutputStream outputStream) {
        try {
            properties.store(outputStream, "Alchemist profile");
        } catch (IOException e) {
            // the settings are lost, the tool goes on
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * @return the value of a setting, or null
     */
    public Object get(String key) {
        return properties.getProperty(key);
    }

    /**
     * Sets a setting; a null value removes it.
     */
    public void put(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value.toString());
        }
    }
}
