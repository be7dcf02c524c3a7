package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * An embedded Derby database in a directory of a test, with its property
 * table: the default settings of the code, pointed at the directory.
 */
public final class TestDatabase {

    static {
        System.setProperty("derby.stream.error.file",
                new File(System.getProperty("java.io.tmpdir"), "beldetia-test-derby.log").getPath());
    }

    private TestDatabase() {
    }

    /** The connection settings of the database in a directory. */
    public static Properties settings(File dir) {
        Properties s = DatabaseConstants.getDefaultDerbySettings();
        s.setProperty("connection.jdbcUrl", "jdbc:derby:" + new File(dir, "db").getAbsolutePath()
                + ";create=true");
        return s;
    }

    /** Writes the settings as the .jchem file of a settings directory. */
    public static void writeDotJchem(File dotDir, File dbDir) throws IOException {
        dotDir.mkdirs();
        OutputStream os = new FileOutputStream(new File(dotDir, ".jchem"));
        try {
            settings(dbDir).store(os, "test settings");
        } finally {
            os.close();
        }
    }

    /** Connects to the database of a directory, creating it with its property table. */
    public static ConnectionHandler open(File dir) throws Exception {
        ConnectionHandler ch = new ConnectionHandler();
        ch.loadValuesFromProperties(settings(dir));
        ch.connect();
        if (!DatabaseProperties.propertyTableExists(ch)) {
            DatabaseProperties.createPropertyTable(ch);
        }
        return ch;
    }

    /** Closes the connection and shuts the database down. */
    public static void close(ConnectionHandler ch, File dir) throws SQLException {
        if (ch != null) {
            ch.close();
        }
        try {
            DriverManager.getConnection("jdbc:derby:" + new File(dir, "db").getAbsolutePath()
                    + ";shutdown=true");
        } catch (SQLException e) {
            // Derby reports a shutdown as an exception
        }
    }

    /** Creates a molecule table (type 0) with an additional NAME column. */
    public static String createTable(ConnectionHandler ch, String name, int type,
            boolean duplicateFiltering) throws SQLException {
        StructureTableOptions options = new StructureTableOptions();
        options.name = name;
        options.tableType = type;
        options.duplicateFiltering = duplicateFiltering;
        options.extraColumnDefinitions = ", name VARCHAR(100)";
        TableInfo.createTable(ch, options);
        return TableInfo.getTableNameWithSchema(ch.getConnection(), name);
    }
}
