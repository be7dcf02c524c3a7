package beldetia.alchemist.configbuilder;

import javax.naming.OperationNotSupportedException;

/**
 * Reads the elements of a configuration.
 */
public interface ConfigurationReader {

    /**
     * @return the elements of the configuration, in order
     */
    ConfigElement[] readConfiguration();

    /**
     * Returns the elements that belong to one of the given groups.
     *
     * @throws OperationNotSupportedException if the format has no groups
     */
    ConfigElement[] readConfiguration(String[] groupFilter) throws OperationNotSupportedException;
}
