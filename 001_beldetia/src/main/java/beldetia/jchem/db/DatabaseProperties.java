package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The property table of a JChem environment: name-value rows
 * (prop_name, prop_value, prop_value_ext) that describe the structure tables
 * and the settings of the database. Values longer than
 * {@link #VALUE_LENGTH} characters are stored in prop_value_ext.
 * <p>
 * Properties of a structure table are named
 * <code>table.&lt;table name&gt;.&lt;key&gt;</code>, its Chemical Terms
 * columns <code>table.&lt;table&gt;.chemterm.&lt;column&gt;</code> and its
 * molecular descriptors <code>table.&lt;table&gt;.md.&lt;descriptor&gt;.&lt;key&gt;</code>;
 * those of a cartridge index table start with <code>idxtable.</code> instead.
 */
public class DatabaseProperties {

    /** Length of the name and value columns. */
    public static final int VALUE_LENGTH = 200;

    private static final String CHEMTERM = "chemterm.";
    private static final String MD = "md.";

    /** The DBMS type code of the connection (see {@link DatabaseOptions}). */
    public int dbmsType;

    private ConnectionHandler conh;
    private final boolean indexTable;

    /**
     * Opens the property table of a connection.
     *
     * @param conh connection handler naming the property table
     * @throws SQLException on database error
     */
    public DatabaseProperties(ConnectionHandler conh) throws SQLException {
        this(conh, false);
    }

    /**
     * Opens the property table of a connection.
     *
     * @param conh connection handler naming the property table
     * @param indexTable whether the tables are cartridge index tables
     * @throws SQLException on database error
     */
    public DatabaseProperties(ConnectionHandler conh, boolean indexTable) throws SQLException {
        this.indexTable = indexTable;
        setConnectionHandler(conh);
    }

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
        this.dbmsType = DatabaseOptions.getDBMSType(conh);
    }

    /** Whether the tables described are cartridge index tables. */
    public boolean isIndexTable() {
        return indexTable;
    }

    // ---- the property table

    /**
     * Tells whether the property table of the connection exists.
     */
    public static boolean propertyTableExists(ConnectionHandler conh) throws SQLException {
        return TableInfo.isTableExists(conh, conh.getPropertyTable());
    }

    /**
     * Creates the property table of the connection, stores its identifier and
     * creates the cache registration table.
     */
    public static void createPropertyTable(ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        int dbms = DatabaseOptions.getDBMSType(con);
        TypeConverter tc = new TypeConverter(con);
        String varchar = tc.getLocalTypeByCode(Types.VARCHAR);
        String longType = tc.getLocalTypeByCode(Types.LONGVARCHAR);
        if (dbms == 6) {
            longType += "(1M)";
        }
        String sql = "CREATE TABLE " + conh.getPropertyTable() + " (\n"
                + "prop_name " + varchar + "(" + VALUE_LENGTH + ") NOT NULL PRIMARY KEY,\n"
                + "prop_value " + varchar + "(" + VALUE_LENGTH + "),\n"
                + "prop_value_ext " + longType + ")";
        if (dbms == 3) {
            sql += " ENGINE=INNODB";
        }
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
        DatabaseProperties dp = new DatabaseProperties(conh);
        DatabaseOptions.setPropertyTableIdentifier(dp);
        TableInfo.createCacheRegistrationTableWithProperty(conh);
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    /**
     * Returns the names of the structure tables registered in the property
     * table that exist in the database.
     */
    public static List<String> getExistingTables(ConnectionHandler conh) throws SQLException {
        List<String> tables = new ArrayList<String>();
        for (String table : new DatabaseProperties(conh).getStructureTableNames()) {
            if (TableInfo.isTableExists(conh, table)) {
                tables.add(table);
            }
        }
        return tables;
    }

    /**
     * Returns the name of the cache registration table, or null if not set.
     */
    public static String getCacheRegistrationTableName(ConnectionHandler conh) throws SQLException {
        return new DatabaseProperties(conh).getCacheRegistrationTableName();
    }

    public String getCacheRegistrationTableName() throws SQLException {
        return getProperty(CacheRegistrationBase.PROP_CACHE_REGISTRATION_TABLE_NAME);
    }

    /**
     * Stores the name of the cache registration table: the name of the
     * property table with "_CR" appended.
     *
     * @return the name
     */
    public String setCacheRegistrationTableName() throws SQLException {
        String name = conh.getPropertyTable() + "_CR";
        setProperty(CacheRegistrationBase.PROP_CACHE_REGISTRATION_TABLE_NAME, name);
        return name;
    }

    /**
     * Whether the database takes no changes through this connection.
     */
    public boolean isDatabaseReadonly() throws SQLException {
        Connection con = conh.getConnection();
        return con.isReadOnly() || con.getMetaData().isReadOnly();
    }

    // ---- plain properties

    /**
     * Returns a property, or null if it is not set.
     */
    public String getProperty(String name) throws SQLException {
        PreparedStatement ps = conh.getConnection().prepareStatement(
                "SELECT prop_value, prop_value_ext FROM " + conh.getPropertyTable()
                + " WHERE prop_name = ?");
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next() ? value(rs) : null;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    private static String value(ResultSet rs) throws SQLException {
        String v = rs.getString(1);
        return (v != null) ? v : rs.getString(2);
    }

    /**
     * Sets a property; a null value removes it.
     */
    public void setProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperties(name, false);
            return;
        }
        String shortValue = value.length() <= VALUE_LENGTH ? value : null;
        String longValue = shortValue == null ? value : null;
        Connection con = conh.getConnection();
        PreparedStatement ps = con.prepareStatement("UPDATE " + conh.getPropertyTable()
                + " SET prop_value = ?, prop_value_ext = ? WHERE prop_name = ?");
        try {
            ps.setString(1, shortValue);
            ps.setString(2, longValue);
            ps.setString(3, name);
            if (ps.executeUpdate() > 0) {
                return;
            }
        } finally {
            ps.close();
        }
        ps = con.prepareStatement("INSERT INTO " + conh.getPropertyTable()
                + " (prop_name, prop_value, prop_value_ext) VALUES (?, ?, ?)");
        try {
            ps.setString(1, name);
            ps.setString(2, shortValue);
            ps.setString(3, longValue);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Returns all properties of the property table.
     */
    public Properties getAllProperties() throws SQLException {
        return readProperties("");
    }

    /**
     * Reads the properties whose name starts with a prefix.
     */
    private Properties readProperties(String prefix) throws SQLException {
        Properties props = new Properties();
        PreparedStatement ps = conh.getConnection().prepareStatement(
                "SELECT prop_value, prop_value_ext, prop_name FROM " + conh.getPropertyTable()
                + " WHERE prop_name LIKE ?");
        try {
            ps.setString(1, prefix + "%");
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    String name = rs.getString(3);
                    String v = value(rs);
                    // '_' and '%' in the prefix match any character in LIKE
                    if (name.startsWith(prefix) && v != null) {
                        props.setProperty(name, v);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        return props;
    }

    /**
     * Returns the names after a prefix of the properties that start with it.
     */
    private List<String> namesAfter(String prefix) throws SQLException {
        List<String> names = new ArrayList<String>();
        for (Object name : readProperties(prefix).keySet()) {
            names.add(((String) name).substring(prefix.length()));
        }
        java.util.Collections.sort(names);
        return names;
    }

    private void deleteProperties(String name, boolean asPrefix) throws SQLException {
        PreparedStatement ps = conh.getConnection().prepareStatement(
                "DELETE FROM " + conh.getPropertyTable() + " WHERE prop_name "
                + (asPrefix ? "LIKE ?" : "= ?"));
        try {
            ps.setString(1, asPrefix ? name + "%" : name);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    // ---- table properties

    /**
     * Returns the prefix of the names of a table's properties.
     */
    public String tablePrefix(String tableName) {
        return tablesPrefix() + tableName + ".";
    }

    private String tablesPrefix() {
        return indexTable ? "idxtable." : "table.";
    }

    public String getTableProperty(String tableName, String key) throws SQLException {
        return getProperty(tablePrefix(tableName) + key);
    }

    public void setTableProperty(String tableName, String key, String value) throws SQLException {
        setProperty(tablePrefix(tableName) + key, value);
    }

    /**
     * Returns an integer table property.
     *
     * @throws IllegalArgumentException if the property is not set
     * @throws NumberFormatException if it is not a number
     */
    public int getTableIntProperty(String tableName, String key) throws SQLException {
        String value = getTableProperty(tableName, key);
        if (value == null) {
            throw new IllegalArgumentException("Property \"" + key + "\" of table \""
                    + tableName + "\" is not set.");
        }
        return Integer.parseInt(value.trim());
    }

    private boolean getTableBooleanProperty(String tableName, String key) throws SQLException {
        return Boolean.valueOf(getTableProperty(tableName, key)).booleanValue();
    }

    /**
     * Removes every property of a table, its Chemical Terms columns and
     * descriptors included. The table may be named with or without the schema
     * of the user, in any case.
     */
    public void deleteTableProperties(String tableName) throws SQLException {
        List<String> names = new ArrayList<String>();
        names.add(tableName);
        if (tableName.indexOf('.') < 0) {
            String user = conh.getConnection().getMetaData().getUserName();
            if (user != null) {
                names.add(user.trim() + "." + tableName);
            }
        }
        for (String table : getStructureTableNames()) {
            for (String name : names) {
                if (table.equalsIgnoreCase(name) && !names.contains(table)) {
                    names.add(table);
                    break;
                }
            }
        }
        for (String name : names) {
            for (Object prop : readProperties(tablePrefix(name)).keySet()) {
                deleteProperties((String) prop, false);
            }
        }
    }

    /**
     * Returns the type of a structure table (0 molecules, 1 reactions, 2 any,
     * 3 Markush, 4 query).
     *
     * @throws IllegalArgumentException if the table has no type
     */
    public int getTableType(String tableName) throws SQLException {
        return getTableIntProperty(tableName, "tableType");
    }

    /**
     * Returns the names of the structure tables of the property table.
     */
    public Vector<String> getStructureTableNames() throws SQLException {
        Vector<String> tables = new Vector<String>();
        String suffix = ".tableType";
        for (String name : namesAfter(tablesPrefix())) {
            if (name.endsWith(suffix)) {
                tables.add(name.substring(0, name.length() - suffix.length()));
            }
        }
        return tables;
    }

    public boolean isDuplicateFilteringOption(String tableName) throws SQLException {
        return getTableBooleanProperty(tableName, "duplicateFiltering");
    }

    public boolean isTautomerDuplicateFilteringEnabled(String tableName) throws SQLException {
        return getTableBooleanProperty(tableName, "tautomerDuplicateFiltering");
    }

    public void setTautomerDuplicateFilteringOption(String tableName, boolean enabled)
            throws SQLException {
        setTableProperty(tableName, "tautomerDuplicateFiltering", String.valueOf(enabled));
    }

    public boolean isSetSwitchOffAllProtectionsForTDF(String tableName) throws SQLException {
        return getTableBooleanProperty(tableName, "switchOffAllProtections");
    }

    public boolean isGenericTautomerProtectsChirality(String tableName) throws SQLException {
        return getTableBooleanProperty(tableName, "genericTautomerProtectsChirality");
    }

    public void setStandardizerConfigOption(String tableName, String config) throws SQLException {
        setTableProperty(tableName, "standardizerConfig", config);
    }

    // ---- Chemical Terms columns

    /**
     * Returns the Chemical Terms columns of a table.
     */
    public String[] getChemTermColumns(String tableName) throws SQLException {
        List<String> cols = namesAfter(tablePrefix(tableName) + CHEMTERM);
        return cols.toArray(new String[cols.size()]);
    }

    public String getChemTermForColumn(String tableName, String column) throws SQLException {
        return getTableProperty(tableName, CHEMTERM + column);
    }

    public void setChemTermForColumn(String tableName, String column, String expression)
            throws SQLException {
        setTableProperty(tableName, CHEMTERM + column, expression);
    }

    public void deleteChemTermForColumn(String tableName, String column) throws SQLException {
        setTableProperty(tableName, CHEMTERM + column, null);
    }

    // ---- molecular descriptors

    private String mdPrefix(String tableName, String descriptor) {
        return tablePrefix(tableName) + MD + descriptor + ".";
    }

    public String getMDTableProperty(String tableName, String descriptor, String key)
            throws SQLException {
        return getProperty(mdPrefix(tableName, descriptor) + key);
    }

    public void setMDTableProperty(String tableName, String descriptor, String key, String value)
            throws SQLException {
        setProperty(mdPrefix(tableName, descriptor) + key, value);
    }

    public void deleteMDTableProperty(String tableName, String descriptor, String key)
            throws SQLException {
        setProperty(mdPrefix(tableName, descriptor) + key, null);
    }

    /**
     * Removes every property of a descriptor of a table.
     */
    public void deleteMDProperties(String tableName, String descriptor) throws SQLException {
        for (Object name : readProperties(mdPrefix(tableName, descriptor)).keySet()) {
            deleteProperties((String) name, false);
        }
    }

    /**
     * Returns the names of the molecular descriptors of a table.
     */
    public String[] getMolecularDescriptors(String tableName) throws SQLException {
        String suffix = "." + MDTableHandler.MD_PROPERTY_TYPE;
        List<String> names = new ArrayList<String>();
        for (String name : namesAfter(tablePrefix(tableName) + MD)) {
            if (name.endsWith(suffix)) {
                names.add(name.substring(0, name.length() - suffix.length()));
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Returns the names of the configurations of a descriptor of a table.
     */
    public String[] getMDConfigs(String tableName, String descriptor) throws SQLException {
        List<String> names = namesAfter(mdPrefix(tableName, descriptor)
                + MDTableHandler.MD_PROPERTY_CONF_PREFIX + ".");
        return names.toArray(new String[names.size()]);
    }
}
