package beldetia.alchemist.configbuilder;

import java.io.IOException;

/**
 * Writes the elements of a configuration.
 */
public interface ConfigurationWriter {

    /**
     * Writes the elements, in order.
     */
    void writeConfiguration(ConfigElement[] elements) throws IOException;
}
