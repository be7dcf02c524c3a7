package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JccConfigConstants;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Access to the cartridge's metadata: the master index table of each schema
 * (JC_IDX_PROPERTY, name-value pairs holding the cartridge settings, the
 * default properties and, for every index, its JChem property table and index
 * table), and the index settings kept in the JChem property tables.
 * <p>
 * Index entries of the master table are named
 * <code>IDXSCHEMA.IDXNAME[.PARTITION].&lt;property&gt;</code>; the default
 * properties <code>defaultProperties.&lt;name&gt;</code>.
 */
public class JcMetaDataFunctions implements JccConfigConstants {

    private static final JCartLogger logger = JCartLogger.getLogger(JcMetaDataFunctions.class);

    public static final String MASTER_TABLE = "JC_IDX_PROPERTY";

    public static final String UDOP_TABLE = "jc_idx_udop";

    public static final String DEFAULT_PROPERTY_PREFIX = "defaultProperties.";

    public static final String DEFAULT_PROPERTIES_VALIDITY_TIMESTAMP = DEFAULT_PROPERTY_PREFIX + "validityTimestamp";

    private static JcMetaDataFunctions jspInstance;

    private final DbSession dbSession;

    public JcMetaDataFunctions(DbSession dbSession) {
        this.dbSession = dbSession;
    }

    /**
     * The instance working on the session of the database's own Java runtime.
     */
    public static synchronized JcMetaDataFunctions getJspInstance() {
        if (jspInstance == null) {
            jspInstance = new JcMetaDataFunctions(JavaStoredProcSession.instance());
        }
        return jspInstance;
    }

    public DbSession getDbSession() {
        return dbSession;
    }

    // ---- names

    /**
     * The master index table of the schema; the current schema's when schema is null.
     */
    public String getMasterIdxTableName(String schema) {
        return schema == null ? MASTER_TABLE : schema + "." + MASTER_TABLE;
    }

    /**
     * The qualified name of an index (partition) as used in the master table.
     */
    public String getIdxQName(String idxSchema, String idxName, String idxPartition) {
        String qname = idxSchema + "." + idxName;
        if (idxPartition != null) {
            qname += "." + idxPartition;
        }
        return qname;
    }

    // ---- tables and DDL

    /**
     * Tells whether a table, given as [schema.]name, exists.
     */
    public boolean tableExists(String tableName) throws SQLException {
        String schema = null;
        String name = tableName;
        int dotPos = tableName.indexOf('.');
        if (dotPos != -1) {
            schema = tableName.substring(0, dotPos);
            name = tableName.substring(dotPos + 1);
        }
        if (schema == null) {
            schema = dbSession.getImpersonatedUser();
        }
        DatabaseMetaData md = dbSession.getConnection().getMetaData();
        ResultSet rs = md.getTables(null, schema.toUpperCase(), name.toUpperCase(), null);
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    public void execDDLStatement(String sql) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("execDDLStatement: " + sql);
        }
        Statement stmt = dbSession.getConnection().createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Creates the master index table, the index sequence and the user defined
     * operator table of the schema (the current schema when null), unless the
     * master table exists.
     */
    public void initMetadataMaybe(String schema) throws SQLException {
        String masterTable = getMasterIdxTableName(schema);
        if (tableExists(masterTable)) {
            return;
        }
        String prefix = schema == null ? "" : schema + ".";
        execDDLStatement("CREATE TABLE " + masterTable + " (prop_name VARCHAR(" + VARCHAR_PROPNAME_LENGTH
                + ") NOT NULL PRIMARY KEY, prop_value VARCHAR(" + VARCHAR_PROPVAL_LENGTH + "))");
        execDDLStatement("CREATE SEQUENCE " + prefix + Indexing.IDXSEQ + " START WITH 1 INCREMENT BY 1");
        execDDLStatement("CREATE TABLE " + prefix + UDOP_TABLE
                + " (op_name VARCHAR(200) NOT NULL PRIMARY KEY, class_name VARCHAR(4000),"
                + " param_delim VARCHAR(30), param_list VARCHAR(4000))");
    }

    // ---- master properties

    public String getMasterProperty(String schema, String name) throws SQLException {
        String sql = "SELECT prop_value FROM " + getMasterIdxTableName(schema) + " WHERE prop_name = ?";
        PreparedStatement ps = dbSession.prepareStatement(sql);
        ResultSet rs = null;
        try {
            ps.setString(1, name);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            if (rs != null) {
                rs.close();
            }
            dbSession.close(rs, ps);
        }
    }

    /**
     * Sets a master property; a null value removes it.
     */
    public void setMasterProperty(String schema, String name, String value) throws SQLException {
        String table = getMasterIdxTableName(schema);
        PreparedStatement ps;
        if (value == null) {
            ps = dbSession.prepareStatement("DELETE FROM " + table + " WHERE prop_name = ?");
            try {
                ps.setString(1, name);
                ps.executeUpdate();
            } finally {
                dbSession.close(null, ps);
            }
            return;
        }
        ps = dbSession.prepareStatement("UPDATE " + table + " SET prop_value = ? WHERE prop_name = ?");
        int count;
        try {
            ps.setString(1, value);
            ps.setString(2, name);
            count = ps.executeUpdate();
        } finally {
            dbSession.close(null, ps);
        }
        if (count == 0) {
            ps = dbSession.prepareStatement("INSERT INTO " + table + " (prop_name, prop_value) VALUES (?, ?)");
            try {
                ps.setString(1, name);
                ps.setString(2, value);
                ps.executeUpdate();
            } finally {
                dbSession.close(null, ps);
            }
        }
    }

    /**
     * Checks the index entries of the current schema's master table: the JChem
     * property table and the index table recorded for each index must exist.
     *
     * @throws IllegalStateException listing the entries that refer to missing tables
     */
    public void checkMasterTable() throws SQLException {
        String masterTable = getMasterIdxTableName(null);
        if (!tableExists(masterTable)) {
            return;
        }
        List<String[]> entries = new ArrayList<String[]>();
        PreparedStatement ps = dbSession.prepareStatement("SELECT prop_name, prop_value FROM " + masterTable
                + " WHERE prop_name LIKE ? OR prop_name LIKE ?");
        ResultSet rs = null;
        try {
            ps.setString(1, "%.JChemProperties");
            ps.setString(2, "%.idxTable");
            rs = ps.executeQuery();
            while (rs.next()) {
                entries.add(new String[] {rs.getString(1), rs.getString(2)});
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            dbSession.close(rs, ps);
        }
        StringBuilder broken = new StringBuilder();
        for (String[] entry : entries) {
            if (entry[1] != null && !tableExists(entry[1])) {
                broken.append(broken.length() == 0 ? "" : ", ").append(entry[0]).append('=').append(entry[1]);
            }
        }
        if (broken.length() > 0) {
            throw new IllegalStateException("Master index table " + masterTable
                    + " refers to missing tables: " + broken);
        }
    }

    // ---- default properties

    /**
     * Returns a default property: the one set for the current schema, else the
     * cartridge owner's.
     */
    public String getDefaultProperty(String name) throws SQLException {
        String value = null;
        if (tableExists(getMasterIdxTableName(null))) {
            value = getMasterProperty(null, DEFAULT_PROPERTY_PREFIX + name);
        }
        if (value == null) {
            value = getMasterProperty(dbSession.getJccOwner(), DEFAULT_PROPERTY_PREFIX + name);
        }
        return value;
    }

    /**
     * Sets a default property of the current schema and renews the validity
     * timestamp of the defaults, so that cached defaults are read again.
     */
    public void setDefaultProperty(String name, String value) throws SQLException {
        setMasterProperty(null, DEFAULT_PROPERTY_PREFIX + name, value);
        setMasterProperty(null, DEFAULT_PROPERTIES_VALIDITY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
    }

    // ---- indexes

    /**
     * Returns the index table of an index, or null for an index on a JChem structure table.
     */
    public String getIdxTableQName(String idxSchema, String idxName, String idxPartition) throws SQLException {
        return getMasterProperty(idxSchema, getIdxQName(idxSchema, idxName, idxPartition) + ".idxTable");
    }

    /**
     * Returns the index table of an index; for an index on a JChem structure
     * table, the structure table itself when evenIfJChemTable is set.
     */
    public String getIdxTableQName(String idxSchema, String idxName, String idxPartition,
            boolean evenIfJChemTable) throws SQLException {
        String idxTableQName = getIdxTableQName(idxSchema, idxName, idxPartition);
        if (idxTableQName == null && evenIfJChemTable) {
            String[] table = getIndexedTable(idxSchema, idxName);
            if (table != null) {
                idxTableQName = table[0] + "." + table[1];
            }
        }
        return idxTableQName;
    }

    /**
     * SQL form of {@link #getIdxTableQName(String, String, String, boolean)}: a non-zero flag means true.
     */
    public String getIdxTableQName(String idxSchema, String idxName, String idxPartition,
            int evenIfJChemTable) throws SQLException {
        return getIdxTableQName(idxSchema, idxName, idxPartition, evenIfJChemTable != 0);
    }

    /**
     * Returns {schema, table name, column name} of the table an index is
     * built on, from the database dictionary, or null.
     */
    public String[] getIndexedTable(String idxSchema, String idxName) throws SQLException {
        String sql = "SELECT table_owner, table_name, column_name FROM all_ind_columns"
                + " WHERE index_owner = ? AND index_name = ?";
        PreparedStatement ps = dbSession.prepareStatement(sql);
        ResultSet rs = null;
        try {
            ps.setString(1, idxSchema.toUpperCase());
            ps.setString(2, idxName.toUpperCase());
            rs = ps.executeQuery();
            return rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3)} : null;
        } finally {
            if (rs != null) {
                rs.close();
            }
            dbSession.close(rs, ps);
        }
    }

    /**
     * Returns {index schema, index name} of the cartridge index (jc_idxtype of
     * the given owner) on a column; both are null when there is none.
     */
    public String[] getIdxSchemaAndName(String tblSchema, String tblName, String colName, String jccOwner)
            throws SQLException {
        String sql = "SELECT i.owner, i.index_name FROM all_indexes i, all_ind_columns c"
                + " WHERE i.table_owner = ? AND i.table_name = ? AND c.column_name = ?"
                + " AND i.ityp_owner = ? AND i.ityp_name = 'JC_IDXTYPE'"
                + " AND c.index_owner = i.owner AND c.index_name = i.index_name";
        PreparedStatement ps = dbSession.prepareStatement(sql);
        ResultSet rs = null;
        try {
            ps.setString(1, tblSchema.toUpperCase());
            ps.setString(2, tblName.toUpperCase());
            ps.setString(3, colName.toUpperCase());
            ps.setString(4, jccOwner.toUpperCase());
            rs = ps.executeQuery();
            return rs.next() ? new String[] {rs.getString(1), rs.getString(2)} : new String[] {null, null};
        } finally {
            if (rs != null) {
                rs.close();
            }
            dbSession.close(rs, ps);
        }
    }

    /**
     * Returns the JChem property table of an index.
     */
    public String getPropertyTableName(String idxSchema, String idxName, String idxPartition) throws SQLException {
        return getMasterProperty(idxSchema, getIdxQName(idxSchema, idxName, idxPartition) + ".JChemProperties");
    }

    // ---- JChem property tables

    private DatabaseProperties getDatabaseProperties(String jcptName, boolean indexTable) throws SQLException {
        Connection conn = dbSession.getConnection();
        return new DatabaseProperties(new ConnectionHandler(conn, jcptName), indexTable);
    }

    /**
     * Returns a property of a structure table or of an index table kept in a
     * JChem property table.
     */
    public String getJChemPropertyForIndex(String jcptName, String tableQName, boolean isJChemTable,
            String propName) throws SQLException {
        return getDatabaseProperties(jcptName, !isJChemTable).getTableProperty(tableQName, propName);
    }

    public void setJChemPropertyForIndex(String jcptName, String tableQName, boolean isJChemTable,
            String propName, String value) throws SQLException {
        getDatabaseProperties(jcptName, !isJChemTable).setTableProperty(tableQName, propName, value);
    }

    /**
     * Tells whether a table is a JChem structure table registered in the JChem property table.
     */
    public boolean isJChemTable(String jcptName, String tableQName) throws SQLException {
        if (!tableExists(jcptName)) {
            return false;
        }
        return getJChemPropertyForIndex(jcptName, tableQName, true, "tableType") != null;
    }

    /**
     * Returns the structure table type of a table (0 when not set).
     */
    public int getTableType(String jcptName, String tableQName, boolean isJChemTable) throws SQLException {
        String tableType = getJChemPropertyForIndex(jcptName, tableQName, isJChemTable, "tableType");
        return tableType == null ? 0 : Integer.parseInt(tableType.trim());
    }

    // ---- database

    /**
     * Returns {host name, instance name} of the database server, or null when
     * the database does not tell.
     */
    public String[] getHostAndInstanceName() {
        String sql = "SELECT sys_context('USERENV', 'SERVER_HOST'), sys_context('USERENV', 'INSTANCE_NAME') FROM dual";
        try {
            Statement stmt = dbSession.getConnection().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);
                return rs.next() ? new String[] {rs.getString(1), rs.getString(2)} : null;
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("getHostAndInstanceName: " + e.getMessage());
            }
            return null;
        }
    }
}
