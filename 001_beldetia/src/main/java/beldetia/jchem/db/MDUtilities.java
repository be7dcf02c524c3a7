package beldetia.jchem.db;

import beldetia.descriptors.MDGeneratorException;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;

/**
 * Maintenance of the molecular descriptors of a structure table.
 */
public class MDUtilities {

    private final MDTableHandler handler;

    /**
     * @param conh connection handler
     * @param tableName the structure table
     * @throws SQLException on database error
     */
    public MDUtilities(ConnectionHandler conh, String tableName) throws SQLException {
        this.handler = new MDTableHandler(conh, tableName);
    }

    /**
     * Stores a configuration of a descriptor of the table, read from an XML
     * file.
     *
     * @param descName the descriptor
     * @param configName the name of the configuration
     * @param filePath the configuration file
     * @throws MDGeneratorException if the configuration is empty
     * @throws SQLException on database error
     * @throws IOException if the file cannot be read
     * @throws IllegalArgumentException if the table has no such descriptor
     */
    public void addConfiguration(String descName, String configName, String filePath)
            throws MDGeneratorException, SQLException, IOException {
        if (handler.getMDType(descName) == null) {
            throw new IllegalArgumentException("No molecular descriptor " + descName
                    + " in the table.");
        }
        String config = new String(Files.readAllBytes(new File(filePath).toPath()),
                StandardCharsets.UTF_8).trim();
        if (config.length() == 0) {
            throw new MDGeneratorException("Empty configuration file: " + filePath);
        }
        handler.setMDConfig(descName, configName, config);
    }
}
