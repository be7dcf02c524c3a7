package beldetia.alchemist.configbuilder;

import java.io.OutputStream;

/**
 * A configuration writer writing to a stream.
 */
public abstract class AbstractConfigurationWriter implements ConfigurationWriter {

    /**
     * The stream the configuration is written to.
     */
    protected final OutputStream outputStream;

    public AbstractConfigurationWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
