package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MDWriterException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * The MDTableHandler class is used to set and get information about molecular descriptor columns and tables 
 * found in the database. The newly created MolecularDescriptor table will be filled through the 
 * beldetia.descriptors.MDDBWriter class. The MDDBWriter class has a <code>put</code> method which accepts a beldetia.struc.Molecule as its parameter.
 */
public class MDTableHandler {
    
    /**
     * Keys under which each descriptor's properties are stored in the property table.
     */
    public static final String MD_PROPERTY_TYPE = "Type";
    public static final String MD_PROPERTY_SETTINGS = "Settings";
    public static final String MD_PROPERTY_COMMENT = "Comment";
    public static final String MD_PROPERTY_UPDATE = "UpdateOnInsert";
    /**
     * Configuration keys are this prefix, a dot and the configuration name, e.g. "x" is stored as
     * "CONF.x".
     */
    public static final String MD_PROPERTY_CONF_PREFIX = "CONF";

    private final ConnectionHandler conh;
    private final Connection con;
    private final String strucTableName;
    private final DatabaseProperties dbProp;
    
    /**
     * Creates the MDTableHandler instance.
     * @param conh the ConnectionHandler used to access the database.
     * @param strucTableName the name of the chemical structure table
     *        with MD table handler.
     * @throws java.sql.SQLException
     */
    public MDTableHandler(ConnectionHandler conh, String strucTableName) throws SQLException {
        this(conh, strucTableName, false);
    }

    /**
     * Creates the MDTableHandler instance.
     * @param conh the ConnectionHandler used to access the database.
     * @param tableName the name of the chemical structure table.
     * @param indexTable the index table flag passed to the <code>DatabaseProperties</code>.
     * @throws java.sql.SQLException
     */
    public MDTableHandler(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        this.conh = conh;
        this.con = conh.getConnection();
        // Stored schema-qualified, so every descriptor table name derived from it carries the same
        // schema.
        this.strucTableName = TableInfo.getTableNameWithSchema(this.con, tableName);
        this.dbProp = new DatabaseProperties(conh, indexTable);

        Vector tableNames = this.dbProp.getStructureTableNames();

        Vector tableNamesWithUpperCase = new Vector();
        for (int k = 0; k < tableNames.size(); k++) {
            tableNamesWithUpperCase.add(((String)tableNames.elementAt(k)).toUpperCase());
        }
        
        // Case-insensitive check; a structure table not registered in the property table cannot
        // get a handler.
        if (!tableNamesWithUpperCase.contains(this.strucTableName.toUpperCase())) {
            throw new SQLException("Error: Table \"" + this.strucTableName + "\" is not " +
                    "defined in property table \"" + conh.getPropertyTable() + "\".");
        }
    }

    /**
     * Returns the name of molecular descriptor table.
     * The name is <code>tableName + "_MD_" + descriptorName</code>
     * @param strucTableName the name of the table which contains chemical structures
     * @param descriptorName the name of a descriptor
     */
    public static String getMDTableName(String strucTableName, String descriptorName) {
        // The suffix goes after the schema-qualified name, e.g. "S.STRUC" and "CFP" give
        // "S.STRUC_MD_CFP".
        return strucTableName + "_MD_" + descriptorName;
    }

    /**
     * Creates a new table in the database which will be filled up with the molecular descriptors.
     * @param descriptorName the name of the descriptor
     * @param descType the type of the descriptor
     * @param descSettings the parameters of the descriptor 
     * @param descComment the comment for the descriptor 
     * @throws java.sql.SQLException
     */
    public void createMDTable(String descriptorName, String descType, String descSettings, String descComment) throws SQLException {
        createMDTable(descriptorName, descType, descSettings, descComment, false);
    }

    /**
     * Creates a new table in the database which will be filled up with the molecular descriptors.
     * @param descriptorName the name of the descriptor
     * @param descType the type of the descriptor
     * @param descSettings the parameters of the descriptor 
     * @param descComment the comment for the descriptor
     * @param updateOnInsert the update on insert property is turned on/off 
     * @throws java.sql.SQLException
     */
    public void createMDTable(String descriptorName, String descType, String descSettings, String descComment, boolean updateOnInsert) throws SQLException {

        String tableName = MDTableHandler.getMDTableName(this.strucTableName, descriptorName);

        DatabaseOptions dbOptions = new DatabaseOptions(this.conh);
        
        int dbmsType = DatabaseOptions.getDBMSType(this.conh);

        // The table part plus "_MD_" plus the descriptor must fit in 30 characters. For table
        // "STRUC" (5 chars) the limit is 26 - 5 = 21, and 5 + 4 + 21 = 30.
        int maxOracleDescNameLength = 26 - TableInfo.getTableNameWithoutSchema(this.strucTableName).length();
        // For type 10 this length check runs first, so a too long name is reported by length
        // before the type itself is rejected.
        if ((dbmsType == 1 || dbmsType == 10) &&
                descriptorName.length() > maxOracleDescNameLength) {
            throw new IllegalArgumentException("Descriptor name is too long. The " +
                    "maximum allowed length is " + maxOracleDescNameLength + ".");
        }

        String size = "";
        if (dbmsType == 10) {
            throw new IllegalArgumentException("JChem does not support the table creation for Composite databases");
        } else if (dbmsType == 6) {
            // Only type 6 gets an explicit size appended to the binary column type.
            size = "(1M)";
        }

        TypeConverter tc = new TypeConverter(con);
        String idType = tc.getLocalTypeByCode(java.sql.Types.INTEGER);
        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
        String sql = "CREATE ";

        if (dbmsType == 8) {
            sql += "CACHED ";
        }
        
        sql += " TABLE " + tableName + " " +
               "( CD_ID " + idType + " NOT NULL ";
        if (constraintNeeded) {
            // The constraint name is built from the table name, so it grows with it.
            sql += "CONSTRAINT Costraint_" + tableName + "_PK ";
        }
        
        sql += "PRIMARY KEY";

        // With the foreign key, deleting a structure row also deletes its descriptor row.
        if (DatabaseOptions.usesForeignKey(dbmsType)) {
            sql += " REFERENCES " + this.strucTableName + "(cd_id) ON DELETE CASCADE";
        }
        
        sql += ", MD_DATA ";

        if (dbmsType == 1) {
            // Type 1 stores descriptor data as BLOB; other types use the long binary type plus the
            // size chosen above.
            sql += tc.getLocalTypeByCode(java.sql.Types.BLOB);
        } else {
            sql += tc.getLocalTypeByCode(java.sql.Types.LONGVARBINARY) + size;
        }

        sql += " NOT NULL)";

        Statement stmt = this.con.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
        
        // Properties are written only after the table exists. If any of them fails, the table and
        // its properties are dropped and the original error is rethrown; a cleanup failure is
        // ignored so it cannot hide that error.
        try {
            this.dbProp.setMDTableProperty(this.strucTableName,descriptorName, MD_PROPERTY_SETTINGS, descSettings);
            this.dbProp.setMDTableProperty(this.strucTableName,descriptorName, MD_PROPERTY_TYPE, descType);
            this.dbProp.setMDTableProperty(this.strucTableName,descriptorName, MD_PROPERTY_COMMENT, descComment);
            this.dbProp.setMDTableProperty(this.strucTableName,descriptorName, MD_PROPERTY_UPDATE, Boolean.toString(updateOnInsert));
        } catch (SQLException e) {
            try {
                this.deleteMDTable(descriptorName);
            } catch (Exception ex) {
                //ignore
            }
            throw e;
        }
    }

    /**
     * Deletes the descriptor table and the properties from the property table.
     * @param descriptorName the name of a descriptor
     * @throws java.sql.SQLException
     */
    public void deleteMDTable(String descriptorName) throws SQLException {
        
        int dbmsType = DatabaseOptions.getDBMSType(this.conh);

        if (dbmsType == 10) {
            throw new IllegalArgumentException("JChem does not support the table creation for Composite databases");
        }

        // Properties are removed before the DROP, so a failed DROP still leaves them deleted.
        this.dbProp.deleteMDProperties(this.strucTableName, descriptorName);

        String tableName = MDTableHandler.getMDTableName(this.strucTableName, descriptorName);
        String sql = "DROP TABLE " + tableName;

        Statement stmt = this.conh.getConnection().createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Checks if the descriptor table is valid by comparing the maximal cd_id of the structure table
     * with the maximal cd_id of the descriptor table.
     * @param descriptorName the name of a descriptor
     * @return true, if the maximal cd_ids are equal, false if the descriptor table's maximum is smaller.
     * @throws java.sql.SQLException if the descriptor table's maximum is greater
     */
    public boolean isMDTableValid(String descriptorName) throws SQLException {
        String sql;
        // -1 stays only if a query returns no row. MAX over an empty table is SQL NULL, which
        // getInt reads as 0, so two empty tables compare equal.
        int strucMax=-1;
        int mdMax=-1;
        String mdTableName = null;

        Statement stmt = this.con.createStatement();
        try {
            sql = "SELECT MAX(cd_id) FROM " + this.strucTableName;
            ResultSet rs = stmt.executeQuery(sql);
            try {
                if (rs.next()) {
                	strucMax = rs.getInt(1);
                }
    
                mdTableName = MDTableHandler.getMDTableName(this.strucTableName, descriptorName);
                sql = "SELECT MAX(cd_id) FROM " + mdTableName;
                // Executing on the same Statement closes the first result set, so only this one is
                // closed in the finally block.
                rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    mdMax = rs.getInt(1);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        
        // Only the maxima are compared; equal maxima do not prove every cd_id has a descriptor
        // row.
        if (strucMax == mdMax) {
            return true;
        } else if (strucMax < mdMax) {
            throw new SQLException("Molecular Descriptor table " + mdTableName + " contains some " +
                    "rows without pair in structure table " + this.strucTableName);
        }
        return false;
    }

    /**
     * Checks if the descriptor table is valid (all cd_ids are in the descriptor table compared with structure table).
     * @param descriptorName the name of a descriptor
     * @return true, if the descriptor table contains exactly the cd_ids of the structure table, otherwise false.
     * @throws java.sql.SQLException
     */
    public boolean isMDTableValidByAllIDs(String descriptorName) throws SQLException {
        Statement stmt = this.con.createStatement();
        try {
            String sql = "SELECT cd_id FROM " + this.strucTableName + " ORDER BY cd_id";
    
            // Kept in ascending order by the query above; the early break in the scan below
            // depends on that order.
            List<Integer> strucIDs = new LinkedList<Integer>();
            ResultSet rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    strucIDs.add(id);
                }
            } finally {
	        	rs.close();
	        }
    
            String tableName = MDTableHandler.getMDTableName(this.strucTableName, descriptorName);
            sql = "SELECT cd_id FROM " + tableName;
            rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    int mdid = rs.getInt(1);
    
                    boolean found = false;
                    // Each descriptor id is looked up from the start because the descriptor table
                    // is read unordered. A matched id is removed, so a duplicate descriptor row
                    // finds no pair and throws.
                    for (int x=0; x<strucIDs.size(); x++) {
                        int id = strucIDs.get(x);
    
                        if (id == mdid) {
                            found = true;
                            strucIDs.remove(x);
                            break;
                        } else if (id > mdid) {
                            // since it is ordered it could stop here
                            break;
                        }
                    }
                    if (found == false) {
                        throw new SQLException("Molecular Descriptor table " + tableName + " contains some " +
                                "rows without pair in structure table " + this.strucTableName);
                    }
                }
            } finally {
                rs.close();
            }
    
            // Leftover structure ids have no descriptor row.
            if (strucIDs.size() > 0) {
                return false;
            }
    
            return true;
        } finally {
            stmt.close();
        }
    }

    /**
     * Generates the descriptors which are missing from the descriptor table.
     * @param descriptorName the name of the descriptor
     * @throws java.sql.SQLException
     */
    public void incRegenerateDescriptorTable(String descriptorName) throws SQLException {
        // The writer gets no update mode here and only adds the missing rows.
        MDDBWriter writer = new MDDBWriter();
        writer.setConnectionHandler(this.conh);
        writer.setStructureTable(this.strucTableName);

        String[] mdNames = new String[1];
        mdNames[0] = descriptorName;
        writer.setMDNames(mdNames);

        // The list is built before writing, so structures inserted meanwhile are not covered.
        List idList = getMissingMDRows(this.strucTableName, descriptorName);

        String sql = "SELECT cd_structure FROM " + this.strucTableName + " WHERE cd_id=?";
        PreparedStatement pstmt = this.con.prepareStatement(sql);
        boolean closeAttempted = false;

        try {
	        for (int x=0; x<idList.size(); x++) {
	            int id = ((Integer) idList.get(x)).intValue();
	            pstmt.setInt(1, id);

	            byte[] data = null;
                ResultSet rs = pstmt.executeQuery();
                try {
                    if (rs.next()) {
                        data = DatabaseTools.readBytes(rs, 1);
                    } else {
                    	// A structure deleted since the list was built is skipped.
                    	rs.close();
                        continue;
                    }
                } finally {
                	rs.close();
                }
	            Molecule mol = null;
	            try {
	                mol = MolImporter.importMol(data);
	            } catch (MolFormatException e) {
	                e.printStackTrace();
	            }
	            writer.put(mol, id);
	        }
	        // Reached only when every put succeeds; a writer error is rethrown as an SQLException.
	        closeAttempted = true;
	        writer.close();
        } catch (MDWriterException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            if (!closeAttempted) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    //ignore
                }
            }
        	pstmt.close();
        }
    }

    /**
     * Reads the properties from the property table and returns the names of the molecular descriptors.
     * @return the names of the molecular descriptors for this chemical structure table.
     * @throws java.sql.SQLException
     */
    public String[] getMolecularDescriptors() throws SQLException {
        return this.dbProp.getMolecularDescriptors(this.strucTableName);
    }

    /**
     * Returns the configuration names of the given molecular descriptor
     * of this chemical structure table.
     *
     * @param descriptorName the name of a descriptor.
     * @return the config keys from the <CODE>DatabaseProperties</CODE> table.
     * @throws java.sql.SQLException
     */
    public String[] getMDConfigs(String descriptorName) throws SQLException {
        return this.dbProp.getMDConfigs(this.strucTableName, descriptorName);
    }

    /**
     * Retrieves a molecular descriptor configuration.
     * @param mdName  the name of a molecular descriptor
     * @param configName the name of a configuration
     * @return the MolecularDescriptor configuration. Null if it is not defined.
     * @throws java.sql.SQLException
     * 
     */
    public String getMDConfig(String mdName, String configName) throws SQLException {
        return this.dbProp.getMDTableProperty(this.strucTableName, mdName, MD_PROPERTY_CONF_PREFIX + "." + configName);
    }

    /**
     * Sets a molecular descriptor configuration.
     * @param mdName the name of a molecular descriptor
     * @param configName the name of a configuration
     * @param config the descriptor configuration to store.
     * @throws java.sql.SQLException
     */
    public void setMDConfig(String mdName, String configName, String config) throws SQLException {
        this.dbProp.setMDTableProperty(this.strucTableName, mdName, MD_PROPERTY_CONF_PREFIX + "." + configName, config);
    }

    /**
     * Removes a property of molecular descriptor configuration.
     * @param mdName the name of a molecular descriptor
     * @param configName the name of a configuration
     * @throws java.sql.SQLException
     */
    public void deleteMDConfig(String mdName, String configName) throws SQLException {
        this.dbProp.deleteMDTableProperty(this.strucTableName, mdName, MD_PROPERTY_CONF_PREFIX + "." + configName);
    }

    /**
     * Returns the descriptor settings.
     * @param mdName the name of a descriptor
     * @return the descriptor settings
     * @throws java.sql.SQLException
     */
    public String getMDSettings(String mdName) throws SQLException {
        return this.dbProp.getMDTableProperty(this.strucTableName, mdName, MD_PROPERTY_SETTINGS);
    }

    /**
     * Returns the descriptor type (used to create the MolecularDescriptor instance).
     * @param mdName the name of a descriptor
     * @return the descriptor type
     * @throws java.sql.SQLException
     */
    public String getMDType(String mdName) throws SQLException {
        return this.dbProp.getMDTableProperty(this.strucTableName, mdName, MD_PROPERTY_TYPE);
    }

    /**
     * Returns the descriptor comment.
     * @param mdName the name of a descriptor
     * @return the descriptor comment
     * @throws java.sql.SQLException
     */
    public String getMDComment(String mdName) throws SQLException {
        return this.dbProp.getMDTableProperty(this.strucTableName, mdName, MD_PROPERTY_COMMENT);
    }

    /**
     * Returns the descriptor 'Update on Insert' property.
     * @param mdName the name of a descriptor
     * @return the descriptor 'Update on Insert' property
     * @throws java.sql.SQLException
     */
    public boolean getMDUpdateOnInsert(String mdName) throws SQLException {
        String prop = this.dbProp.getMDTableProperty(this.strucTableName, mdName, MD_PROPERTY_UPDATE);
        // A missing property counts as false.
        return "true".equalsIgnoreCase(prop);
    }

    private List getMissingMDRows(String strucTableName, String descriptorName) throws SQLException {

        List<Integer> strucIDs = new LinkedList<Integer>();

        String mdTableName = MDTableHandler.getMDTableName(strucTableName, descriptorName);

        Connection con = this.conh.getConnection();

        Statement stmt = con.createStatement();
        try {
            // Without subselect support the missing ids are computed in memory from two full
            // reads.
            boolean subSelect = DatabaseOptions.isSubselectSupported(con);

            String sql = null;

            if (subSelect) {
                sql = "SELECT cd_id FROM " + strucTableName +
                        " WHERE cd_id NOT IN (SELECT cd_id from " + mdTableName + ")";
            } else {
                // Ordered so the in-memory scan below can stop at the first larger id.
                sql = "SELECT cd_id FROM " + strucTableName + " ORDER BY cd_id";
            }

            ResultSet rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    strucIDs.add(id);
                }
            } finally {
            	rs.close();
	        }

            // the subselect already excluded the existing descriptor rows
            if (subSelect) {
                return strucIDs;
            }

            sql = "SELECT cd_id FROM " + mdTableName;

            rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    // Descriptor ids with no structure row are ignored here.
                    int mdid = rs.getInt(1);
        
                    for (int x=0; x<strucIDs.size(); x++) {
                        int id = strucIDs.get(x);
        
                        if (id == mdid) {
                            strucIDs.remove(x);
                            break;
                        } else if (id > mdid) {
                            // since it is ordered it could stop here
                            break;
                        }
                    }
                }
            } finally {
            	rs.close();
            }
        } finally {
        	stmt.close();
        }
        return strucIDs;
    }

    /**
     * Creates a MDSet.
     */
    public MDSet createMDSet(String[] mdNames) throws SQLException {
        // Descriptors keep the order of mdNames in the set.
        int descriptorCount = mdNames.length;
        MDSet mdSet = new MDSet(descriptorCount);

        for (int x=0; x<descriptorCount; x++) {
            MolecularDescriptor descriptor = createMD(mdNames[x]);
            mdSet.setDescriptor(x, descriptor);
        }

        return mdSet;
    }

    /**
     * Creates an instance of the MolecularDescriptor.
     */
    public MolecularDescriptor createMD(String mdName) throws SQLException {
        String type = getMDType(mdName);

        // A missing type property means the descriptor is not defined for this table.
        if (type == null) {
            throw new IllegalArgumentException("The descriptor \"" + mdName + "\" is not defined for " +
                    "table: \"" + this.strucTableName + "\"");
        }

        String settings = getMDSettings(mdName);
        MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
        descriptor.setParameters(settings);
        return descriptor;
    }
    
    /**
     * Returns the names of the stored Descriptor Tables.
     * @throws java.sql.SQLException
     */
    public String[] getMDTables() throws SQLException{
    	String[] descriptors = this.getMolecularDescriptors();
    	// Table names follow the order of getMolecularDescriptors().
    	String[] mdTables = new String[descriptors.length];
    	for (int x = 0; x < descriptors.length; x++){
    		mdTables[x] = getMDTableName(
    						this.strucTableName,
    						descriptors[x]);
    	}
    	return mdTables;
    }
    
    
}
