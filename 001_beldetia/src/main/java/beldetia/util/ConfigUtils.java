package beldetia.util;

import java.io.IOException;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;

/**
 * Opens the inputs of the configurable tools.
 */
public class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * An importer of target molecules from the file, its format recognized from the content.
     * Targets are read as plain molecules, not as queries.
     */
    public static MolImporter getTargetMolImporter(String path) throws MolFormatException, IOException {
        MolImporter importer = new MolImporter(path);
        importer.setQueryMode(false);
        return importer;
    }
}
