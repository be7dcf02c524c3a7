package beldetia.alchemist.configbuilder;

import java.io.InputStream;

/**
 * A configuration reader reading from a stream.
 */
public abstract class AbstractConfigurationReader implements ConfigurationReader {

    /**
     * The stream the configuration is read from.
     */
    protected final InputStream inputStream;

    public AbstractConfigurationReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
