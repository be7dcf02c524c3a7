package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.version.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableInfo implements Licensable {

    private static final Logger logger = Logger.getLogger(TableInfo.class.getName());
    private static String licenseEnvironment = "";

    public static final int IMPORT = 0;
    public static final int EXPORT = 1;
    public static final int DELETE = 2;
    public static final int REGENERATE = 3;
    public static final int OPTIONS = 4;

    private static final int DEFAULT_SMILES_LENGTH = 1000;
    private static final int DEFAULT_ORACLE_SMILES_LENGTH = 4000;  // oracle
    public static final int MAX_SUFFIX_LENGTH = 4;
    public static final int MAX_ORACLE_NAME_LENGTH = 30;
    public static final int MIN_DESCRIPTOR_NAME_LENGTH = 1;
    public static final int UPDATE_INFO_LENGTH = 120;
    public static final String EMPTY_STRUCTURE_AS_STRING = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";

    /**
     * String.getBytes() uses the platform charset. The structure text is ASCII only.
     */
    public static final byte[] EMPTY_STRUCTURE_AS_BYTES =
            EMPTY_STRUCTURE_AS_STRING.getBytes();
    FieldInfo idField = null;                // saved by checkFixFields method
    FieldInfo structureField = null;         // -"-
    FieldInfo smilesField = null;            // -"-
    FieldInfo formulaField = null;           // -"-
    FieldInfo sortableFormulaField = null;   // -"-
    FieldInfo molWeightField = null;         // -"-
    FieldInfo hashField = null;              // -"-
    FieldInfo flagsField = null;             // -"-
    FieldInfo dateField = null;              // -"-
    int counter = 0;                         // incremented by clearValues
    Vector<FieldInfo> vector;
    String tableName;
    Properties settings;
    Connection con;
    public static final String DEFAULT_STANDARDIZER_CONFIG =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<StandardizerConfiguration Version =\"1.0\">\n" +
                    "\t<Actions>\n" +
                    "\t\t<Aromatize ID=\"aromatize\" Type=\"general\"/>\n" +
                    "\t\t<RemoveExplicitH ID=\"removeexplicith\"/>\n" +
                    "\t</Actions>\n" +
                    "</StandardizerConfiguration>";

    {
        vector = new Vector<FieldInfo>(10);
    }

    protected TableInfo(String tableName, Properties settings, ConnectionHandler conh)
            throws SQLException {
        this.tableName = tableName;
        this.settings = settings;
        con = conh.getConnection();
        Statement stmt = con.createStatement();
        try {
            // The WHERE 1=2 condition returns no rows; the query is run only for its column
            // metadata.
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1=2");
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                DatabaseProperties dbProps = new DatabaseProperties(conh);
                String[] ctBasedColNames = dbProps.getChemTermColumns(tableName);
                List<String> ctBasedColNameList = Arrays.asList(ctBasedColNames);
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    // Column names are upper-cased because Chemical Terms columns are stored with
                    // upper-case names (see saveChemTermColNamesAndExprs). Without this,
                    // contains() would miss them.
                    String name = rsmd.getColumnName(i).toUpperCase();
                    int type = rsmd.getColumnType(i);
                    String typeName = rsmd.getColumnTypeName(i);
                    FieldInfo fi = new FieldInfo(name, type, typeName);
                    addElement(fi);
                    if (ctBasedColNameList.contains(name)) {
                        fi.setChemTermBased(true);
                        String chemTermExpr = dbProps.getChemTermForColumn(tableName, name);
                        // For a Chemical Terms column, otherName holds its expression.
                        // connectFieldsForImport skips such fields so this value is not
                        // overwritten.
                        fi.setOtherName(chemTermExpr);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Search", licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(final String env) {
        licenseEnvironment = env;
    }

    private static void checkLicense() {
        LicenseHandler.getInstance().checkLicense("Markush Search", licenseEnvironment);
    }

    /**
     * Adds new element to fields.
     */
    public final void addElement(FieldInfo fieldInfo) {
        vector.addElement(fieldInfo);
        checkFixFields(fieldInfo);
    }

    public void autoConnectFieldsForImport(Vector<String> fileFields, Properties settings) {
        connectFieldsForImport(fileFields, settings, true);
    }

    public void connectFieldsForImport(Vector<String> fileFields, Properties settings, boolean makePairsByName) {
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            // These fields are never connected to file fields or given a bracketed label.
            if (fieldInfo.isChemTermBased()) {
                //chemical terms based columns take their value only through the processing of the chem term
                continue;
            }
            String capTableField = fieldInfo.getName().toUpperCase();
            fieldInfo.setOtherName("[Not connected]");

            if (fieldInfo == getStructureField()) {
                fieldInfo.setOtherName("[Structure]");
            } else if (fieldInfo == getSmilesField()) {
                fieldInfo.setOtherName("[Smiles]");
            } else if (fieldInfo == getFormulaField()) {
                fieldInfo.setOtherName("[Formula]");
            } else if (fieldInfo == getSortableFormulaField()) {
                fieldInfo.setOtherName("[Sortable formula]");
            } else if (fieldInfo == getMolWeightField()) {
                fieldInfo.setOtherName("[Molweight]");
            } else if (fieldInfo.isFingerprint()) {
                fieldInfo.setOtherName("[Fingerprint]");
            } else if (fieldInfo.isHash()) {
                fieldInfo.setOtherName("[Hash code]");
            } else if (fieldInfo.isFlags()) {
                fieldInfo.setOtherName("[Flags]");
            } else if (fieldInfo.isDate()) {
                fieldInfo.setOtherName("[Timestamp]");
            } else if (fieldInfo.isPrecalculated()) {
                fieldInfo.setOtherName("[Is precalculated]");
            } else {   // regular field
                boolean lookForPairs = makePairsByName;
                if (fieldInfo == getIdField()) {
                    fieldInfo.setOtherName("[Auto incrementing]");
                    lookForPairs = false;  // not connect auto incremented field to some field by name
                }
                // A settings entry wins only if it names a field that exists in the file.
                // Otherwise the id field keeps "[Auto incrementing]" and other fields fall back to
                // case-insensitive name matching. The key format matches the one written by
                // save().
                String fromSettings = settings.getProperty(
                        "import.ConnectFields.Field." + fieldInfo.getName());
                if (fromSettings != null && fileFields.contains(fromSettings)) {
                    // if field name from settings file exists among fields of text file
                    fieldInfo.setOtherName(fromSettings);
                    continue;
                }
                // The first file field whose name equals the table field name, ignoring case, is
                // taken.
                if (lookForPairs) {
                    Enumeration<String> eFile = fileFields.elements();
                    while (eFile.hasMoreElements()) {
                        String fileField = eFile.nextElement();
                        String capFileField = fileField.toUpperCase();
                        if (capTableField.equals(capFileField)) {
                            fieldInfo.setOtherName(fileField);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fill otherName attribute of each field with name of field. For structure
     * field sets [Structure], for fingerprint field sets [Fingerprint].
     */
    public void autoConnectFieldsForExport() {
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            if (fieldInfo.isStructure()) {
                fieldInfo.setOtherName("[Structure]");
            } else if (fieldInfo.isFingerprint()) {
                fieldInfo.setOtherName("[Fingerprint]");
            } else {
                fieldInfo.setOtherName(fieldInfo.getName());
            }
        }
    }


    /**
     * Retain only those fields which are named in the list. The cd_structure
     * field is always retained.
     *
     * @param flist list of field names (items are compared through their
     * toString() value, case-insensitively).
     */
    public void selectFields(ArrayList flist) {
        // The current fields are copied before clear(), because clear() empties the vector being
        // read. Kept fields keep table order, not list order. An empty list keeps only
        // cd_structure.
        ArrayList fields = new ArrayList();
        Enumeration fenum = this.elements();
        while (fenum.hasMoreElements()) {
            FieldInfo fi = (FieldInfo) fenum.nextElement();
            fields.add(fi);
        }
        clear();
        for (int x = 0; x < fields.size(); x++) {
            FieldInfo fi = (FieldInfo) fields.get(x);
            String fieldName = fi.getName().toUpperCase();
            boolean needed = false;
            for (int y = 0; y < flist.size(); y++) {
                String selectedName = flist.get(y).toString().toUpperCase();
                if (selectedName.equals(fieldName)) {
                    needed = true;
                    break;
                }
            }
            // cd_structure is kept even when it is not listed.
            if ("CD_STRUCTURE".equals(fieldName)) {
                needed = true;
            }
            if (needed) {
                addElement(fi);
            }
        }
    }

    /**
     * Retain only those fields which are named in the list.
     *
     * @param fieldList list of field names separated by whitespace (e.g.
     * "smiles cd_id cd_structure")
     */
    public void selectFields(String fieldList) {
        ArrayList flist = new ArrayList();
        StringTokenizer st = new StringTokenizer(fieldList);
        while (st.hasMoreTokens()) {
            flist.add(st.nextToken());
        }
        selectFields(flist);
    }

    /**
     * Create default field selection. Fields whose name does not start with
     * cd_ are kept, as well as the id and the structure field. For formats 3
     * and 11 only the structure field is kept.
     */
    public void selectDefaults(int format) {
        // save current fields
        ArrayList fields = new ArrayList();
        // The current fields are copied before clear() for the same reason as in selectFields.
        Enumeration fenum = this.elements();
        while (fenum.hasMoreElements()) {
            FieldInfo fi = (FieldInfo) fenum.nextElement();
            fields.add(fi);
        }
        clear();
        for (int x = 0; x < fields.size(); x++) {
            FieldInfo fi = (FieldInfo) fields.get(x);
            String name = fi.getName();
            name = name.toLowerCase();
            // Other fields whose names start with cd_ are dropped; the id and structure fields are
            // kept. For formats 3 and 11, the next check also drops every non-structure field.
            if (name.startsWith("cd_") && !fi.isId() && !fi.isStructure()) {
                continue;         // not id and not structure field begins with cd_: do not keep
            }
            if (format == 3 || format == 11) {
                if (!fi.isStructure()) {   // not structure field: do not keep
                    continue;
                }
            }
            addElement(fi);
        }
    }

    /**
     * Remembers the given field if it is one of the special JChem fields
     * (id, structure, smiles, formula, sortable formula, mol weight, hash,
     * flags, date).
     */
    public void checkFixFields(FieldInfo fieldInfo) {
        // Only the first matching kind in this chain is recorded for a field. A later field of the
        // same kind replaces the earlier one.
        if (fieldInfo.isId()) {
            idField = fieldInfo;
        } else if (fieldInfo.isStructure()) {
            structureField = fieldInfo;
        } else if (fieldInfo.isSmiles()) {
            smilesField = fieldInfo;
        } else if (fieldInfo.isFormula()) {
            formulaField = fieldInfo;
        } else if (fieldInfo.isSortableFormula()) {
            sortableFormulaField = fieldInfo;
        } else if (fieldInfo.isMolWeight()) {
            molWeightField = fieldInfo;
        } else if (fieldInfo.isHash()) {
            hashField = fieldInfo;
        } else if (fieldInfo.isFlags()) {
            flagsField = fieldInfo;
        } else if (fieldInfo.isDate()) {
            dateField = fieldInfo;
        }
    }

    /**
     * Sets value null to each field. Should be executed after each record import
     * before next record.
     */
    public void clearValues() {
        // One increment per cleared record, so counter counts records processed.
        counter++;
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            fieldInfo.setValue(null);
        }
    }

    public Enumeration<FieldInfo> elements() {
        return vector.elements();
    }

    public FieldInfo fieldAt(int index) {
        return vector.elementAt(index);
    }

    /**
     * Gets field with specified name. The search is case-insensitive.
     *
     * @param name internal name of the field the field of which is to be
     * retrieved
     *
     * @return the found field. If not found, null is returned.
     */
    public FieldInfo getFieldByName(String name) {
        Enumeration<FieldInfo> e = vector.elements();
        while (e.hasMoreElements()) {
            FieldInfo fieldInfo = e.nextElement();
            if (fieldInfo.getName().equalsIgnoreCase(name)) {
                return fieldInfo;
            }
        }
        return null;
    }

    public FieldInfo getFieldByOtherName(String name) {
        FieldInfo fieldInfo = null;
        Enumeration<FieldInfo> e = elements();
        while (e.hasMoreElements()) {
            fieldInfo = e.nextElement();
            if (fieldInfo.getOtherName().equals(name)) {
                return fieldInfo;
            }
        }
        return null;
    }

    /**
     * Removes the first molecule name field and returns its name, or null if
     * there is no such field.
     */
    public String removeMolNameField() {
        // The index i advances in step with the enumeration. The method returns right after
        // remove, so the enumeration is never advanced past the changed vector.
        int i = 0;
        Enumeration<FieldInfo> e = vector.elements();
        while (e.hasMoreElements()) {
            FieldInfo fieldInfo = e.nextElement();
            if (fieldInfo.isMolName()) {
                vector.remove(i);
                return fieldInfo.getName();
            }
            i++;
        }
        return null;
    }

    /**
     * Insert new field at specified index.
     */
    public final synchronized void insertElementAt(FieldInfo fieldInfo, int index) {
        // Like addElement, this also records a special field through checkFixFields.
        vector.insertElementAt(fieldInfo, index);
        checkFixFields(fieldInfo);
    }

    public void save(Properties settings) {
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            if (!fieldInfo.isStructure() && !fieldInfo.isFingerprint()) {
                // Keys use the same "import.ConnectFields.Field." prefix that
                // connectFieldsForImport reads back, so a saved mapping is restored on the next
                // import. Structure and fingerprint fields are never stored.
                settings.put("import.ConnectFields.Field." + fieldInfo.getName(),
                        fieldInfo.getOtherName());
            }
        }
    }

    public int size() {
        return vector.size();
    }

    public void clear() {
        vector.clear();
    }

    public FieldInfo getIdField() {
        return idField;
    }

    public FieldInfo getStructureField() {
        return structureField;
    }

    public FieldInfo getSmilesField() {
        return smilesField;
    }

    public FieldInfo getFormulaField() {
        return formulaField;
    }

    public FieldInfo getSortableFormulaField() {
        return sortableFormulaField;
    }

    public FieldInfo getMolWeightField() {
        return molWeightField;
    }

    public FieldInfo getHashField() {
        return hashField;
    }

    public FieldInfo getFlagsField() {
        return flagsField;
    }

    public FieldInfo getDateField() {
        return dateField;
    }

    public static TableInfo getTableInfo(ConnectionHandler conh, Properties settings, String table)
            throws SQLException {
        return new TableInfo(table, settings, conh);
    }

    /**
     * @param conh Handler of connection to database
     * @param table Table name to get table type from
     *
     * @return true if table type is absolute stereo or if the table doesn't have
     *         the "absoluteStereo" property
     * @throws SQLException if there is a problem accessing the database
     */
    public static boolean isAbsoluteStereo(ConnectionHandler conh, String table)
            throws SQLException {
        return isAbsoluteStereo(conh, table, false);
    }

    public static boolean isAbsoluteStereo(ConnectionHandler conh, String table, boolean indexTable)
            throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        String value = dbProp.getTableProperty(table, "absoluteStereo");
        // A missing property counts as absolute stereo. Any other value except "true", compared
        // ignoring case, means relative.
        return value == null || value.equalsIgnoreCase("true");
    }

    /**
     * Check wether the table is empty.
     *
     * @param con connection to database
     * @param tableName name of the table
     * @param funcName SQL aggregate function applied to cd_id
     *
     * @return true unless funcName(cd_id) is a number greater than 0
     */
    private static boolean isTableEmpty2(Connection con, String tableName,
            String funcName) throws SQLException {
        boolean isEmpty = true;
        Statement stmt = con.createStatement();
        String sql = "SELECT " + funcName + "(" + "cd_id" + ") "
                + "FROM " + tableName;
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                boolean hasRow = rs.next();
                if (hasRow) {
                    Object value = rs.getObject(1);
                    if (value != null) {
                        try {
                            // MAX(cd_id) may come back in a non-integer form. For example, "3.0"
                            // makes Integer.parseInt throw, and Float gives 3.0, which is greater
                            // than 0, so the table is not empty. A null value, meaning no rows,
                            // counts as empty. A value that neither parser accepts throws
                            // NumberFormatException.
                            if (Integer.parseInt(value.toString()) > 0) {
                                isEmpty = false;
                            }
                        } catch (NumberFormatException exx) {
                            if (Float.valueOf(value.toString()) > 0) {
                                isEmpty = false;
                            }
                        }
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return isEmpty;
    }

    public static boolean isTableEmpty(Connection con, String tableName) throws SQLException {
        return isTableEmpty2(con, tableName, "MAX");
    }

    /**
     * Creates auto-increment column definition for primary key.
     *
     * @param dbOptions the database options
     * @param tableName the table name - used only when implicit constraint
     *                  creation is needed
     * @return the column definition without column name
     */
    public static String getAutoIncrementIntDefinition(int dbmsType,
            DatabaseOptions dbOptions, TypeConverter tc, String tableName) {
        // The result has no column name, e.g. "<integer type> <auto-increment keyword>  NOT NULL
        // PRIMARY KEY". tableName is used only for the constraint name.
        StringBuffer sb = new StringBuffer();
        // an integer column for the ID, which is primary key
        String idType = null;
        if (dbmsType == 7) {
            idType = "serial";
        } else {
            idType = tc.getLocalTypeByCode(Types.INTEGER);
        }
        sb.append(idType + " ");
        // The auto-increment keyword is omitted when a trigger supplies the value and for type 7,
        // which uses "serial" instead.
        if (dbOptions.isAutoIncrementProperty &&
                (!dbOptions.isAutoIncrementByTrigger) &&
                (dbmsType != 7)) {
            sb.append(dbOptions.autoIncrementPropertyName + " ");
        }
        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
        if (constraintNeeded) {
            sb.append("CONSTRAINT Costraint_" + tableName + "_PK ");
        }
        sb.append(" NOT NULL ");
        sb.append("PRIMARY KEY");
        return sb.toString();
    }

    /**
     * Constructs registration table for caching.
     *
     * @param registrationTableName the name of the caching table
     * @throws java.sql.SQLException
     */
    public static void createCacheRegistrationTable(ConnectionHandler conh,
            String registrationTableName) throws SQLException {
        Connection con = conh.getConnection();
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);
        StringBuffer sb = new StringBuffer("CREATE ");

        if (dbmsType == 8) {
            sb.append("CACHED ");
        }
        Random randomNumGenerator = new Random();
        // The random number keeps the primary key constraint name from repeating across
        // registration tables.
        String pkName = "cache_" + Math.abs(randomNumGenerator.nextInt()) + "_pk";
        sb.append("TABLE ").append(registrationTableName).append(" (\n");
        sb.append("cache_id").append(" ").
                append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(").append(32).
                append(") NOT NULL,\n");
        sb.append("registration_time").append(" ").
                append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(30) NOT NULL,\n");
        sb.append("is_protected").append(" ").
                append(tc.getLocalTypeByCode(Types.BIT));
        if (dbmsType != 4) {
            sb.append(" DEFAULT 0");
        }
        sb.append(" NOT NULL,\n");
        sb.append(" CONSTRAINT ").append(pkName).
                append(" PRIMARY KEY (cache_id))\n");
        if (dbmsType == 3) {
            sb.append(" ENGINE=INNODB;");
        }
        executeSql(con, sb.toString());
    }

    /**
     * Creates the cache registration table, if it does not exist yet.
     *
     * @param conh connection handler to the database
     * @throws SQLException
     */
    public static void createCacheRegistrationTableWithProperty(ConnectionHandler conh)
            throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh);
        String regTableName = dbProp.getCacheRegistrationTableName();
        // The registration table name is generated and stored on first use. Its table is created
        // only if the SELECT probe fails.
        if (regTableName == null) {
            regTableName = dbProp.setCacheRegistrationTableName();
        }
        if (!isTableExists(conh, regTableName)) {
            createCacheRegistrationTable(conh, regTableName);
        }
    }

    public static String createCreateTableStatement(ConnectionHandler conh,
            StructureTableOptions options, DatabaseOptions dbOptions)
            throws SQLException {
        Connection con = conh.getConnection();
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);

        int sortableFormulaLength = 255;

        if (dbmsType == 1) {
            sortableFormulaLength = 500;
        }

        StringBuffer sb = new StringBuffer("CREATE ");
        if (dbmsType == 8) {
            sb.append("CACHED ");
        }

        sb.append("TABLE " + options.name + "(\n");   // NOI18N

        // an integer column for the ID, which is primary key
        sb.append("\tcd_id ");
        sb.append(getAutoIncrementIntDefinition(dbmsType, dbOptions, tc, options.name));
        sb.append(",\n");

        // the structure column
        int structureColumnType = options.structureColumnType;
        // 0 means no type was chosen, and a DBMS-dependent default is used. Only the three listed
        // types are accepted; any other value throws before any SQL is run.
        if (structureColumnType == 0) {
            if (dbmsType == 1) {
                structureColumnType = Types.BLOB;
            } else {
                structureColumnType = Types.LONGVARBINARY;
            }
        }
        if (!((structureColumnType == Types.BLOB) ||
                (structureColumnType == Types.CLOB) ||
                (structureColumnType == Types.LONGVARBINARY))) {
            throw new IllegalArgumentException("Unsupported SQL type: " +
                    structureColumnType);
        }

        String size = "";
        if (dbmsType == 6) {
            size = "(1M)";
        }

        String type = tc.getLocalTypeByCode(structureColumnType);
        sb.append("\tcd_structure " + type + size + " NOT NULL,\n");

        // Table type 3 gets an extra cd_markush column. Type 4 stores cd_smarts instead of
        // cd_smiles.
        if (options.tableType == 3) {
            type = tc.getLocalTypeByCode(Types.BLOB);
            sb.append("\tcd_markush " + type + ",\n");
        }

        if (options.tableType == 4) {
            type = tc.getLocalTypeByCode(Types.BLOB);
            sb.append("\tcd_smarts " + type + ",\n");
        } else {
            // the SMILES column
            if (dbmsType == 3) {
                sb.append("\tcd_smiles TEXT");
            } else if (dbmsType == 4) {
                sb.append("\tcd_smiles MEMO");
            } else {
                sb.append("\tcd_smiles " +
                        tc.getLocalTypeByCode(Types.VARCHAR));
                if (dbmsType == 1) {
                    sb.append("(" + DEFAULT_ORACLE_SMILES_LENGTH + ")");
                } else {
                    sb.append("(" + DEFAULT_SMILES_LENGTH + ")");
                }
            }
            sb.append(",\n");
        }

        // a formula column for searching
        sb.append("\tcd_formula " +
                tc.getLocalTypeByCode(Types.VARCHAR) + "(" +
                100 + ")");
        sb.append(",\n");

        // another, sortable formula column for searching
        sb.append("\tcd_sortable_formula " +
                tc.getLocalTypeByCode(Types.VARCHAR) + "(" +
                sortableFormulaLength + ")");
        sb.append(",\n");

        // a mol weight column for searching
        sb.append("\tcd_molweight " +
                tc.getLocalTypeByCode(Types.DOUBLE));
        sb.append(",\n");

        // an id column for hashcode
        sb.append("\tcd_hash " +
                tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL,\n");

        // a flags column to keep information on stored molecules
        sb.append("\tcd_flags " +
                tc.getLocalTypeByCode(Types.VARCHAR) +
                "(" + 20 + ")");
        sb.append(",\n");

        // a timestamp columnt to keep information on the last modification
        //time of the record
        sb.append("\tcd_timestamp " +
                tc.getLocalTypeByCode(Types.TIMESTAMP) + " NOT NULL,\n");
        sb.append("\tcd_pre_calculated " +
                tc.getLocalTypeByCode(Types.BIT));
        if (dbmsType != 4) {
            sb.append(" DEFAULT 0");
        }
        sb.append(" NOT NULL,\n");

        // fingerprint columns
        if (options.fp_numberOfInts <= 0 || options.fp_numberOfEdges <= 0 ||
                options.fp_numberOfOnes <= 0) {
            throw new IllegalArgumentException("fp_number options must be " +
                    "greater than 0 in StructureTableOptions");
        }
        // One cd_fp column is created per integer, including the structural key integers. For
        // example, 16 ints plus 3 key integers give cd_fp1 … cd_fp19.
        int fpCount = options.fp_numberOfInts;
        if (options.structuralKeyConfig != null) {
            fpCount += options.structuralKeyConfig.getNumberOfIntegersNeeded();
        }
        for (int i = 1; i <= fpCount; i++) {
            // The first fingerprint column needs no leading comma because the cd_pre_calculated
            // line already ends with ",\n".
            if (i > 1) {
                sb.append(",\n");
            }
            sb.append("\tcd_fp" + i + " " + tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL");
        }

        // additional column created by user
        String extraCols = options.extraColumnDefinitions;
        if (extraCols != null) {
            extraCols = extraCols.trim();
            if (extraCols.length() > 0) {
                // The last fingerprint column has no trailing comma, so one is added unless the
                // user text already starts with one. Blank text adds nothing.
                if (!extraCols.startsWith(",")) {
                    sb.append(',');
                }
                sb.append(extraCols);
            }
        }
        sb.append("\n)\n");

        // mysqlTableType 0 adds no ENGINE clause, 1 and 2 pick an engine, and any other value
        // throws.
        if ((dbmsType == 3) && (options.mysqlTableType != 0)) {
            sb.append("ENGINE=");
            switch (options.mysqlTableType) {
                case 1:
                    sb.append("INNODB;");
                    break;
                case 2:
                    sb.append("MyISAM;");
                    break;
                default:  // should not happen
                    throw new IllegalStateException("MySQL table type " +
                            options.mysqlTableType + " is not supported");
            }
        }
        return sb.toString();
    }

    /**
     * Creates a create table statement string for the log table.
     *
     * @param tableName the log table name
     * @param dbOptions the database options
     * @param con the connection object
     * @param options JChem table options
     * @return the create table statement
     * @throws java.sql.SQLException
     */
    private static String createCreateLogTableStatement(String tableName,
            DatabaseOptions dbOptions, Connection con,
            StructureTableOptions options)
            throws SQLException {
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);
        StringBuffer sb = new StringBuffer("CREATE ");
        if (dbmsType == 8) {
            sb.append("CACHED ");
        }
        sb.append("TABLE " + tableName + " (update_id ");
        // Type 4 uses its own counter column type instead of the shared auto-increment definition.
        if (dbmsType == 4) {
            sb.append("counter NOT NULL PRIMARY KEY");
        } else {
            sb.append(getAutoIncrementIntDefinition(dbmsType, dbOptions, tc, tableName));
        }
        sb.append(", update_info ").append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(").append(TableInfo.UPDATE_INFO_LENGTH).append(") NOT NULL,");
        sb.append("cache_id").append(" ").
                append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(").append(32).
                append(") NOT NULL)\n");
        // options may be null here; in that case no ENGINE clause is added.
        if ((dbmsType == 3) && (options != null) && (options.mysqlTableType != 0)) {
            sb.append(" ENGINE=");
            switch (options.mysqlTableType) {
                case 1:
                    sb.append("INNODB;");
                    break;
                case 2:
                    sb.append("MyISAM;");
                    break;
                default:  // should not happen
                    throw new IllegalStateException("MySQL table type " +
                            options.mysqlTableType + " is not supported");
            }
        }
        return sb.toString();
    }

    public static String createCreateIndexOnHashStatement(Connection con, String tableName)
            throws SQLException {
        String indexName = tableName;
        // For type 7 the schema part is dropped from the index name only. For example, "app.mol"
        // gives index "mol_hx" on table "app.mol". Other types keep "app.mol_hx".
        if (DatabaseOptions.getDBMSType(con) == 7) {
            int dotPos = tableName.indexOf('.');
            if (dotPos != (-1)) {
                indexName = tableName.substring(dotPos + 1);
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE INDEX " + indexName + "_hx ON " + tableName + " (" +
                "cd_hash" + ")");
        return sb.toString();
    }

    public static String createCreateIndexOnSortableFormulaStatement(
            Connection con, String tableName) throws SQLException {
        String indexName = tableName;
        if (DatabaseOptions.getDBMSType(con) == 7) {
            int dotPos = tableName.indexOf('.');
            if (dotPos != (-1)) {
                indexName = tableName.substring(dotPos + 1);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("CREATE INDEX " + indexName + "_fx ON " + tableName + " (" +
                "cd_sortable_formula" + ")");
        return sb.toString();
    }

    /**
     *  ex. CREATE INDEX mytable_px ON mytable (cd_pre_calculated)
     */
    public static String createCreateIndexOnPreCalculatedStatement(Connection con, String tableName)
            throws SQLException {
        String indexName = tableName;
        if (DatabaseOptions.getDBMSType(con) == 7) {
            int dotPos = tableName.indexOf('.');
            if (dotPos != (-1)) {
                indexName = tableName.substring(dotPos + 1);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("CREATE INDEX " + indexName + "_px ON " + tableName + " (" +
                "cd_pre_calculated" + ")");
        return sb.toString();
    }

    /**
     * ex. CREATE INDEX mytable_cx ON mytable_UL (cache_id)
     */
    public static String createCreateIndexOnCacheIdStatement(Connection con, String tableName)
            throws SQLException {
        String indexName = tableName;

        if (DatabaseOptions.getDBMSType(con) == 7) {
            int dotPos = tableName.indexOf('.');
            if (dotPos != (-1)) {
                indexName = tableName.substring(dotPos + 1);
            }
        }

        StringBuffer sb = new StringBuffer();
        // The index name is built from the base table name, but the index is created on the log
        // table. For example, "mol" gives "mol_cx ON mol_UL (cache_id)".
        sb.append("CREATE INDEX " + indexName + "_cx ON " +
                getLogTableName(tableName) + " (" +
                "cache_id" + ")");
        return sb.toString();
    }

    /**
     *
     * @param con conection to database
     * @param sql string to be executed
     */
    protected static void executeSql(Connection con, String sql) throws SQLException {
        Statement stmt = con.createStatement();
        try {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Execute SQL command: \n{0}", sql);
                 // for debugging purpose:
                if (logger.isLoggable(Level.FINER)) {
                    // At FINER level this logs the caller's stack through a Throwable that is
                    // created but never thrown.
                    logger.log(Level.FINER, stackTraceToString(
                            new Throwable("This is not an exception.")));
                }
            }
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Utility function for convenient logging. Use it only for debugging
     * purpose.
     *
     * @param aThrowable
     * @return the stack trace as string
     */
    public static String stackTraceToString(Throwable aThrowable) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        printWriter.print("This is not an error just an information where " +
                "the hack we are:\n");
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Replaces the tokens {TABLE}, {START_VALUE} and {COLUMN} in the given
     * SQL and executes the resulting statements on the connection. The string
     * can contain multiple statements separated by two semicolons.
     *
     * @param con connection to database
     * @param sqls the sql string, can contain multiple statements separated by
     * ";;"
     * @param tableName value for {TABLE} token in sqls
     * @param colName value for {COLUMN} token, is used to name the auto
     * incremented column
     */
    public static void decipherAndExecute(Connection con, String sqls,
            String tableName, String colName) throws SQLException {
        decipherAndExecute(con, sqls, tableName, colName, 1);
    }

    /**
     * See simplified function above.
     *
     * @param con connection to database
     * @param sqls the sql string, can contain multiple statements separated by
     * ";;"
     * @param tableName value for {TABLE} token in sqls
     * @param colName value for {COLUMN} token in sqls
     * @param startValue value for {START_VALUE} token in sqls
     */
    public static void decipherAndExecute(Connection con, String sqls,
            String tableName, String colName, int startValue) throws SQLException {
        // A null or blank template means the DBMS needs no statements, so nothing is executed.
        if ((sqls == null) || sqls.trim().equals("")) {
            return;
        }
        // replace tokens in sql
        sqls = StringUtil.replaceString(sqls, "{TABLE}", tableName);
        sqls = StringUtil.replaceString(sqls, "{START_VALUE}", Integer.toString(startValue));
        sqls = StringUtil.replaceString(sqls, "{COLUMN}", colName);
        String query = ";;";
        int beginIndex = 0;
        // The string is split on ";;" after token replacement, and each piece runs as a separate
        // statement. For example, "CREATE SEQUENCE {TABLE}_SQ;;CREATE TRIGGER {TABLE}_TR ..." with
        // table MOL runs two statements. A trailing ";;" adds no empty statement, because the loop
        // stops once beginIndex reaches the end.
        do {
            int endIndex = sqls.indexOf(query, beginIndex);
            if (endIndex == (-1)) {
                endIndex = sqls.length();
            }
            String sql = sqls.substring(beginIndex, endIndex);
            executeSql(con, sql);
            beginIndex = endIndex + query.length();
        } while (beginIndex < sqls.length());
    }

    /**
     * Retrieve table name that is suitable for data manipulation and for
     * metadata retrieval. The user might use a table name that does not have
     * the schema prefix; the prefix is added if the prefixed table exists.
     * Convert table name into uppercase or lowercase if the database stores
     * identifiers that way.
     *
     * @param con connection to database
     * @param tableName table name whose availability is to be checked and
     * retrieved
     *
     * @return actually used table name
     */
    public static String getTableNameWithSchema(Connection con, String tableName)
            throws SQLException {
        String tName = tableName.trim();
        DatabaseMetaData dbmd = con.getMetaData();
        // A schema prefix is tried only for an unqualified name on a database that supports
        // schemas in data manipulation. The prefixed name is used only if that table actually
        // exists; otherwise the bare name is kept. For example, "mol" with schema APP becomes
        // "APP.mol" when that table exists, and then "APP.MOL" on a database that stores
        // upper-case identifiers.
        if (tName.indexOf('.') == -1 && dbmd.supportsSchemasInDataManipulation()) {
            String schemaPrefix = null;
            if (DatabaseOptions.getDBMSType(dbmd) == 7) {
                schemaPrefix = getPgSchemaName(con, tName);
                if (schemaPrefix == null) {
                    throw new SQLException("No schema name found. Please, contact " +
                            "support@vendor.example");
                }
            } else {
                // A failure to read the user name leaves the prefix null, and the bare name is
                // then tested as is.
                try {
                    schemaPrefix = dbmd.getUserName().trim();
                } catch (Exception e) {
                }
            }
            String fullName = tName;
            if (schemaPrefix != null) {
                fullName = schemaPrefix + "." + fullName;
            }
            if (TableNames.isTable(con, fullName)) {
                tName = fullName;
            }
        }

        // Case folding runs after the schema step, so it applies to the prefixed name as well.
        if (dbmd.storesUpperCaseIdentifiers()) {
            tName = tName.toUpperCase();
        } else if (dbmd.storesLowerCaseIdentifiers()) {
            tName = tName.toLowerCase();
        }
        return tName;
    }

    public static String getTableNameWithoutSchema(String tableName) {
        // indexOf returns -1 when there is no dot, so the whole name is returned. For example,
        // "app.mol" gives "mol" and "mol" stays "mol".
        return tableName.substring(tableName.indexOf(".") + 1);
    }

    /**
     * Gets schema name of table in a Postgresql database, from where the
     * connection has access.
     *
     * @param tableName the table name for which schema name has to be found out
     * @return the schema name, null is not found
     * @throws SQLException
     */
    public static String getPgSchemaName(Connection con, String tableName) throws SQLException {
        // The regclass cast resolves the name the way the server would for this connection. More
        // than one row is treated as an error, and no row returns null.
        String sql = "SELECT nspname FROM pg_class c, " +
                "pg_namespace n WHERE relnamespace = n.oid AND " +
                "c.oid = (select ?::regclass::oid)";   //NOI18N
        PreparedStatement stmt = con.prepareStatement(sql);
        try {
            stmt.setString(1, tableName);
            ResultSet rs = stmt.executeQuery();
            try {
                if (!rs.next()) {
                    return null;
                }
                String schemaPrefix = rs.getString(1).trim();  // remove trailing white spaces
                if (rs.next()) {
                    throw new SQLException("Too many schema names returned. Please, contact " +
                            "support@vendor.example");
                }
                return schemaPrefix;
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Save table properties such as: standardizerConfig,
     * absolute/relative stereo, JChem version, table type...
     *
     * @param conh connection handler
     * @param options structure table properties
     * @throws SQLException on database error
     */
    private static void saveCreationProperties(ConnectionHandler conh,
            StructureTableOptions options) throws SQLException {
        Connection con = conh.getConnection();
        // check the case
        String tableName = getTableNameWithSchema(con, options.name);
        // Write properties into the registration table
        boolean indexTable = options.cartridgeIndexTable;
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        // save timestamps
        setTableCreationTimestamp(conh, tableName, indexTable);
        resetTableValidityTimestamp(prop, tableName);
        // save table properties
        prop.setTableProperty(tableName, "JChemVersion", String.valueOf(VersionInfo.JCHEM_VERSION));
        prop.setTableProperty(tableName, "tableType", String.valueOf(options.tableType));
        prop.setTableProperty(tableName, "standardizerConfig", options.standardizerConfig);
        prop.setTableProperty(tableName, "absoluteStereo", String.valueOf(options.absoluteStereo));
        prop.setTableProperty(tableName, "tautomerDuplicateFiltering",
                String.valueOf(options.tautomerDuplicateChecking));
        prop.setTableProperty(tableName, "duplicateFiltering",
                String.valueOf(options.duplicateFiltering));
        prop.setTableProperty(tableName, "switchOffAllProtections",
                String.valueOf(options.tautomerSwitchOffAllProtections));
        // Chemical Terms column names and expressions
        saveChemTermColNamesAndExprs(conh, prop, tableName, options.chemTermColsConfig);
        // set some version numbers
        prop.setTableProperty(tableName, "version", String.valueOf(
                RegenerationChecker.deduceTableVersion(tableName, prop, 2)));
        prop.setTableProperty(tableName, "ctVersion", String.valueOf(
                RegenerationChecker.deduceTableVersion(tableName, prop, 1)));
        prop.setTableProperty(tableName, "mdVersion", String.valueOf(
                RegenerationChecker.deduceTableVersion(tableName, prop, 3)));
        // cleanup possible old property row
        String sql = "DELETE FROM " + conh.getPropertyTable() + " WHERE " +
                "prop_name" + " LIKE 'update." + tableName + ".%'";
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }

        // store fingerprint properties
        int structuralKeyColumnCount = 0;
        String structuralKeyConfig = null;
        if (options.structuralKeyConfig != null) {
            structuralKeyColumnCount = options.structuralKeyConfig.
                    getNumberOfIntegersNeeded();
            structuralKeyConfig = options.structuralKeyConfig.getConfig();
        }
        // The bit length handed over is ints × 32. For example, 16 ints are saved as 512 bits.
        FingerprintHandler.save(conh, tableName, options.fp_numberOfInts * 32,
                options.fp_numberOfOnes, options.fp_numberOfEdges,
                structuralKeyColumnCount, structuralKeyConfig);
    }

    /**
     * Checks the existence of the required general table properties for the
     * given table.
     *
     * @param conh connection handler
     * @param indexTable index table property
     * @param tableName table name
     * @return true in case of all properties are set
     * @throws SQLException
     */
    public static boolean checkRequiredGeneralProperties(ConnectionHandler conh,
            boolean indexTable, String tableName)
            throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        // These five property names and the defaults in ensureRequiredGeneralProperties must stay
        // in step with the keys written in saveCreationProperties.
        if (dbProp.getTableProperty(tableName, "tableType") == null) {
            return false;
        }

        if (dbProp.getTableProperty(tableName, "absoluteStereo") == null) {
            return false;
        }

        if (dbProp.getTableProperty(tableName, "tautomerDuplicateFiltering") == null) {
            return false;
        }

        if (dbProp.getTableProperty(tableName, "duplicateFiltering") == null) {
            return false;
        }

        if (dbProp.getTableProperty(tableName, "switchOffAllProtections") == null) {
            return false;
        }

        return true;
    }

    /**
     * Checks if the required general table properties exist, and if not, sets
     * them to default values.
     *
     * @param conh connection handler
     * @param indexTable index table property
     * @param tableName table name
     * @throws SQLException
     */
    public static void ensureRequiredGeneralProperties(ConnectionHandler conh,
            boolean indexTable, String tableName)
            throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        // The defaults are tableType 2, absolute stereo, and all duplicate and protection flags
        // off. A property is written only when it is missing, so existing values are never
        // overwritten.
        ensureTableProperty(dbProp, tableName, "tableType",
                String.valueOf(2));
        ensureTableProperty(dbProp, tableName, "absoluteStereo",
                String.valueOf(true));
        ensureTableProperty(dbProp, tableName, "tautomerDuplicateFiltering",
                String.valueOf(false));
        ensureTableProperty(dbProp, tableName, "duplicateFiltering",
                String.valueOf(false));
        ensureTableProperty(dbProp, tableName, "switchOffAllProtections",
                String.valueOf(false));
    }

    /**
     * Ensure that a property is set for a table. If it is not set, sets its
     * value to the default one.
     *
     * @param dbProp table properties
     * @param tableName table name
     * @param propName property name
     * @param defaultValue default value of property
     * @throws SQLException
     */
    private static void ensureTableProperty(DatabaseProperties dbProp,
            String tableName, String propName, String defaultValue) throws
            SQLException {
        if (dbProp.getTableProperty(tableName, propName) == null) {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, propName + " property is missing for table " +
                        tableName + ". " + "It is set to default value: " +
                        defaultValue);
            }
            dbProp.setTableProperty(tableName, propName, defaultValue);
        }
    }

    /**
     * Checks the user defined Chemical Terms column(s) and expression(s) and
     * saves each column name with its associated Chemical Terms expression in
     * the database properties table.
     *
     * @param conh the connection handler
     * @param prop the properties object
     * @param tableName the table name
     * @param chemTermColsCfg the Chemical Terms columns with Chemical Terms
     * expression configuration passed by user
     * @throws java.sql.SQLException
     */
    public static void saveChemTermColNamesAndExprs(ConnectionHandler conh,
            DatabaseProperties prop, String tableName, Map chemTermColsCfg)
            throws SQLException {
        String colName = null;
        String expression = null;
        // A null or empty map stores nothing. Columns are validated and stored one at a time, so
        // an error on a later column leaves earlier columns already stored.
        if (chemTermColsCfg != null && !chemTermColsCfg.isEmpty()) {
            Iterator iter = chemTermColsCfg.keySet().iterator();
            String sql = null;
            try {
                Evaluator evaluator = new Evaluator();
                MolContext context = new MolContext();
                // Each expression is compiled and evaluated once on this test molecule, so a
                // syntax error or an unusable result value fails here rather than during later
                // imports.
                context.setMolecule(new MolHandler("C").getMolecule());
                while (iter.hasNext()) {
                    colName = (String) iter.next();
                    expression = (String) chemTermColsCfg.get(colName);
                    //if an exception occurs the column is not recognized
                    sql = "SELECT " + colName + " FROM " + tableName;
                    Statement stmt = conh.getConnection().createStatement();
                    try {
                        ResultSet rs = stmt.executeQuery(sql);
                        rs.close();
                    } catch (SQLException sqlE) {
                        throw new IllegalArgumentException("Column '" + colName +
                                "' (to hold values for the Chemical Terms expression " +
                                expression + ") does not seem to exist.");
                    } finally {
                        stmt.close();
                    }
                    if (FieldInfo.isReservedColumnName(colName)) {
                        throw new IllegalArgumentException(colName + " is name of " +
                                "a JChem table column reserved for internal use by JChem");
                    }
                    //If an exception does not occur mark the column in the
                    //property table as a chemical terms based column
                    //(dummy evaluation to check the correctness of the Chemical Terms expression)
                    ChemJEP jep = evaluator.compile(expression, MolContext.class);
                    //Check the evaluated value
                    UpdateHandler.checkChemTermColValue(jep.evaluate(context));

                    // The column name is stored upper-cased to match the upper-cased names read
                    // back in the constructor.
                    prop.setChemTermForColumn(tableName, colName.toUpperCase(), expression);
                }
            } catch (ParseException pe) {
                // A null colName means the failure came before the first column was read, that is,
                // while setting up the evaluator.
                if (colName == null) {
                    throw new RuntimeException("Error creating Evaluator instance: "
                            + pe.getMessage(), pe);
                }
                throw new IllegalArgumentException("Error while testing " +
                        "Chemical Terms '" + expression +
                        "' for column '" + colName + "': " + pe.getMessage(), pe);
            } catch (MolFormatException mfe) {
                throw new RuntimeException(mfe.getMessage());
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException(
                        "Error with Chemical Terms evaluation for column " + colName +
                                ": " + iae.getMessage(), iae);
            }
        }

    }

    /**
     * Creates log table for database operation logging.
     *
     * @param dbOptions database options
     * @param tableName table name
     * @param options chemistry table configuration
     */
    public static void createLogTable(Connection con, DatabaseOptions dbOptions,
            String tableName, StructureTableOptions options) throws SQLException {
        String tName = tableName.trim();
        String logTableName = getLogTableName(tName);
        String sqlCreateLogTable = createCreateLogTableStatement(logTableName,
                dbOptions, con, options);

        executeSql(con, sqlCreateLogTable);
        // Type 5 needs a separate generator for the log table's update_id. deleteTable removes it
        // through cleanupTrigger with the same column name.
        if (DatabaseOptions.getDBMSType(con) == 5) {
            createTriggerIfNeeded(con, dbOptions, logTableName, "update_id");
        }
        executeSql(con, createCreateIndexOnCacheIdStatement(con, tName));
    }

    public static void createTable(ConnectionHandler conh, StructureTableOptions options)
            throws SQLException {
        createTable(conh, options, null);
    }

    /**
     * Creates a structure table. If createTableSQL is null, the create table
     * statement is generated from the options.
     */
    public static void createTable(ConnectionHandler conh, StructureTableOptions options,
            String createTableSQL) throws SQLException, LicenseException {
        // Only Markush tables (type 3) require the license. licenseEnvironment is static, so
        // setLicenseEnvironment on any instance affects this check for all callers.
        if (options.tableType == 3) {
            checkLicense();
        }
        // check input values
        if ((options.tableType == 1) &&
                ((options.fp_numberOfInts <= 0) || (options.fp_numberOfInts % 16 != 0))) {
            throw new IllegalArgumentException("Fingerprint length must be " +
                    "multiple of 16 integers (512 bits).");
        }

        DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
        Connection con = conh.getConnection();

        boolean isAutoCommit = con.getAutoCommit();
        int dbmsType = DatabaseOptions.getDBMSType(conh);

        options.name = options.name.trim();
        String tableName = options.name;

        // leaves room for the "_UL" suffix of the log table name
        int maxOracleTableNameLength = 25;
        // The limit is checked on the name without schema. A 25-character name gives a
        // 28-character log table (_UL), 28-character index names (_hx, _fx, _px, _cx),
        // 28-character trigger objects (_SQ, _TR) and a 29-character _USQ sequence, all within
        // MAX_ORACLE_NAME_LENGTH (30).
        if ((dbmsType == 1) || (dbmsType == 10)) {
            if (getTableNameWithoutSchema(tableName).length() > maxOracleTableNameLength) {
                throw new IllegalArgumentException("Table name '" + tableName +
                        "' is too long. The maximum allowed length is " + maxOracleTableNameLength + ".");
            }
        }

        if (dbmsType == 4) {
            if (options.tableType == 3) {
                throw new IllegalArgumentException("Markush table type is not " +
                        "allowed for Access dbms system");
            }
        }

        // This rejection comes after the name-length check, so a too-long name on type 10 reports
        // the length error first.
        if (dbmsType == 10) {
            throw new IllegalArgumentException("JChem does not support table " +
                    "creation for Composite Databases.");
        }

        if (createTableSQL == null) {
            createTableSQL =
                    createCreateTableStatement(conh, options, dbOptions);
        }
        // Only the main table and its log table are created inside this try. On failure, a
        // rollback is attempted only for DBMS type 7 with auto-commit off; every other case simply
        // rethrows.
        try {
            executeSql(con, createTableSQL);
            createLogTable(con, dbOptions, options.name, options);
        } catch (SQLException e) {
            if ((dbmsType == 7) && (!isAutoCommit)) {
                con.rollback();
            }
            throw e;
        }
        // The cache registration table is shared and is created only if missing. A failure here
        // propagates without dropping the new table.
        createCacheRegistrationTableWithProperty(conh);

        // From here on auto-commit is forced on, so each index, trigger, sequence and property
        // write commits on its own. Any Throwable in this block drops the whole table through
        // deleteTable, ignoring cleanup errors, and is rethrown wrapped in a RuntimeException.
        try {
            con.setAutoCommit(true);

            String sqlCreateIndexOnHash = createCreateIndexOnHashStatement(conh.getConnection(), tableName);
            executeSql(con, sqlCreateIndexOnHash);

            String sqlCreateIndexOnSortableFormula =
                    createCreateIndexOnSortableFormulaStatement(conh.getConnection(), tableName);
            executeSql(con, sqlCreateIndexOnSortableFormula);

            String sqlCreateIndexOnPreCalculated =
                    createCreateIndexOnPreCalculatedStatement(conh.getConnection(), tableName);
            executeSql(con, sqlCreateIndexOnPreCalculated);

            // This trigger runs after the index statements and before the type 1 _USQ sequence.
            // Its objects use the {TABLE}_SQ/_TR names, which differ from _USQ.
            createTriggerIfNeeded(con, dbOptions, tableName, "cd_id");

            if (dbmsType == 1) {
                String sql = "CREATE SEQUENCE " + tableName + "_USQ " +
                        "INCREMENT BY 1 START WITH 2";
                Statement stmt = con.createStatement();
                try {
                    stmt.execute(sql);
                } finally {
                    stmt.close();
                }
            }
            saveCreationProperties(conh, options);
            // get additional descriptor tables for Markush search
            if (options.tableType == 3) {
                MarkushTableInfo.upgradeMarkushDescriptorTables(conh, tableName);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            try {
                deleteTable(conh, tableName);
            } catch (Exception e) {
                // ignore
            }
            throw new RuntimeException(ex);
        } finally {
            // Auto-commit is switched back off only when it was off on entry. A caller that
            // started with auto-commit on keeps it on.
            if (!isAutoCommit) {
                con.setAutoCommit(false);
            }
        }
    }

    /**
     * @param con connection to database
     * @param dbOptions database options
     * @param tableName table name
     * @param column column name
     */
    public static void createTriggerIfNeeded(Connection con,
            DatabaseOptions dbOptions, String tableName,
            String column) throws SQLException {
        // Nothing is created unless the database options say auto-increment is implemented by a
        // trigger.
        if (dbOptions.isAutoIncrementProperty &&
                dbOptions.isAutoIncrementByTrigger) {

            try {
                int dbmsType = DatabaseOptions.getDBMSType(con);
                String sql;
                if (dbmsType == 1) {
                    // This template creates a sequence and a trigger for the key column. An insert
                    // with a null key takes the next sequence value. An insert with an explicit
                    // key larger than the current sequence value advances the sequence until it
                    // reaches that key, so later generated keys do not collide with it. An update
                    // that changes the key raises application error -20000. The object names
                    // {TABLE}_SQ and {TABLE}_TR must match the names dropped in cleanupTrigger.
                    sql =
                            "CREATE SEQUENCE {TABLE}_SQ\n" +
                            "INCREMENT BY 1 START WITH {START_VALUE};;\n\n" +
                            "CREATE TRIGGER {TABLE}_TR\n" +
                            "   BEFORE INSERT OR UPDATE ON {TABLE}\n" +
                            "   FOR EACH ROW\n" +
                            "   DECLARE\n" +
                            "       ICOUNTER {TABLE}.{COLUMN}%TYPE;\n" +
                            "       ICURRENT {TABLE}.{COLUMN}%TYPE;\n" +
                            "       CANNOT_CHANGE_VALUE EXCEPTION;\n" +
                            "   BEGIN\n" +
                            "       IF INSERTING THEN\n" +
                            "           IF :NEW.{COLUMN} IS NULL THEN\n" +
                            "               SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
                            "               :NEW.{COLUMN} := ICOUNTER;\n" +
                            "           ELSE\n" +
                            "               BEGIN\n" +
                            "                   SELECT {TABLE}_SQ.CURRVAL INTO ICURRENT FROM DUAL;\n" +
                            "               EXCEPTION\n" +
                            "                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n" +
                            "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICURRENT FROM DUAL;\n" +
                            "               END;\n" +
                            "               IF :NEW.{COLUMN} > ICURRENT THEN\n" +
                            "                   LOOP\n" +
                            "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
                            "                       EXIT WHEN :NEW.{COLUMN} <= ICOUNTER;\n" +
                            "                   END LOOP;\n" +
                            "               END IF;\n" +
                            "           END IF;\n" +
                            "       END IF;\n" +
                            "       IF UPDATING THEN\n" +
                            "           IF NOT (:NEW.{COLUMN} = :OLD.{COLUMN}) THEN\n" +
                            "               RAISE CANNOT_CHANGE_VALUE;\n" +
                            "           END IF;\n" +
                            "       END IF;\n" +
                            "   EXCEPTION\n" +
                            "       WHEN CANNOT_CHANGE_VALUE THEN\n" +
                            "           RAISE_APPLICATION_ERROR(-20000, 'CANNOT CHANGE {TABLE}.{COLUMN} VALUE');\n" +
                            "   END;\n";
                } else if (dbmsType == 5) {
                    sql =
                            "CREATE GENERATOR GEN_{TABLE}_{COLUMN}";
                } else {
                    // Other DBMS types use the template from the database options, with the same
                    // {TABLE}/{COLUMN}/{START_VALUE} tokens.
                    sql = dbOptions.autoIncrementTriggerCreation;
                }

                TableInfo.decipherAndExecute(con, sql, tableName, column);
            } catch (SQLException e) {
                // The message is printed and the original exception is rethrown unchanged.
                System.err.println("Auto-increment trigger creation failed");
                throw e;

            }
        }
    }

    /**
     * Delete table and its helping tables.
     *
     * @param conh connection handler to database
     * @param tableName name of table
     * @throws java.sql.SQLException
     */
    public static void deleteTable(ConnectionHandler conh, String tableName)
            throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(conh);

        if (dbmsType == 10) {
            throw new IllegalArgumentException("JChem does not support drop " +
                    "table for Composite Databases.");
        }

        boolean isAutoCommit = con.getAutoCommit();
        String errorText = "";
        // Auto-commit is forced on for the drops and restored in finally only if it was off on
        // entry.
        try {
            con.setAutoCommit(true);

            // remove MD tables
            try {
                MDTableHandler mdth = new MDTableHandler(conh, tableName);
                String[] mdTables = mdth.getMDTables();
                for (int x = 0; x < mdTables.length; x++) {
                    DBUtil.dropTable(con, mdTables[x]);
                }
            } catch (SQLException e) {
                // lets try to delete the other parts of the table
                errorText += "Descriptor table cleanup failed for table " +
                        tableName + " .\n";
            }

            // remove trigger
            try {
                TableInfo.cleanupTrigger(conh, tableName, "cd_id");
            } catch (Exception e) {
                errorText += "Trigger cleanup failed for table " + tableName +
                        " .\n";
            }

            try {
                if (dbmsType == 1) {
                    String sql = "DROP SEQUENCE " + tableName + "_USQ";
                    Statement stmt = con.createStatement();
                    try {
                        stmt.execute(sql);
                    } finally {
                        stmt.close();
                    }
                }
            } catch (Exception e) {
                errorText += "Sequence cleanup failed for table " + tableName +
                        " .\n";
            }

            try {
                // remove log table
                String logTableName = getLogTableName(tableName);
                DBUtil.dropTable(con, logTableName);
                if (dbmsType == 5) {
                    cleanupTrigger(conh, logTableName, "update_id");
                }
            } catch (Exception e) {
                errorText += "Log table cleanup failed for table " + tableName +
                        " .\n";
            }

            // The drop of the main table is not guarded. If it fails, the exception propagates and
            // the table properties are left in place.
            DBUtil.dropTable(con, tableName);

            if (errorText != null && errorText.length() > 0) {
                System.err.println(errorText);
            }

            // delete property
            DatabaseProperties dbProps = new DatabaseProperties(conh, false);
            dbProps.deleteTableProperties(tableName);

            // Errors dropping this sequence are ignored.
            if (dbmsType == 7) {
                try {
                    Statement s = con.createStatement();
                    try {
                        s.executeUpdate("drop sequence " + tableName + "_cd_id_seq");
                    } finally {
                        s.close();
                    }
                } catch (SQLException e) {
                }
            }
        } finally {
            if (!isAutoCommit) {
                con.setAutoCommit(false);
            }
        }
    }

    /**
     * Gets JChem version of table. If not exists retuns empty string.
     *
     * @param ch Connection handler to table
     * @param tableName Name of table whose version string is to be retrieved
     * @return Table version string
     * @throws SQLException On database error
     */
    public static String getJChemVersion(ConnectionHandler ch, String tableName)
            throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch);
        String version = dp.getTableProperty(tableName, "JChemVersion");
        // A missing version is reported as an empty string, not null.
        if (version == null) {
            version = "";
        }

        return version;
    }

    /**
     * Gets internal table version.
     *
     * @param ch Connection handler to table
     * @param tableName Name of table
     * @return Version number or -1 if not versioned yet
     * @throws SQLException On database error
     */
    public static int getTableVersion(ConnectionHandler ch,
            String tableName) throws SQLException {
        return getTableVersion(ch, tableName, false);
    }

    public static int getTableVersion(ConnectionHandler ch,
            String tableName,
            boolean indexTable) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch, indexTable);
        String versionString = dp.getTableProperty(tableName, "version");
        int version = 0;
        // A missing version returns -1. A stored non-numeric value throws NumberFormatException.
        if (versionString == null) {
            version = -1;
        } else {
            version = Integer.parseInt(versionString);
        }

        return version;
    }

    /**
     * Gets the validity timestamp of this table.
     *
     * @param dbProp Database proerties of the connection pool
     * @param tableName Name of table whose validity timestamp is to be
     * retrieved
     * @return Timestamp string or null if not validated yet
     * @throws SQLException On database error or invalid table parameter
     */
    public static String getTableValidityTimestamp(DatabaseProperties dbProp,
            String tableName) throws SQLException {
        return dbProp.getTableProperty(tableName, "validityTimestamp");
    }

    /**
     * Resets the validity timestamp of the table to the current time.
     *
     * @param dbProp Database proerties of the connection pool
     * @param tableName Name of table whose validity timestamp is to be
     * reset
     * @throws SQLException On database error or invalid table parameter
     */
    public static void resetTableValidityTimestamp(DatabaseProperties dbProp,
            String tableName) throws SQLException {
        String timeString = (new Timestamp(System.currentTimeMillis())).toString();
        dbProp.setTableProperty(tableName, "validityTimestamp", timeString);
    }

    /**
     * Records table creation time.
     *
     * @param ch Connection handler to table
     * @param tableName Name of table whose creation time info is to be set
     * @throws SQLException On database error
     */
    public static void setTableCreationTimestamp(ConnectionHandler ch,
            String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch, indexTable);
        String timeString = (new Timestamp(System.currentTimeMillis())).toString();
        dp.setTableProperty(tableName, "creationTime", timeString);
    }

    /**
     * Parameters must be in normal form (meaning upper/lowercase insensitive
     * and no space arround it).
     *
     * @param s1 In normal form
     * @param s2 In normal form
     * @return True if two timestamps equal or both are null.
     */
    public static boolean checkTimeStamp(String s1, String s2) {
        // The comparison is case-sensitive. Callers must pass strings already in normal form.
        return (s1 == null && s2 == null) || (s1 != null && s1.equals(s2));
    }

    /**
     * Retrieves the standardizer settings specific to the given table.
     *
     * @param ch database connection handler
     * @param tableName name of table the settings of which should be retrieved
     *
     * @return Standardizer configuration string
     *
     * @throws SQLException if there is a problem accessing the table
     *
     */
    public static String getStandardizerConfig(ConnectionHandler ch,
            String tableName) throws SQLException {
        return getStandardizerConfig(ch, tableName, false);
    }

    public static String getStandardizerConfig(ConnectionHandler ch,
            String tableName,
            boolean indexTable) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch, indexTable);

        return dp.getTableProperty(tableName, "standardizerConfig");
    }

    /**
     * Returns the standardizer
     *
     * @param ch database connection handler
     * @param tableName name of the table the settings of which should retrieved
     *
     * @return the relevant standardizer
     *
     * @throws SQLException if there is a problem accessing the table
     * @throws StandardizerException if there is a problem setting up the
     * standardizer
     */
    public static Standardizer getStandardizer(ConnectionHandler ch,
            String tableName) throws SQLException, StandardizerException {
        return getStandardizer(ch, tableName, false);
    }

    public static Standardizer getStandardizer(ConnectionHandler ch,
            String tableName, boolean indexTable) throws SQLException, StandardizerException {
        // A count of 1 guarantees that index 0 exists.
        return getStandardizers(ch, tableName, indexTable, 1)[0];
    }

    public static Standardizer[] getStandardizers(ConnectionHandler ch,
            String tableName, boolean indexTable, int count) throws SQLException, StandardizerException {
        Standardizer[] standardizers = new Standardizer[count];

        String standardizerConfig = getStandardizerConfig(ch, tableName, indexTable);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("standardizerConfig=" + standardizerConfig);
        }

        // Each slot gets its own Standardizer built from the same configuration. A table without a
        // stored configuration gets DEFAULT_STANDARDIZER_CONFIG. A count of 0 returns an empty
        // array.
        for (int x = 0; x < count; x++) {
            if (standardizerConfig != null) {
                standardizers[x] = new Standardizer(standardizerConfig);
            } else {
                standardizers[x] = new Standardizer(DEFAULT_STANDARDIZER_CONFIG);
            }
        }

        return standardizers;
    }

    /**
     * Standardizes structure using default standardizer when passed
     * Standardizer is null. Can be used with -or without- optionals.
     *
     * @param mol
     * @param standardizer
     * @param optionals
     */
    public static void standardize(Molecule mol, Standardizer standardizer,
            boolean optionals) {
        // The group and inactive tasks are set on the passed standardizer itself, so the change
        // stays in effect after the call. A SearchException is only printed, and the molecule is
        // left as far as standardization got.
        if (standardizer != null) {
            try {
                if (optionals) {
                    standardizer.setActiveGroup("target");
                    standardizer.removeInactiveTasks("removeexplicith");
                } else {
                    standardizer.setActiveGroup("query");
                    standardizer.addInactiveTasks("removeexplicith");
                }
                standardizer.standardize(mol);
            } catch (SearchException e) {
                e.printStackTrace();
            }
        } else {
            // Without a standardizer, this mirrors the two actions of DEFAULT_STANDARDIZER_CONFIG.
            // Explicit hydrogens are removed only with optionals, and aromatization is always
            // applied.
            if (optionals) {
                mol.implicitizeHydrogens(0);
            }
            mol.aromatize();
        }
    }

    /**
     * Standardizes structure using default standardizer when passed
     * Standardizer is null. Can be used with -or without- optionals.
     *
     * @param mh
     * @param standardizer
     * @param optionals
     */
    public static void standardize(MolHandler mh, Standardizer standardizer,
            boolean optionals) {

        Molecule mol = mh.getMolecule();
        standardize(mol, standardizer, optionals);
    }

    /**
     * Cleans up trigger code based on columnName and chembase tablename. Does
     * drop trigger and drop sequence for auto incrementing primary key column.
     *
     * @param conh connection handler to database
     * @param tableName name of table
     * @param columnName name of column whose auto incrementing properties are
     * set by trigger code
     * @throws java.sql.SQLException
     */
    private static void cleanupTrigger(ConnectionHandler conh, String tableName,
            String columnName) throws SQLException {
        Connection con = conh.getConnection();
        DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
        if (dbOptions.isAutoIncrementProperty &&
                dbOptions.isAutoIncrementByTrigger) {
            int dbmsType = DatabaseOptions.getDBMSType(con);
            String sql;
            // These statements drop exactly the objects named in createTriggerIfNeeded
            // ({TABLE}_TR, {TABLE}_SQ and GEN_{TABLE}_{COLUMN}). Renaming an object in one method
            // requires the same change in the other, or deleteTable leaves it behind.
            if (dbmsType == 1) {
                sql =
                        "DROP TRIGGER {TABLE}_TR;;\n" +
                        "DROP SEQUENCE {TABLE}_SQ\n";
            } else if (dbmsType == 5) {
                sql =
                        "DELETE FROM RDB$GENERATORS\n" +
                        " WHERE RDB$GENERATOR_NAME = 'GEN_{TABLE}_{COLUMN}'";
            } else {
                sql = dbOptions.autoIncrementTriggerCleanup;
            }

            decipherAndExecute(con, sql, tableName, columnName);
        }
    }

    /**
     * Checks if the table has a column with the given name.
     *
     * @param conh Connection handler to database
     * @param tName Table name
     * @param colName Column name to be tested if exists in the table
     * @return True if table has a column with the given name.
     */
    public static boolean containsColumn(ConnectionHandler conh,
            String tName,
            String colName) throws SQLException {
        Connection con = conh.getConnection();
        String sql = "SELECT * from " + tName + " where 1=2";
        boolean found = false;
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                int count = rsmd.getColumnCount();
                for (int x = 0; x < count; x++) {
                    String name = rsmd.getColumnName(x + 1);
                    // Column names are compared ignoring case.
                    if (name.equalsIgnoreCase(colName)) {
                        found = true;
                        break;
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return found;
    }

    /**
     * Tests if internal log table exists.
     *
     * @param conh Handler of connection to database
     * @param tName Name of table to be checked
     * @return True if a log table exists for the chembase table
     * @throws SQLException On database error
     */
    public static boolean hasLogTable(ConnectionHandler conh, String tName)
            throws SQLException {
        Connection con = conh.getConnection();
        String sql = "SELECT * from " +
                getLogTableName(tName) +
                " where 1=2";
        Statement stmt = con.createStatement();
        boolean success = true;
        try {
            // Any SQLException, not just a missing table, is read as "no log table".
            stmt.executeQuery(sql);
        } catch (SQLException e) {
            success = false;
        }
        stmt.close();
        return success;
    }

    public static List<String> getLogTableColumns(ConnectionHandler conh,
            String tableName) throws SQLException {
        List<String> columns = new ArrayList<String>();
        String sql = "SELECT * from " + getLogTableName(tableName) + " where 1=2";
        try {
            Statement stmt = conh.getConnection().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);
                try {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    for (int i = 1; i < rsmd.getColumnCount() + 1; i++) {
                        columns.add(rsmd.getColumnName(i).toLowerCase());
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            // On any database error this returns null, not an empty list. Column names are
            // lower-cased.
            return null;
        }

        return columns;
    }

    /**
     * This routine is intended to check only the existence of a table.
     *
     * @param conh
     * @param tableName Name of table to be tested
     * @return True if table exists.
     * @throws SQLException
     */
    public static boolean isTableExists(ConnectionHandler conh, String tableName)
            throws SQLException {
        String sql = "SELECT * FROM " + tableName + " WHERE 1 = 2";
        Statement stmt = conh.getConnection().createStatement();
        try {
            // Any SQLException is read as "table does not exist".
            stmt.executeQuery(sql);
        } catch (SQLException e) {
            return false;
        } finally {
            stmt.close();
        }
        return true;
    }

    public static String getLogTableName(String jchemTableName) {
        // For example, "mol" gives "mol_UL". The same suffix is assumed by deleteTable,
        // hasLogTable and the _cx index.
        return jchemTableName + "_UL";
    }

    // These table types have only must fragment for screen, and their
    // filtering cannot use screen fragments, only other methods.
    static boolean hasOnlyMustFragmentForScreen(int tableType) {
        return tableType == 4
                || tableType == 2;
    }

    // Fp data are not used in the hash code for some table types
    static boolean isFPusedinHashCode(int tableType) {
        // This returns false only for table types 3 and 1.
        boolean notUsed = (tableType == 3)
                || (tableType == 1);
        return !notUsed;
    }


}
