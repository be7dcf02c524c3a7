/*
 * Builds readers for Standardizer and StructureChecker configurations from a string, a file or a
 * stream. The string and file overloads only wrap their input in a stream and pass it to the
 * stream overload of the same kind. Standardizer readers also get a ConfigElementFactory built
 * from ConfigBuilderPanelFactory's default Standardizer element path, while StructureChecker
 * readers get the stream alone.
 */
package beldetia.alchemist.configbuilder;

import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationReader;
import beldetia.alchemist.configbuilder.structurechecker.StructureCheckerConfigurationReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * ConfigurationReaderFactory class.
 */
public final class ConfigurationReaderFactory {


    // do not allow instances of this class
    private ConfigurationReaderFactory() {
    }

    public static StandardizerConfigurationReader createStandardizerConfigurationReader(String configurationString) {
        // getBytes() uses the platform default charset, so non-ASCII text is encoded according to
        // the machine it runs on.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(configurationString.getBytes());
        return ConfigurationReaderFactory.createStandardizerConfigurationReader(inputStream);
    }

    public static StandardizerConfigurationReader createStandardizerConfigurationReader(File configurationFile)
            throws FileNotFoundException {
        // A missing or unreadable file throws FileNotFoundException before any reader exists. The
        // opened stream is handed on and is not closed here.
        FileInputStream inputStream = new FileInputStream(configurationFile);
        return ConfigurationReaderFactory.createStandardizerConfigurationReader(inputStream);
    }

    public static StandardizerConfigurationReader createStandardizerConfigurationReader(InputStream inputStream) {
        // A new element factory is built on every call, always from the default Standardizer
        // element path, whichever path a panel was created with.
        ConfigElementFactory factory = new ConfigElementFactory(
            ConfigBuilderPanelFactory.DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH);
        return new StandardizerConfigurationReader(factory, inputStream);
    }

    public static StructureCheckerConfigurationReader createStructureCheckerConfigurationReader(File configurationFile)
            throws FileNotFoundException {
        FileInputStream inputStream = new FileInputStream(configurationFile);
        return ConfigurationReaderFactory.createStructureCheckerConfigurationReader(inputStream);
    }

    public static StructureCheckerConfigurationReader createStructureCheckerConfigurationReader(String configurationString) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(configurationString.getBytes());
        return ConfigurationReaderFactory.createStructureCheckerConfigurationReader(inputStream);
    }

    /**
     * Unlike the Standardizer variant, no element factory is passed.
     */
    public static StructureCheckerConfigurationReader createStructureCheckerConfigurationReader(InputStream inputStream) {
        return new StructureCheckerConfigurationReader(inputStream);
    }
}
