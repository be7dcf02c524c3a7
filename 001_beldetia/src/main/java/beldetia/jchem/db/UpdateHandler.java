package beldetia.jchem.db;

import beldetia.calculations.ElementalAnalyser;
import beldetia.common.util.ArrayTools;
import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDWriterException;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MdlCompressor;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.cdmarkush.CDMarkushHandler;
import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.marvin.io.formats.smiles.CxsmilesExport;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.TautomerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.util.ConnectionHandler;
import beldetia.util.ErrorHandler;
import beldetia.util.MolHandler;
import beldetia.util.cache.ChemJepCacheMolContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A handler class used to add new entries to, delete or update existing
 * entries in a structure table.
 */
public class UpdateHandler extends ErrorHandler implements TableTypeConstants{

    private static final Logger logger = Logger.getLogger(
                                               UpdateHandler.class.getName());

    /**
     * Instantiates an UpdateHandler to get write access to a structure table.
     * <p> The connection is not closed by the object which owns it, even when
     * closing the object.
     *
     * Use the execute() method to run updates, use the close method to close
     * the UpdateHandler.
     *
     * @param conh a valid connection to the appropriate database.
     * @param status the mode of the handler:
     * UpdateHandler.UPDATE - to update a record
     * UpdateHandler.INSERT - to insert a record with automatic id generation
     * UpdateHandler.INSERT_WITH_ID - to insert a record with id choosen by you.
     * See the setID method too.
     * @param tableName a String, the name of the target database table.
     * @param additionalColumnsString comma separated String of additional
     *            column names or null if no additional columns are needed
     *
     * @throws SQLException if database access fails or parameters are not valid
     *
     * @throws PropertyNotSetException if the required properties are not set
     * in the database
     *
     */
    public UpdateHandler(ConnectionHandler conh, int status, String tableName,
                          String additionalColumnsString) throws
                 SQLException, PropertyNotSetException {
        // This constructor does not call checkCartridgeMode, so it runs with cartridgeMode false
        // and no indexed table.
        mode = status;
        this.conh = conh;
        con = conh.getConnection();
        this.tableName = tableName;
        this.additionalColumnsString = additionalColumnsString;

        initFields();
    }

    public UpdateHandler(ConnectionHandler conh, int status, String tableName,
                          String additionalColumnsString,
                          String indexedTable, String indexedColumn) throws
                  SQLException, PropertyNotSetException {
        this(conh, status, tableName, additionalColumnsString, false,
             indexedTable, indexedColumn);
    }

    UpdateHandler(ConnectionHandler conh, int status, String tableName,
                          String additionalColumnsString, 
                          boolean regenerateMode, String indexedTable, 
                          String indexedColumn) throws 
                  SQLException, PropertyNotSetException {

        this.mode = status;
        this.conh = conh;
        this.con = conh.getConnection();
        this.tableName = tableName;
        this.additionalColumnsString = additionalColumnsString;
        this.regenerateMode = regenerateMode;
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
        checkCartridgeMode(indexedTable, indexedColumn);

        initFields();
    }
    
    
    /**
     * Both names null means plain mode, and both given means cartridge mode. Exactly one being set
     * is rejected.
     */
    private void checkCartridgeMode(String indexedTable0, 
                                    String indexedColumn0) {
        
        //check if exactly one of the parameters is null while the
        //other is not null.
        if((indexedTable0 != null && indexedColumn0 == null) 
           || (indexedTable0 == null && indexedColumn0 != null)) {
            throw new IllegalArgumentException("indexedTable=" + indexedTable0
                    + ", indexedColumn=" + indexedColumn0 + ". Both indexedTable"
                    + " and indexedColumn must either be null or not null.");
        }

        cartridgeMode = indexedTable0 != null;   
    }

    /**
     * Points the handler at another connection or table and re-runs initFields. Cartridge settings
     * from the constructor are kept.
     */
    public void init(ConnectionHandler conh, int status, String tableName,
                          String additionalColumnsString) throws SQLException, 
                                                 PropertyNotSetException {

        this.mode = status;
        this.conh = conh;
        this.con = conh.getConnection();
        this.tableName = tableName;
        this.additionalColumnsString = additionalColumnsString;

        initFields();
    }

    /**
     * Reactions map to 1, or to 2 when they are queries or Markush. A Markush structure that can
     * form a supergraph maps to 3. Other queries map to 4, and everything else to 0. A Markush
     * that cannot form a supergraph falls through to the query or plain branch.
     */
    public static int getPreferredTableType(Molecule m) {
    	boolean isReaction = m.isReaction();
    	boolean isMarkush = Supergraph.isMarkushMolecule(m);
    	boolean canBeSupergraph = Supergraph.canSupergraphCreated(m);
    	boolean isQuery = m.isQuery();
    	
    	int type;
    	if (isReaction) {
    		if (isQuery || isMarkush) 
    			type = 2;
    		else
    			type = 1;
    	} else if (isMarkush && canBeSupergraph) {
    		type = 3;
    	} else if (isQuery) {
    		type = 4;
    	} else {
    		type = 0;
    	}
    	return type;
    }
    
    /**
     * Check if a molecule can be inserted to a structure table of a given type.
     * @param m Molecule to be inserted.
     * @param tableType The type of the structure table.
     * @return true if the molecule can be inserted, false if not.
     */
    public static boolean isInsertable(Molecule m, int tableType, boolean isEmptyStructuresAllowed) {
    	// No table name is passed, because only whether an error exists matters here.
    	String error = testIfInsertable(m, tableType, null, isEmptyStructuresAllowed );
    	return (error == null);
    }
    
    public static final int UPDATE = 0;
    public static final int INSERT = 1;
    public static final int INSERT_WITH_ID = 2;

    /** Maximal number of enumerated structures of a query table entry. */
    public static final int QUERY_TABLE_ENUMERATION_LIMIT = 500;

    private int numberOfFPCols;
    int mode; // =UPDATE or INSERT or INSERT_WITH_ID
    String tableName;
    String additionalColumnsString = null;
    CombinedFingerprint cfp = null;
    DatabaseOptions dbOptions;
    ConnectionHandler conh;
    Connection con;

    Molecule mol = null;
    byte[] structure;
    String smiles;
    String formula;
    String sortableFormula;
    Double molWeight;
    int[] fingerprint;
    int hash;
    String flags;
    String molName = "";
    Molecule genericTautomer;
    boolean isMarkush = false;
    boolean noRingInfoInFP = false;
    boolean reactionMappingIncomplete = false;
    byte[] markushData = null;
    Supergraph superGraph = null;
    HashCode hc = new HashCode();

    public static final int DUPLICATE_FILTERING_ON = 1;
    
    public static final int DUPLICATE_FILTERING_OFF = 2;
    
    /*
     * Default duplicate filtering setting which depends on the settings
     * of the structure table.
     */
    public static final int DUPLICATE_FILTERING_TABLE_OPTION = 0;
    
    /**
     * value, forcedType and bigLOB are reset for every record. A forcedType of 0 means the
     * column's own type is used.
     */
    class Field {

        String name;
        int type;
        Object value;
        boolean bigLOB;
        public int forcedType;
    };

    class ActiveFieldList extends ArrayList {

        /**
         * Each column may appear only once, because its position decides its placeholder. A second
         * add throws IllegalArgumentException naming the field.
         */
        public boolean add(Object o) {

            if (!contains(o)) {
                return super.add(o);
            } else {
                throw new IllegalArgumentException(
                        "Error: attempted to add a field twice to active field list: " +
                        ((Field)o).name);
            }
        }
    }

    class AdditionalColumn {

        String name;
        int forcedType = 0;
        Object value = null;
    };
    ArrayList additionalColumns = new ArrayList();
    Field[] fields = null;
    int dbms = 0;
    /* See setEmptyStructuresAllowed for details. */
    boolean emptyStructuresAllowed = false;
    String[] descriptorNames = null;
    PreparedStatement pstmt = null;
    int cd_id = 0;
    String rowID = null;

    // maximal length of the stored SMILES, read from the table
    int smilesLength = 254;
    Standardizer standardizer = null;
    private PreparedStatement lastIdPrepStmt = null;
    private PreparedStatement storeUpdateLogPrepStmt = null;
    
    /** Molecule search for duplicate filtering */
    private JChemSearch jcsearch = null;
    
    /*
     * Turns duplicate filtering option on or off.
     */
    private boolean duplicateFiltering = false;
    private boolean isDuplicateFilteringTO = true;
    private boolean setChiralFlag = false;
    private boolean doNotImport = false;
    private boolean standardize = true;
    private boolean ignoreCTErrors = false;
    private boolean loggingEnabled = true;

    private Molecule inputMol = null;

    private Map<String, String> chemTermColCfg;
    private Map<String, Object> chemTermColValues;

    private final MolContext molContext = new MolContext();

    private boolean chemTermCalcNeeded = true;

    private String molNameField = "";
    
    /** 
     * Indicates whether a log string containing only one id should be 
     * saved. 
     */
    private boolean singleInsertLog = false; 

    private DatabaseProperties storedUpdateLogDbProp = null;

    private ArrayList registeredCaches = new ArrayList();
    private String cacheTimestamp = null;

    private final UpdateLogCache updateLogCache = new UpdateLogCache();

    private StringBuffer bufferedLogString = new StringBuffer("");
    private int bufferedIdsNo = 0;
    /**
     * Number of insert ids collected into one log entry.
     */
    static final int IDS_NO_TO_BUFFER = 10;
    static final String ID_SEPARATOR = ";";

    /**
     * Snapshot of one record's computed values. markushData can only be set by UpdateHandler
     * itself.
     */
    public static class RowData {
        public byte[] molString = null;
        public int[] fingerprint = null;
        public int hashCode = 0;
        public Double molWeight = null;
        public String formula = null;
        public String sortableFormula = null;
        public String smiles = null;
        public MolRecord molRecord = null;
        public boolean isMarkush = false;
        public boolean noRingInfoInFP = false;
        public boolean reactionMappingIncomplete = false;
        //cd_markush field
        private byte[] markushData = null;

        public byte[] getMarkushData() {
            return markushData;
        }

        public Molecule molecule = null;
        public Map<String, Object> chemTermColValues = null;
        public Molecule genericTautomer = null;
        public String flags = "";
        public String molName = "";
    }

    /**
     * Creates UpdateHandler with default settings.
     *
     */
    public UpdateHandler() {
    }

    public void setStructureNameField(String nameField){
        this.molNameField = nameField;
    }

    public String getStructureNameField(){
        return this.molNameField.toUpperCase();
    }

    private void getFieldsFromDB() throws SQLException {
        Statement stmt = con.createStatement();

        // Only the result metadata is used. Column names are upper-cased to match getField.
        String sql = "SELECT * FROM " + tableName + " WHERE cd_id=0";

        try {
            ResultSet rs = stmt.executeQuery(sql);

            try {
                ResultSetMetaData rmd = rs.getMetaData();
                int cols = rmd.getColumnCount();
                fields = new Field[cols];

                for (int i = 0; i < cols; i++) {
                    Field field = new Field();
                    field.name = rmd.getColumnName(i + 1).toUpperCase();
                    field.type = rmd.getColumnType(i + 1);
                    fields[i] = field;
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    private int counter = 0;
    int max = 0;
    boolean spoiledMax = false;    
    private int lastId = 0;
    private String timeStamp = null;
    private boolean regenerateMode = false;

    void initFields() throws SQLException, PropertyNotSetException {
        
        //make sure tableName has a schema name
        tableName = TableInfo.getTableNameWithSchema(con, tableName);
        
        if (additionalColumnsString == null) {
            additionalColumnsString = "";
        }
        dbms = DatabaseOptions.getDBMSType(con);
        // Only inserts on dbms type 1 buffer ids into one log entry per batch; see
        // getInsertLogString.
        singleInsertLog = (mode == INSERT || mode == INSERT_WITH_ID) && dbms == 1;
        timeStamp = DatabaseOptions.getTimestamp(dbms);
        DatabaseProperties dbProp = new DatabaseProperties(conh,cartridgeMode);
        tableType = dbProp.getTableType(tableName);
        
        tautomerDuplicateSearch = dbProp.isTautomerDuplicateFilteringEnabled(tableName);
        
        /*
         * If tautomer duplicate filtering option is used then check if generic
         * tautomer protects chirality.
         */
        if(tautomerDuplicateSearch) {
            genericTautomerProtectsChirality = dbProp.isGenericTautomerProtectsChirality(tableName);
            switchOffAllProtectionsForTDF = dbProp.isSetSwitchOffAllProtectionsForTDF(tableName);
        } else {
            genericTautomerProtectsChirality = false;
        }
        
        // Query tables (type 4) store SMARTS, which are not length-limited, so the cd_smiles size
        // is read only for other types.
        if(tableType != 4) {
            smilesLength = getSmilesSize(con, tableName);
        }

        // The table's setting applies unless setDuplicateFiltering chose ON or OFF explicitly.
        if (isDuplicateFilteringTO) {
            duplicateFiltering = dbProp.isDuplicateFilteringOption(tableName);
        }

        dbOptions = DatabaseOptions.getFromDatabase(conh);
        
        //intialize a Standardizer
        try{
            this.standardizer = getStandardizer();
        } catch(UpdateHandlerException e) {
            logger.throwing("UpdateHandler", "initFields", e);
            throw new SQLException(e);
        }
        
        int numberOfStrucFPCols = FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, cartridgeMode);
        int numberOfCFPCols = FingerprintHandler.getNumberOfCombinedFPColumns(conh, tableName, cartridgeMode);
        numberOfFPCols = numberOfCFPCols + numberOfStrucFPCols;
        
        try{
            cfp = FingerprintHandler.getCombinedFingerprint(conh, tableName, cartridgeMode,
                                    numberOfStrucFPCols, numberOfCFPCols, standardizer, tableType == 1);
        } catch(IOException e) {
            // If there was an IOException during the construction, cfp
            // is not useable so set it to null.
            logger.throwing("UpdateHandler", "initFields", e);
            cfp = null;
        }
        
        int regen = 
                RegenerationChecker.isRegenerationNeeded(tableName, 
                                      new DatabaseProperties(conh, cartridgeMode));
        // Regeneration result 1 blocks only INSERT; UPDATE and INSERT_WITH_ID still run. Result 2
        // blocks every mode.
        if(regen == 1 && mode == INSERT) {
            throw new SQLException("The structure table contains obsolete data." 
                                   + " Please recalculate the table.");
        }
        
        if(regen == 2) {
            throw new SQLException("The structure table contains newer data version that "
                                   + "this program version can handle. Please use a later version.");
        }

        // Names may be separated by spaces, commas or newlines and are upper-cased. Example:
        // "name, cas\nprice" gives NAME, CAS, PRICE. They must be parsed before
        // initChemTermColumns, which rejects overlaps with Chemical Terms columns.
        StringTokenizer st = new StringTokenizer(additionalColumnsString, " ,\n");
        // init parses them again, so the columns of an earlier call are dropped first.
        additionalColumns.clear();

        while (st.hasMoreTokens()) {
            AdditionalColumn addCol = new AdditionalColumn();

            // column names are stored in upper case
            addCol.name = st.nextToken().toUpperCase();
            additionalColumns.add(addCol);
        }
        
        initChemTermColumns();
        // Column metadata is read here. getField searches it by upper-case name.
        getFieldsFromDB();
        getMolecularDescriptorNames();
    }

    private void getMolecularDescriptorNames() throws SQLException {
        // get the list of available molecular descriptors
        if (!cartridgeMode) {
            MDTableHandler mdth = new MDTableHandler(conh, tableName);
            descriptorNames = mdth.getMolecularDescriptors();
            // Insert modes keep only descriptors flagged for update on insert, while UPDATE keeps
            // all of them.
            if (mode == INSERT || mode == INSERT_WITH_ID) {
                ArrayList descriptors = new ArrayList();
                for (int x = 0; x < descriptorNames.length; x++) {
                    String name = descriptorNames[x];
                    if (mdth.getMDUpdateOnInsert(name)) {
                        descriptors.add(name);
                    }
                }
                descriptorNames = new String[descriptors.size()];
                for (int x = 0; x < descriptorNames.length; x++) {
                    descriptorNames[x] = (String) descriptors.get(x);
                }
            }
        } else { //cartridgeMode
            descriptorNames = new String[0];
        }
    }

    void readMax() throws SQLException {
        max = 0;

        StringBuffer sb = new StringBuffer();
        sb.append("SELECT MAX(");
        sb.append("cd_id");
        sb.append(") FROM ");
        sb.append(tableName);

        Statement stmt = con.createStatement();

        try {
            ResultSet rs = stmt.executeQuery(sb.toString());

            try {
                rs.next();
                max = rs.getInt(1);
                // Presets the next id in fields[0]. That slot is the CD_ID field only when cd_id
                // is the table's first column, and the retry in execute relies on this to bind the
                // fresh id. On an empty table MAX returns SQL NULL, getInt gives 0, and the first
                // id is 1.
                fields[0].value = new Integer(max + 1); // see INSERT statement
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Same query as readMax, but leaves max and fields untouched.
     */
    int getMax() throws SQLException {
        int max = 0;

        StringBuffer sb = new StringBuffer();
        sb.append("SELECT MAX(");
        sb.append("cd_id");
        sb.append(") FROM ");
        sb.append(tableName);

        Statement stmt = con.createStatement();

        try {
            ResultSet rs = stmt.executeQuery(sb.toString());

            try {
                rs.next();
                max = rs.getInt(1);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return max;
    }


    /**
     * Runs during initFields, so a bad expression fails when the handler is built rather than on
     * the first record. Each expression is parsed once, returned to the cache, and its text kept
     * per column.
     */
    private void initChemTermColumns() throws SQLException {
        // get the ChemTerm columns for the struct table, if any
        DatabaseProperties dbProps = new DatabaseProperties(conh, cartridgeMode);
        String [] ctColNames = dbProps.getChemTermColumns(tableName);
        // a table without them drops the expressions of an earlier init
        chemTermColCfg = null;
        if (ctColNames == null || ctColNames.length == 0) {
            return;
        }
        chemTermColCfg = new HashMap<String, String>();

        // additionalColumnsString must not contain ChemTerm column names 
        for (int i = 0; i < ctColNames.length; i++) {
            String colName = ctColNames[i];
            for (int x = 0; x < additionalColumns.size(); x++) {
                final AdditionalColumn addCol =
                        (AdditionalColumn) additionalColumns.get(x);
                // Compared in upper case, matching how additional column names are stored.
                if (addCol.name.equals(colName.toUpperCase())) {
                    throw new IllegalArgumentException(
                        "additionalColumnsString cannot contain columns " +
                        "which will be assigned pre-computed values based on Chemical Terms " +
                        "expressions. (Offending column name: " + colName + ".)");
                }
            }
        }

        // some validation of JEP expressions as well
        String expression = null;
        try {
            for (int i = 0; i < ctColNames.length; i++) {
                String colName = ctColNames[i];
                expression = dbProps.getChemTermForColumn(tableName, colName);
                // this expression will be instantiated and used later
                ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
                ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                chemTermColCfg.put(colName, expression);
            }

        }
        catch (ParseException parseException) {
            throw new IllegalArgumentException(
                "An exception occurred while initializing Chemical Term expressions: " +
                parseException.getMessage());
        }
        catch (Exception e) {
            throw new IllegalArgumentException(
                "An exception occurred while initializing Chemical Term expressions: " +
                e.getMessage());
        }
    }

    PreparedStatement getPstmtForUpdate() throws SQLException {
        StringBuffer sb = new StringBuffer(1000);

        sb.append("UPDATE ");
        // Writes to the temporary table when one is set.
        sb.append(tempTableToWrite == null? tableName : tempTableToWrite);
        sb.append(" SET \n");

        int count = 0;

        for (int x = 0; x < activeFieldList.size(); x++) {
            Field field = (Field) activeFieldList.get(x);

            if (count++ != 0) {
                sb.append(",\n");
            }

            sb.append(field.name);

            // CD_TIMESTAMP gets the database timestamp expression inline, without a placeholder.
            // Example: CD_ID, CD_TIMESTAMP, CD_HASH give "CD_ID=?, CD_TIMESTAMP=<ts>, CD_HASH=?
            // WHERE cd_id=?".
            if (field.name.equals("CD_TIMESTAMP")) {
                sb.append("=" + timeStamp);
            } else {
                sb.append("=?");
            }
        }

        sb.append("\n WHERE cd_id=?");

        return con.prepareStatement(sb.toString());
    }

    PreparedStatement getPstmtForInsert() throws SQLException {
        StringBuffer sb = new StringBuffer(1000);

        sb.append("INSERT INTO ");
        sb.append(tempTableToWrite == null? tableName : tempTableToWrite);
        sb.append(" (\n");

        String values = "";
        int count = 0;

        for (int x = 0; x < activeFieldList.size(); x++) {
            Field field = (Field) activeFieldList.get(x);

            if (count++ != 0) {
                sb.append(",\n");
                values += ",";
            }

            sb.append(field.name);

            // Example: CD_ID, CD_TIMESTAMP, CD_HASH give "INSERT INTO t (CD_ID, CD_TIMESTAMP,
            // CD_HASH) VALUES (?,<ts>,?)".
            if(field.name.equals("CD_TIMESTAMP")) {
                values += timeStamp;
            } else {
                values += "?";
            }
        }

        sb.append(") ");

        sb = sb.append("VALUES (" + values + ")");
        return con.prepareStatement(sb.toString());
    }

    public Molecule getMolecule() {
        return mol;
    }

    void setInputMolecule(Molecule mol) {
        this.inputMol = mol;
        this.inputMoleculeSet = true;
    }

    String getSmilesOrSmarts(Molecule mol) {
        // Markush records never get SMILES or SMARTS, so isMarkush must be set before this is
        // called.
        if (isMarkush) return null; //SMILES/SMARTS can't be stored for markush molecules
        
        String cd_smiles = null;

        if (tableType == 4) {
            return getSmarts(mol);
        }
        cd_smiles = getSmiles(mol);

        // if cd_smiles is over the max length [cd_smiles] is null
        if (cd_smiles != null && cd_smiles.length() <= smilesLength) {
            return cd_smiles;
        } else {
            return null;
        }
    }

    static String getSmiles(Molecule mol) {
        // An empty molecule yields a single space instead of null, so an empty structure stores a
        // blank rather than NULL.
        if (mol.getAtomCount() == 0) {
            return " ";
        }

        // Molecules with features CXSMILES cannot express get null. An IOException during export
        // also gives null.
        if(!CxsmilesExport.canBeDescribedByCxsmiles(mol)) {
            return null;
        }

        String smiles;
        try {
            smiles = MolExporter.exportToFormat(mol, "cxsmiles");
        } catch (IOException e) {
            // Formatting mol into SMILES didn't succeed. Return null.
            smiles = null;
        }
        return smiles;
    }

    static String getSmarts(Molecule mol) {
        if (mol.getAtomCount() == 0) {
            return " ";
        }

        if(!canBeDescribedByCxsmarts(mol)) {
            return null;
        }

        String smarts;
        try {
            smarts = MolExporter.exportToFormat(mol, "cxsmarts");
        } catch (IOException e) {
            // Formatting mol into SMARTS didn't succeed. Return null.
            smarts = null;
        }
        return smarts;
    }

    /**
     * Checks if a structure can be described by CxSMARTS.
     * Returns false if the structure contains misleading Daylight features
     * (unless it was read from a Daylight format), link nodes, atoms with
     * "s", "u" or "rb" query properties, R-groups, bonds with flags in the
     * 0xf000 range or S-groups of type 8, 9 or 13.
     */
    private static boolean canBeDescribedByCxsmarts(Molecule mol) {
        boolean isDaylightFormat =
                MolHandler.isDaylightFormat(mol.getInputFormat());
        if(!isDaylightFormat && containsMisleadingDaylightFeatures(mol)) {
            return false;
        }

        int ac = mol.getAtomCount();
        for(int i = 0; i<ac; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.isLinkNode()
                    || atom.getQPropAsInt("s") != -1
                    || atom.getQPropAsInt("u") != -1
                    || atom.getQPropAsInt("rb") != -1) {
                return false;
            }
        }

        if (mol instanceof RgMolecule
                && ((RgMolecule)mol).getRgroupCount() > 0) {
            return false;
        }

        int bondCount = mol.getBondCount();
        for(int i = 0; i<bondCount; i++) {
            MolBond bond = mol.getBond(i);
            if((bond.getFlags() & MolBond.REACTING_CENTER_MASK) != 0) {
                return false;
            }
        }

        int sgroupCount = mol.getSgroupCount();
        for (int i = 0; i< sgroupCount; i++) {
            Sgroup sgroup = mol.getSgroup(i);
            int t = sgroup.getType();
            switch (t) {
                case Sgroup.ST_MIXTURE: //fall through...
                case Sgroup.ST_FORMULATION:
                case Sgroup.ST_COMPONENT:
                    return false;
            }
        }

        return true;
    }

    /**
     * True for atno 129 lists without hydrogen, for atno 131, for any explicit H query property,
     * or for a double bond whose getStereo2 value is other than 0, 192 and 448.
     */
    private static boolean containsMisleadingDaylightFeatures(Molecule mol) {
        int an = mol.getAtomCount();
        for (int i = 0; i < an; i++) {
            MolAtom ma = mol.getAtom(i);
            switch (ma.getAtno()) {
                case MolAtom.NOTLIST:
                    // atom list not containing hydrogen
                    if (ArrayTools.indexInArray(ma.getList(), 1) == -1) {
                        return true;
                    }
                    break;
                case MolAtom.ANY:
                    return true;
            }

            // explicit hydrogen count query property
            if (ma.getQPropAsInt("H") != -1) {
                return true;
            }
        }

        int bondCount = mol.getBondCount();
        for(int i = 0; i < bondCount; i++) {
            MolBond bond = mol.getBond(i);

            if (bond.getType() == MolBond.DOUBLE) {
                if (hasCisTrans(mol, bond)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean hasCisTrans(Molecule mol, MolBond bond) {
        int ct = 0;
        MolAtom atom2 = bond.getAtom1();
        MolAtom atom3 = bond.getAtom2();

        // Both ends need a neighbour besides the bond partner. For a terminal double bond ct stays
        // 0, and the bond counts as having no cis/trans.
        MolAtom atom1 = getOtherNeighbour(atom2, atom3);
        MolAtom atom4 = getOtherNeighbour(atom3, atom2);
        if (atom1 != null && atom4 != null) {
            ct = mol.getStereo2(bond, atom1, atom4, false);
        }
        return ct!=0 && ct!=192 && ct!=448;
    }

    /**
     * Returns the first ligand other than neighbour, or null when neighbour is the only one.
     */
    private static MolAtom getOtherNeighbour(MolAtom atom, MolAtom neighbour) {
        int bondCount = atom.getBondCount();
        for(int i = 0; i<bondCount; i++) {
            MolAtom ligand = atom.getLigand(i);
            if(ligand != neighbour) {
                return ligand;
            }
        }
        return null;
    }

    private Standardizer getStandardizer() throws UpdateHandlerException {
        try{
            this.standardizer = TableInfo.getStandardizer(conh, tableName, cartridgeMode);
        } catch(SQLException sqle) {
            logger.throwing("UpdateHandler", "getStandardizer", sqle);
            throw new UpdateHandlerException(sqle);
        } catch(StandardizerException e) {
            logger.throwing("UpdateHandler", "getStandardizer", e);
            throw new UpdateHandlerException("Invalid standardizer configuration", e);
        }
        return this.standardizer;
    }

    /**
     * Markush molecules are only aromatized with MarkushAromata and skip the table standardizer,
     * and query tables get only the required steps. setStandardizationEnabled(false) skips both.
     */
    private void standardize(Molecule mol) {

        if (standardize) {
            if(isMarkush) {
                MarkushAromata ma = new MarkushAromata();
                ma.aromatize(mol);
            } else {
                // optional standardization steps are applied only for
                // non-query tables
                boolean optionals = (tableType != 4);
                TableInfo.standardize(mol, standardizer, optionals);
            }
        }
    }

    CDMarkushHandler defaultMarkushHandler = null;
    private CDMarkushToDB calculateMarkushData() 
                 throws ServiceConfigurationError, IllegalArgumentException {
        
        // The handler is fetched once and reused. Non-Markush records clear markushData, so a
        // previous record's value is not written.
        if(isMarkush) {
            if(defaultMarkushHandler == null) {
                defaultMarkushHandler = CDMarkushUtil.getDefaultHandler();
            }
            CDMarkushToDB ret = defaultMarkushHandler.createData(mol);
            markushData = ret.getData();
            return ret;
        } else {
            markushData = null;
            return null;
        }
    }

    private void init() throws UpdateHandlerException, MolFormatException {

        // A RowData from setRowData replaces all calculation, including the insertability check.
        // It is consumed here, so the next record is computed normally.
        if (rowData != null) {
            structure = rowData.molString;
            smiles = rowData.smiles;
            formula = rowData.formula;
            sortableFormula = rowData.sortableFormula;
            molWeight = rowData.molWeight;
            hash = rowData.hashCode;
            flags = rowData.flags;
            fingerprint = rowData.fingerprint;
            isMarkush = rowData.isMarkush;
            noRingInfoInFP = rowData.noRingInfoInFP;
            reactionMappingIncomplete = rowData.reactionMappingIncomplete;
            markushData = rowData.markushData;
            mol = rowData.molecule;
            chemTermColValues = rowData.chemTermColValues;
            genericTautomer = rowData.genericTautomer;
            molName = rowData.molName;
            rowData = null;
            return;
        }
        readMolecule(structure);

        // the molecule is marked as coming from a chiral source
        if (setChiralFlag) {
            mol.setAbsStereo(true);
        }
        
    	// isMarkush follows the table type, not the molecule: only tableType 3 records are treated
    	// as Markush.
    	isMarkush = (tableType == 3);

    	Molecule molToEnumerate = null;
        final int enumeratedFeatures = SearchUtil.DEFAULT_ENUMERATION;
        boolean enumeration = 
                (tableType == 4 && 
                 SearchEnumerator.isEnumerable(mol, enumeratedFeatures));
    	// Enumeration works on a clone taken before standardization, and each enumerated query is
    	// standardized on its own.
    	if (enumeration) {
            molToEnumerate = (Molecule) mol.clone();
            calcEnumeratedQueryFingerprintAndSmarts(molToEnumerate, 
                                                    enumeratedFeatures);
    	}
        
    	/*
    	 * If tautomer duplicate filtering option was set then calculate the
    	 * generic tautomer and take its hash code.
    	 */
    	if((tautomerDuplicateSearch)) {
                // With tautomer duplicate filtering, the molecule is standardized before the
                // generic tautomer is built. The hash taken here is kept, because the hash block
                // below only runs without tautomer filtering.
                standardize(mol);
                try {
                    final boolean ignoreIsotopeMatching = false; 
                    this.genericTautomer = TautomerUtil.
                       createGenericTautomer(mol, genericTautomerProtectsChirality, 
                                             switchOffAllProtectionsForTDF, ignoreIsotopeMatching);
                    this.hash = hc.getHashCode(this.genericTautomer);
                } catch(PluginException e) {
                    e.printStackTrace();
                    throw new UpdateHandlerException(e);
                }
    	}

        // Runs after the tautomer step, so fingerprints, SMILES, formula and Chemical Terms all
        // use the standardized molecule.
        standardize(mol);

        CDMarkushToDB markushToDB = null;
        try {
            markushToDB = calculateMarkushData();
        } catch (IllegalArgumentException e) {
            throw new MolFormatException(
                                     "Could not calculate cd_markush field.", e);
        }

        //if no enumeration provided fingerprint we have to calculate this way
        if (!enumeration) {
            int[][] fingerprints =
            FingerprintHandler.getFingerprints(mol, cfp, tableType, true,
                                               tableType != 3,
                                               markushToDB);
            noRingInfoInFP = cfp.isRingInfoIncomplete();
            reactionMappingIncomplete = cfp.isReactionMappingIncomplete();
            // fingerprints[0] is used when cfp reports incomplete ring info, and fingerprints[1]
            // otherwise. The matching flag is read back by flagsIndicateNoRingInfoInFP.
            fingerprint = noRingInfoInFP? fingerprints[0] : fingerprints[1];

            smiles = getSmilesOrSmarts(mol);
        }

        if (!tautomerDuplicateSearch) {
            if (!TableInfo.isFPusedinHashCode(tableType)) {
                // For tableType 3 the homologies are deconverted on a copy, so mol, used for
                // Chemical Terms, the duplicate search and the row data, is left unchanged.
                Molecule molToScreen = mol;
                if (tableType == 3) {
                    molToScreen = molToScreen.cloneMolecule();
                    HomologyConversionUtil.deconvertHomologies(molToScreen, true);
                }
                hash = hc.getHashCode(molToScreen);
            } else {
                hash = hc.getHashCode(mol, fingerprint);
            }
        }

        // Formula and weight stay NULL for reactions, for R-group molecules with R-groups or a
        // reaction root, for Markush records and for enumerated queries.
        boolean noWeightAndFormula = false;
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            if (rgmol.getRgroupCount() != 0 || rgmol.getRoot() instanceof RxnMolecule) {
                noWeightAndFormula = true;
            }
        }
        if (mol instanceof RxnMolecule || this.isMarkush || enumeration) {
            noWeightAndFormula = true;
        }

        if (!noWeightAndFormula) {
            if (elemanal == null) {
                elemanal = new ElementalAnalyser();
            }
            elemanal.setMolecule(mol);
            formula = elemanal.formula();
            sortableFormula = elemanal.formula(SORTABLE_FORMULA_MIN_DIGITS);
            molWeight = new Double(elemanal.mass());
        } else {
            formula = null;
            sortableFormula = null;
            molWeight = null;
        }
        calcChemTermColValues();
        
        // Compression changes only the stored bytes; everything above was computed from mol. It is
        // skipped in cartridge and regenerate modes, when the database options disable it, and for
        // formats other than the FileInfo codes 1, 2 and 7. An IOException keeps the uncompressed
        // bytes.
        if (!cartridgeMode && !regenerateMode && !dbOptions.doNotCompressStructureField) {
            int format = -1; 
            if (inputFormat != null) {
                format = FileInfo.getFormat(inputFormat);
            }
            if (format == 1 || format == 7 || format == 2) {
                try {
                    structure = MdlCompressor.convert(structure, MdlCompressor.COMPRESS);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        logger.finer("Hash code: " + hash);
        
        // Runs last because flags combine reactionMappingIncomplete, noRingInfoInFP and isMarkush,
        // which are set above.
        calcFlags();
    }

    private void calcEnumeratedQueryFingerprintAndSmarts(
                 Molecule molToEnumerate, int enumeratedFeatures) 
                    throws UpdateHandlerException {

        SearchEnumerator enumerator = 
                new SearchEnumerator(enumeratedFeatures, molToEnumerate);

        StringBuffer concatenatedSmarts = new StringBuffer();

        ArrayList<int[][]> fingerprints = new ArrayList<int[][]>();
        boolean withRings = true; //check if rings should be used for FP

        int count = 0;
        boolean cannotDescribeInSmarts = false;
        while(enumerator.hasMoreElements()) {
            // limit number of enumerated structures
            if(++count > QUERY_TABLE_ENUMERATION_LIMIT) {
                // count is raised before the check, so 500 elements pass and the 501st throws. The
                // record is then rejected as a whole.
                throw new UpdateHandlerException("The number of enumerations" +
                        " for the input structure exceed the allowed limit" +
                        " (" + QUERY_TABLE_ENUMERATION_LIMIT + ")");
            }

            Molecule enumeratedQuery = enumerator.nextElement();
            //standardize each enumerated structure
            standardize(enumeratedQuery);

            //add SMARTS field value for later use, concatenated with separators
            if(!cannotDescribeInSmarts) {
                // A separator goes before every element after the first. Once one element cannot
                // be written as SMARTS, appending stops and the whole field ends up null.
                if (count > 1) {
                    concatenatedSmarts.append(JChemCache.SMARTS_SEPARATOR);
                }
                String smarts = getSmilesOrSmarts(enumeratedQuery);
                if (smarts == null) {
                    cannotDescribeInSmarts = true;
                } else {
                    concatenatedSmarts.append(smarts);
                }
            }

            fingerprints.add(
                  FingerprintHandler.getFingerprints(enumeratedQuery, cfp, tableType,
                                                     withRings,
                                                     tableType != 3,
                                                     null));
            if (cfp.isRingInfoIncomplete()) {
                noRingInfoInFP = true;
                withRings = false; //next time use FP without rings
            }
        }

        //calculate AND(fp1, fp2, ...) for multiple FPs
        int[] enumFp = new int[numberOfFPCols];
        // Starts with all bits set and ANDs in each enumerated fingerprint, so only bits common to
        // every enumerated query remain. Example: words 0b1101 and 0b0111 give 0b0101. With no
        // elements every bit stays set. Each fp must not be longer than numberOfFPCols.
        Arrays.fill(enumFp, -1);

        for(int x=0; x<count;x++) {
            int[][] fps = fingerprints.get(x);
            // Once any element lacked ring info, noRingInfoInFP is true and every element's fps[0]
            // is used, so all words come from the same variant.
            int[] fp = noRingInfoInFP ? fps[0] : fps[1];
            for(int y=0; y<fp.length; y++) {
                enumFp[y] = enumFp[y] & fp[y];
            }
        }
        fingerprint = enumFp;

        smiles = 
           cannotDescribeInSmarts? null : concatenatedSmarts.toString();
    }

    static final char FLAG_MARKUSH = 'm';
    static final char FLAG_NO_RING_INFO_IN_FP = 'r';
    static final char FLAG_CHIRAL = 'c';
    static final char FLAG_REACTION_MAPPING_INCOMPLETE = 'i';

    /**
     * Sets the ROWID value for the current structure
     *
     * @param rowID the ROWID of the current structure as a String
     */
    public void setROWID(String rowID) {
        this.rowID = rowID;
    }
    private ElementalAnalyser elemanal = null;
    private static final int SORTABLE_FORMULA_MIN_DIGITS = 5;

    void readMolecule(byte[] structure) throws MolFormatException, 
                                               UpdateHandlerException {
        // Clears any pending RowData so it cannot be applied to a different structure.
        rowData = null;

        // Null or zero-length input becomes the empty structure, which testIfInsertable rejects
        // unless empty structures are allowed.
        if (structure == null || structure.length == 0) {
            structure = TableInfo.EMPTY_STRUCTURE_AS_BYTES;
        }

        // With setInputMolecule, the given molecule is used as is and only the input format is
        // read from the bytes. inputMol is consumed, so the next record parses its bytes again.
        if (inputMol == null) {
            mol = new MolHandler(structure, tableType == 4).getMolecule();
            inputFormat = mol.getInputFormat();
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(structure);
            try {
                MolInputStream mis = new MolInputStream(bais);
                inputFormat = mis.getFormat();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mol = inputMol;
            inputMol = null;
        }

        String error = testIfInsertable(
         mol, tableType, tableName, this.emptyStructuresAllowed);
        if (error != null) {
            throw new UpdateHandlerException(error);
        }

        // The field is replaced only after the checks pass; a rejected record leaves it unchanged.
        // For null or empty input it now holds the empty structure bytes.
        this.structure = structure;
    }

    /**
     * Returns null when the molecule is insertable, otherwise the error text. Checks run in this
     * order: empty structure; query or Markush into table types 0 and 1; reactions into types
     * other than 1, 2 and 4; non-reactions into type 1, where an empty structure passes;
     * Supergraph validity for type 3.
     */
    private static String testIfInsertable(Molecule mol, int tableType,
     String tableName, boolean emptyStructuresAllowed) {
        boolean emptyStructure = isEmptyStructure(mol);
        boolean markush = Supergraph.isMarkushMolecule(mol);
        if (!emptyStructuresAllowed && emptyStructure) {
            return "Empty structure";
        }
        
        if ((tableType == 0 || 
             tableType == 1) &&
             (mol.isQuery() || markush)) {
            return "Inserting a query or Markush structure is not allowed " +
                                             "for table: \"" + tableName + "\"";
        }

        boolean isReaction = mol.isReaction();

        if (isReaction &&
             tableType != 1 && 
             tableType != 2 &&
             tableType != 4) {
            return  "Inserting reactions is not allowed " +
                    "for table: \"" + tableName +  
                    "\". The table is not a reaction table.";
        }
        if (tableType == 1 && !isReaction && !emptyStructure) {
            return "Only reactions can be stored in reaction table: \"" + tableName +
                    "\". The structure is not a reaction.";
        } else if (tableType == 3) {
        	String errorText = Supergraph.errorInSupergraphRepresentation(mol);
        	if (errorText != null)
        		return "Structure is not valid for table: \"" + tableName +
        		       "\" of type Markush.\n" + errorText;
        }
        return null;
    }

    private static boolean isEmptyStructure(Molecule mol) {
        return mol.getAtomCount() == 0;
    }

    private int lastPstmtMode = UPDATE;

    // we have to reopen (close old and open new pstmt) if the activeFieldList
    // has changed, if the mode has changed, or if a new statement is
    // needed otherwise
    void closeAndPrepareIfNeeded() throws SQLException {
        boolean pstmtNeeded = false;
        if(activeFieldListChanged())
            pstmtNeeded = true;
        if (pstmt == null || alwaysCreateNew || spoiledMax ||
            lastPstmtMode != mode) {
            pstmtNeeded = true;
        }
        lastPstmtMode = mode;
        if ((pstmt != null) && pstmtNeeded) {
            pstmt.close();
        }

        // Without an auto-increment column the next id comes from MAX(cd_id). It is re-read each
        // time the statement is rebuilt and after a failed insert, so the cached max never
        // outlives a statement.
        if (!dbOptions.isAutoIncrementProperty && mode == INSERT &&
            (pstmtNeeded || spoiledMax)) {
            readMax();
        }

        if (pstmtNeeded) {
            // An UPDATE aimed at a temporary table is written as an INSERT that carries cd_id as a
            // column, not as a WHERE condition.
            if (mode == UPDATE && tempTableToWrite == null) {
                pstmt = getPstmtForUpdate();
            } else {
                pstmt = getPstmtForInsert();
            }
        }
    }

    // see previous comment
    private boolean activeFieldListChanged() {
        boolean change = false;
        // Field does not override equals, so two lists are equal only when they hold the same
        // Field objects in the same order. Since every field comes from the fields array, that
        // means the same columns in the same order. The first call returns false, and the null
        // pstmt forces preparation instead.
        if(lastActiveFieldList != null && !lastActiveFieldList.equals(activeFieldList))
            change = true;
        // The clone is shallow and shares the Field objects, so only membership and order are
        // compared next time, not values.
        lastActiveFieldList = (ActiveFieldList)activeFieldList.clone();
        return change;
    }
    private ActiveFieldList activeFieldList;
    // the active field list of the previous statement
    private ActiveFieldList lastActiveFieldList;

    boolean alwaysCreateNew = false;
    long totalMemoryAt1000 = 0;
    private int tableType = 0;
    private boolean tautomerDuplicateSearch = false;
    
    private boolean switchOffAllProtectionsForTDF = false;
    
    private boolean genericTautomerProtectsChirality = false;
    
    /**
     * Non-ASCII characters become '?'. A non-null source also marks the source as set, which
     * setInputMolecule requires. Null clears the structure without setting that mark.
     */
    public void setStructure(String source) {
        try {
            if (source != null) {
                structure = source.getBytes("ASCII");
                structureSourceSet = true;
            } else {
                structure = null;
            }
        } catch( UnsupportedEncodingException e) {
            // for some reason ascii is not supported
        }
    }

    public void setStructure(byte[] source) {
        structure = source;
    }

    public void setID(int id) {
        this.cd_id = id;
    }

    /**
     * If the special Chemical Terms columns in the structure table cannot be
     * calculated properly, this causes only an error message to be logged,
     * and that column's value is set to NULL.
     */
    public void setIgnoreChemicalTermsExceptions(boolean ignore) {
        this.ignoreCTErrors = ignore;
    }
    
    /**
     * Allows you to turn on/off the update logging functionality before a call of the 
     * {@link #execute()} method. 
     * By default logging is turned on, i.e. after every 'execute' call, a notice
     * about the given update will be saved to the database.
     * @param value true if logging should be enabled, false if not 
     */
    public void setLoggingEnabled(boolean value) {
        this.loggingEnabled = value;
    }
    
    /**
     * Determines if log information will be saved to the database after every execute() call.
     * By default, logging is turned on, i.e. after every 'execute' call, a notice
     * about the given update will be saved to the database. 
     * @return true, if log information will be saved to the database. 
     */
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    private void calcChemTermColValues() throws 
                                            ChemicalTermsUpdateHandlerException {
        // Skipped when the table has no Chemical Terms columns or setChemTermCalc(false) was
        // called. chemTermColValues is then left unchanged.
        if (chemTermColCfg == null || !chemTermCalcNeeded)
            return;

        chemTermColValues = new HashMap<String, Object>();
        String expression;
        String ctColName;

        for (Iterator<String> iterator = chemTermColCfg.keySet().iterator(); iterator.hasNext();) {
            Throwable chemTermError = null;
            ctColName = null;
            expression = null;
            try {
                ctColName = iterator.next();
                expression = chemTermColCfg.get(ctColName);

                ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
                molContext.setMolecule(mol);
                Object ctValue = chemJep.evaluate(molContext);
                ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                Object result = checkChemTermColValue(ctValue);
                chemTermColValues.put(ctColName, result);
            }
            catch (ParseException parseException) {
                // Parse and argument errors are handled per column. With
                // setIgnoreChemicalTermsExceptions(true) the column is logged and set to NULL;
                // otherwise the record fails. Any other exception becomes a RuntimeException
                // regardless of that setting.
                chemTermError = parseException;
            }
            catch (IllegalArgumentException illegalArgumentException) {
                chemTermError = illegalArgumentException;
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }

            if (chemTermError != null) {
                String errorString
                = ("Error for column " + ctColName + " with structure " +
                   structRef() + ": " + chemTermError.getMessage() +
                   ", expression: " + expression);

                if (this.ignoreCTErrors) {
                    logger.severe(errorString);
                    chemTermColValues.put(ctColName, null);
                } else {
                    throw new ChemicalTermsUpdateHandlerException(errorString, chemTermError);
                }
            }
        }
    }

    /**
     * Identifies the record in error messages: cd_id when set, else the raw structure text, else
     * the molecule in its input format. Returns null if none of these is available.
     */
    private String structRef() {
        String structRef = null;

        if (cd_id != 0)
            structRef = "cd_id=" + String.valueOf(cd_id);
        else if (structure != null)
            structRef = "structure=" + new String(structure);
        else if (mol != null)
            structRef = "mol=" + mol.toFormat(mol.getInputFormat());
        return structRef;
    }

    /**
     * Writes every computed column, including the NULLs recorded for ignored errors.
     */
    private void setChemTermColFields() throws SQLException {
        if (chemTermColValues == null) {
            return;
        }

        String ctColName = null;
        Object ctValue;
        Field field;
        try {
            for (Iterator iterator = chemTermColValues.keySet().iterator(); iterator.hasNext();) {
                ctColName = (String) iterator.next();
                ctValue = chemTermColValues.get(ctColName);
                field = getField(ctColName);
                field.value = ctValue;
                activeFieldList.add(field);
            }
        }
        catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("Error with Chemical Terms evaluation for column " +
                                               ctColName + ": " + iae.getMessage());
        }
    }

    /**
     * Checks that the result of a Chemical Terms expression evaluation when
     * pre-calculating values for a Chemical Terms column is of a type
     * that can be saved into the corresponding column in the structure table.
     *
     * @param result the result object
     * @return the result object
     * @throws IllegalArgumentException if the result object is of an 
     *                                  unsupported type
     */
    public static Object checkChemTermColValue(Object result) {
        // Examples: Double.NaN gives null, a Molecule gives its MRV text, and byte[] passes
        // unchanged. int[] throws IllegalArgumentException. Other non-array objects pass
        // unchanged.
        if (result == null)
            return null;

        boolean supportedResultType = true;

        // NaN values are stored as null, molecules in MRV format
        if (result instanceof Float) {
            Float fltResult = (Float)result;
            if (Float.isNaN(fltResult.floatValue()))
                return null;
        }
        else if (result instanceof Double) {
            Double dblResult = (Double)result;
            if (Double.isNaN(dblResult.doubleValue())){
                return null;
            }
        }
        else if (result instanceof Molecule) {
            result = ((Molecule)result).toFormat("mrv");
        }
        else if (result instanceof byte[]) {
            // byte[] is okay
        }
        else if (result.getClass().isArray()) {
            // array types other than byte[] cannot be stored
            supportedResultType = false;
        }

        if (!supportedResultType)
            throw new IllegalArgumentException(
                "Chemical Terms expression evaluates to an unsupported type: " +
                result.getClass().getName());

        return result;
    }

    /**
     * Order matters here. resetFields comes first to clear values left by the previous record. The
     * setter order becomes the column order of the SQL. fieldTypeCheck and checkBigLOBs run last
     * because they inspect the final values.
     */
    private void setFields() throws SQLException {
        resetFields();
        setFieldCdId();
        setFieldRowId();
        setFieldCdStructure();
        setFieldCdMarkush();
        setFieldCdSmilesOrCdSmarts();
        setFieldCdFormula();
        setFieldCdSortableFormula();
        setFieldCdMolweight();
        setFieldCdHash();
        setFieldCdFlags();
        setFieldCdPreCalculated();
        setFieldCdTimestamp();
        setFieldFingerprintFields();
        setFieldName();
        setAdditionalColumns();
        setChemTermColFields();
        fieldTypeCheck();
        checkBigLOBs();
    }

    private void setFieldCdMarkush() throws SQLException {
        if(isMarkush) {
            Field field = getField("CD_MARKUSH");
            field.value = markushData;
            activeFieldList.add(field);
        }
    }

    /**
     * Converts the values of the active fields to match the column types.
     */
    private void fieldTypeCheck() {

        for (int x = 0; x < activeFieldList.size(); x++) {
            Field field = (Field) activeFieldList.get(x);
            int type = field.type;

            if (field.forcedType != 0) {
                type = field.forcedType;
            }

            // A forcedType set here only affects binding in setValuesForPstmt. The conversions
            // below still use the type computed above.
            if (dbms == 4) {
                if (field.type == Types.NULL) {
                    field.forcedType = Types.LONGVARCHAR;
                }

                if (field.type == Types.LONGVARBINARY) {
                    field.forcedType = Types.LONGVARBINARY;
                }
            }

            // Binary columns need bytes. Text is converted with the ASCII charset, so characters
            // outside it become '?'.
            if (type == Types.LONGVARBINARY || type == Types.BLOB) {
                if (field.value instanceof String) {
                    try {
                        field.value = ((String) field.value).getBytes("ASCII");
                    } catch( UnsupportedEncodingException e) {
                        // for some reason ascii is not supported
                    }
                }
            }

            // Text columns receive a String, and the bytes are decoded as ASCII.
            if (type == Types.CLOB || type == Types.VARCHAR) {
                if (field.value instanceof byte[]) {
                    try {
                        field.value = new String((byte[]) field.value, "ASCII");
                    } catch( UnsupportedEncodingException e) {
                        // for some reason ascii is not supported
                    }
                }
            }


            // Strings bound to non-string columns are trimmed, and an all-blank string becomes
            // NULL. Example: " 12 " becomes "12" for a numeric column, and "   " becomes null.
            // Strings for CHAR, VARCHAR, LONGVARCHAR or CLOB columns keep their spaces.
            if(field.value instanceof String && !isStringType(type)) {
                final String s = (String) field.value;
                field.value = s.trim();

                // an empty string is stored as null
                if(((String)field.value).length() == 0)
                    field.value = null;
            }

        }
    }

    /**
     * Clears value, forcedType and bigLOB on every column and starts a new active list, so nothing
     * from the previous record is carried into this one.
     */
    private void resetFields() {
        activeFieldList = new ActiveFieldList();

        for (int x = 0; x < fields.length; x++) {
            Field field = fields[x];
            field.bigLOB = false;
            field.forcedType = 0;
            field.value = null;
        }
    }

    private void setAdditionalColumns() throws SQLException {

        for (int x = 0; x < additionalColumns.size(); x++) {
            AdditionalColumn addCol = (AdditionalColumn) additionalColumns.get(
                                              x);
            // Values persist: an additional column keeps its last value and forced type for every
            // later execute until it is set again.
            Field field = getField(addCol.name);
            field.value = addCol.value;
            field.forcedType = addCol.forcedType;
            activeFieldList.add(field);
        }
    }

    /**
     * Omitted in cartridge and regenerate modes, and written on every record otherwise.
     */
    private void setFieldCdTimestamp() throws SQLException {
        if (!cartridgeMode && !regenerateMode) {
            Field field = getField("CD_TIMESTAMP");
            activeFieldList.add(field);
        }
    }

    private void setFieldFingerprintFields() throws SQLException {

        for (int i = 0; i < numberOfFPCols; i++) {
            Field field = getField("CD_FP" + (i + 1));
            field.value = new Integer(fingerprint[i]);
            activeFieldList.add(field);
        }
    }

    /**
     * Flags are added in the order i, r, m, c. Example: a Markush record with incomplete ring info
     * and the chiral flag gives "rmc". No flags gives null, so the column is NULL.
     */
    private void calcFlags() {
        flags = "";
        if(reactionMappingIncomplete) {
            flags += FLAG_REACTION_MAPPING_INCOMPLETE;
        }
        
        if (noRingInfoInFP) {
            // the fingerprint doesn't contain ring information
            flags += FLAG_NO_RING_INFO_IN_FP;
        }
    	if (isMarkush) {
            flags += FLAG_MARKUSH;
    	}
        if (setChiralFlag) {
            flags += FLAG_CHIRAL;
        }
        if(flags.length() == 0) {
            flags = null;
        }
    }

    private void setFieldName() throws SQLException {
        // An empty name field means no name column is written.
        String nameField = getStructureNameField();
        if(nameField.length() != 0) {
            Field field = getField(nameField);
            field.value = molName;
            activeFieldList.add(field);
        }
    }

    private void setFieldCdFlags() throws SQLException {
        Field field = getField("CD_FLAGS");
        field.value = flags;
        activeFieldList.add(field);
    }

    private void setFieldCdHash() throws SQLException {
        Field field = getField("CD_HASH");
        field.value = new Integer(hash);
        activeFieldList.add(field);
    }

    private void setFieldCdMolweight() throws SQLException {
        Field field = getField("CD_MOLWEIGHT");
        field.value = molWeight;
        activeFieldList.add(field);
    }

    private void setFieldCdFormula() throws SQLException {
        Field field = getField("CD_FORMULA");
        field.value = formula;
        activeFieldList.add(field);
    }

    private void setFieldCdSortableFormula() throws SQLException {
        Field field = getField("CD_SORTABLE_FORMULA");
        field.value = sortableFormula;
        activeFieldList.add(field);
    }

    private void setFieldCdSmilesOrCdSmarts() throws SQLException {
        Field field = null;
        if(tableType == 4) {
            field = getField("CD_SMARTS");
        } else {
            field = getField("CD_SMILES");
        }
        field.value = smiles;
        activeFieldList.add(field);
    }

    private void setFieldRowId() throws SQLException {
        // Only cartridge inserts carry the RID column, and its type is overridden to LONGVARCHAR.
        if(cartridgeMode && mode != UPDATE) {
            Field field = getField("RID");
            field.type = Types.LONGVARCHAR;
            field.value = rowID; 
            activeFieldList.add(field);
        }
    }

    /**
     * There are four cases. INSERT without auto-increment binds max+1. INSERT_WITH_ID and UPDATE
     * into a temporary table bind the id from setID. INSERT with auto-increment leaves the column
     * out, so the database assigns it. A direct UPDATE uses cd_id in the WHERE clause instead.
     */
    private void setFieldCdId() throws SQLException {
        Field field = getField("CD_ID");

        if ((mode == INSERT) && (!dbOptions.isAutoIncrementProperty)) {
            field.value = new Integer(max + 1);
            field.type = Types.INTEGER;
            activeFieldList.add(field);

            // max is incremented after the insert in execute()
        } else if(mode == INSERT_WITH_ID  || (mode == UPDATE && tempTableToWrite != null)){
            field.value = new Integer(cd_id);
            field.type = Types.INTEGER;
            activeFieldList.add(field);
        }
    }

    private void setFieldCdStructure() throws SQLException {
        if (!cartridgeMode && !regenerateMode) {
            Field field = getField("CD_STRUCTURE");

            // CLOB columns get a Clob built from the ASCII text. Other types receive the bytes,
            // which fieldTypeCheck converts if the column needs text.
            if (field.type == Types.CLOB) {
                String struc = null;
                try {
                    struc = new String(structure, "ASCII");
                } catch( UnsupportedEncodingException e) {
                    // for some reason ascii is not supported
                }
                field.value = UpdateHandlerOracle.getCLOB(con, struc);
            } else {
                field.value = structure;
            }
            
            activeFieldList.add(field);
        }
    }

    private void setFieldCdPreCalculated() throws SQLException {

        Field field = getField("CD_PRE_CALCULATED");
        // Written as 0 on every insert and every direct update. Only an UPDATE into a temporary
        // table leaves it out; execute then sets the row to 1 in the main table.
        if (this.mode != UPDATE || tempTableToWrite == null) {
            field.value = new Integer(0);
            field.type = Types.INTEGER;
            activeFieldList.add(field);
        }
    }

    /**
     * Case-insensitive linear search. A missing column raises SQLException naming the table.
     */
    private Field getField(String name) throws SQLException {
        name = name.toUpperCase();

        for (int x = 0; x < fields.length; x++) {
            Field field = fields[x];

            if (field.name.equals(name)) {
                return field;
            }
        }

        throw new SQLException("ERROR: field \"" + name + 
                               "\" is not present in table \"" + tableName + "\".");
    }

    /**
     * index is 1-based, so 1 is the first name in additionalColumnsString. A sqlType of 0 means
     * the column's own type is used and setObject is called without a type.
     */
    public void setValueForAdditionalColumn(int index, Object value,
                                            int sqlType) throws SQLException {
        AdditionalColumn addCol = (AdditionalColumn) additionalColumns.get(
                                          index - 1);
        addCol.value = value;
        addCol.forcedType = sqlType;
    }

    /**
     * Sets value for nth additional column for later insertion, for your
     * information the first additional column has number 1 (Consider that
     * cd_id is not amongst the additional columns.).
     */
    public void setValueForAdditionalColumn(int index, Object value) throws SQLException {
        setValueForAdditionalColumn(index, value, 0);
    }

    /**
     * Binds values in activeFieldList order, the same order getPstmtForUpdate and
     * getPstmtForInsert used for the column list, so both sides must change together. CD_TIMESTAMP
     * has no placeholder and does not use up a position. Example: CD_ID, CD_TIMESTAMP, CD_HASH
     * bind to positions 1 and 2.
     */
    void setValuesForPstmt() throws SQLException {
        int pos = 0;

        for (int x = 0; x < activeFieldList.size(); x++) {
            Field field = (Field) activeFieldList.get(x);
            String name = field.name;

            if (name.equals("CD_TIMESTAMP")) {
                continue;
            }

            pos++;

            Object value = field.value;
            int type = field.type;

            if (field.forcedType != 0) {
                type = field.forcedType;
            }

            if (value == null) {
                pstmt.setNull(pos, type);
            } else if (type == Types.BLOB) {
                byte[] bytes = (byte[]) value;

                // A big LOB is bound as a one-byte placeholder here. The real content is written
                // after the row exists by UpdateHandlerOracle.updateBigLOBs, which is why execute
                // forces returnLastId when bigLOBs is not empty.
                if (field.bigLOB) {
                    bytes = new byte[1];
                }

                pstmt.setBytes(pos, bytes);
            } else if ((type == Types.CLOB) && (dbms == 1)) {
                Clob clob = null;

                if (field.bigLOB) {
                    // Same for CLOBs on dbms type 1: a one-character CLOB now, with the full text
                    // written later by updateBigLOBs.
                    clob = UpdateHandlerOracle.getCLOB(con, "a");
                } else if(value instanceof String) {
                    clob = UpdateHandlerOracle.getCLOB(con, (String) value);
                } else {
                    clob = (Clob) value;
                }

                pstmt.setClob(pos, clob);
            } else if (type == Types.LONGVARBINARY ||
                       type == Types.BINARY) {
                byte[] data = null;

                if (value instanceof String) {
                    try {
                        data = ((String)value).getBytes("ASCII");
                    } catch (UnsupportedEncodingException e) {
                        // can't happen
                        e.printStackTrace();
                    }
                } else {
                    data = (byte[])value;
                }

                // this DBMS gets the data with setBytes instead of a stream
                if (dbms == 7) {
                    pstmt.setBytes(pos, data);
                }
                else {
                    pstmt.setBinaryStream(pos, new ByteArrayInputStream(data),
                                          data.length);
                }
            } else {
                if (field.forcedType != 0) {
                    pstmt.setObject(pos, value, type);
                } else {
                    pstmt.setObject(pos, value);
                }
            }
        }

        // The direct UPDATE statement ends with "WHERE cd_id=?", which is the one placeholder
        // after all field placeholders.
        if (mode == UPDATE  && tempTableToWrite == null) {
            pstmt.setInt(++pos, cd_id);
        }
    }

    private boolean isStringType(int type) {
        return (type == Types.CHAR) || (type == Types.VARCHAR) ||
                (type == Types.LONGVARCHAR) || (type == Types.CLOB);
    }

    /**
     * A field counts as a big LOB only for dbms type 1, on BLOB or CLOB columns, when its value is
     * longer than 2000 bytes or characters. Example: a 2500-byte structure in a BLOB column is
     * big, while 1800 bytes are bound directly. Values of other types count as length 0.
     */
    private boolean isBigLOB(Field field) throws SQLException {

        if ((dbms == 1) &&
            ((field.type == Types.BLOB) || (field.type == Types.CLOB))) {
            Object value = field.value;
            long length = 0;

            if (value instanceof byte[]) {
                length = ((byte[]) value).length;
            } else {
                if (value instanceof Clob) {
                    length = ((Clob) value).length();
                } else {
                    if (value instanceof String) {
                        length = ((String) value).length();
                    }
                }
            }

            return (mode == UPDATE) ? (length > 2000) :
                    (length > 2000);
        } else {
            return false;
        }
    }

    /**
     * Sets the behaviour when inserting or updating empty structures.
     *
     * @param allowed if true empty structures are allowed, if false they aren't
     */
    public void setEmptyStructuresAllowed(boolean allowed) {
        this.emptyStructuresAllowed = allowed;
    }
     
    /**
     * Turns on or off duplicate filtering. If it is on (i.e. true), then execute
     * method won't insert a molecule into the database, which was already present there.
     * @param filtering
     * @deprecated replaced by {@link #setDuplicateFiltering(int)}.
     */
	@Deprecated
    public void setDuplicateFiltering(boolean filtering) {
    	// The deprecated form always overrides the table option.
    	this.duplicateFiltering = filtering;
        isDuplicateFilteringTO = false;
    }
    
    /**
     * Turns on or off duplicate filtering. If it is on, then execute
     * method won't insert a molecule into the database, which was already present there.
     * @param duplicateFilteringOption possible values:<BR>
     * <UL> 
     * <LI>UpdateHandler.DUPLICATE_FILTERING_ON - turns duplication filtering on.</LI>
     * <LI>UpdateHandler.DUPLICATE_FILTERING_OFF - turns duplication filtering off.</LI>
     * <LI>UpdateHandler.DUPLICATE_FILTERING_TABLE_OPTION - the 
     * actual duplication filtering value is read from 
     * the table's properties (default value).</LI>
     * </UL>
     */
    public void setDuplicateFiltering(int duplicateFilteringOption) {
    	
    	// OFF and ON override the table option. TABLE_OPTION reads it right away and also reloads
    	// tableType. A missing table name or a read failure turns filtering off. Other values
    	// change nothing.
    	if (duplicateFilteringOption == DUPLICATE_FILTERING_OFF) {
    		this.duplicateFiltering = false;
            this.isDuplicateFilteringTO = false;
    	}
    	else if (duplicateFilteringOption == DUPLICATE_FILTERING_ON) {
    		this.duplicateFiltering = true;
            this.isDuplicateFilteringTO = false;
    	}
    	else if(duplicateFilteringOption == DUPLICATE_FILTERING_TABLE_OPTION) {
            this.isDuplicateFilteringTO = true;
        
            try { 
                // read the value from the database properties
                DatabaseProperties dbProp = new DatabaseProperties(conh, cartridgeMode);
                this.tableType = dbProp.getTableType(tableName);
                if (tableName == null || tableName.equals("")) {
                    this.duplicateFiltering = false;
                }  
                else {
                    this.duplicateFiltering = dbProp.isDuplicateFilteringOption(tableName);
                }
				
            }
            catch(SQLException e) {
                this.duplicateFiltering = false;
            }
    	}
    }
    
    /**
     * Also marks each read molecule as absolute stereo and adds the chiral flag.
     */
    public void setSetChiralFlag(boolean setChiralFlag) {

        this.setChiralFlag = setChiralFlag;
    }

    public boolean getSetChiralFlag() {

        return setChiralFlag;
    }

    public void setStandardizationEnabled(boolean allowed) {

        standardize = allowed;
    }

    /**
     * With import disabled, execute computes everything and runs the duplicate search, but writes
     * nothing and returns 0.
     */
    void setImportDisabled(boolean disabled) {

        doNotImport = disabled;
    }

  
    /**
     * Searches for the molecule's duplicate in the database.
     * @return Returns with the first duplicate structure's id in the database.
     * If there is no such record, then -1 is returned.
     * @throws SQLException
     */
    private int searchDuplicateID() throws SQLException {

    	logger.log(Level.FINER, "Searching for duplicates.");
    	// The search is set up once per handler and reused, and its hit limit follows the mode at
    	// that moment.
    	if (jcsearch == null) {
            if(cartridgeMode) {
                jcsearch = new JChemSearch(indexedTable, indexedColumn);
            } else {
                jcsearch = new JChemSearch();
            }
            jcsearch.setConnectionHandler(conh);
            jcsearch.setStructureTable(tableName);
            jcsearch.setRunMode(JChemSearch.RUN_MODE_SYNCH_COMPLETE);
            
            //If mode is UPDATE, then two hits needed, because the searched record
            //is already in the database, so we need to search for other duplicated record.
            int hitsNeeded = mode == UPDATE? 2 : 1;
            jcsearch.setStandardizationDisabled(true);
            jcsearch.setUsePreparedStatements(true);
            
            JChemSearchOptions jso = new JChemSearchOptions(SearchConstants.DUPLICATE);
            jso.setMaxResultCount(hitsNeeded);
            jcsearch.setSearchOptions(jso);
            
    	}
    	// Hash, generic tautomer and SMILES come from init(), so this must run after init() for
    	// the same record. The search does not standardize again.
    	jcsearch.setQueryStructure(mol);
        
        //The molecule is already standardized and the hash code was previously
        //calculated, so the precalculated values are passed to the search.
    	jcsearch.setPreCalculatedHashCode(hash);
        jcsearch.setPreCalculatedGenericTautomer(genericTautomer);
    	jcsearch.setPreCalculatedSmiles(smiles);
        
    	try { 
            jcsearch.run();
    	} catch (Exception e) {
            if(logger.isLoggable(Level.SEVERE))
                logger.throwing("UpdateHandler", "searchDuplicateID", e);
            throw new SQLException(e);
    	}
    	
    	int foundItemsCount = jcsearch.getResultCount(); 
    	// Example: hits 12 and 40 while updating 12 give 40.
    	if (mode == UPDATE) {
            for (int i = 0; i <foundItemsCount; i++) {
                int hit = jcsearch.getResult(i);
                if (hit != cd_id) {
                    return hit;
                }
            }
            return -1;
    	}
    	else {
            return (foundItemsCount > 0? jcsearch.getResult(0): -1);
    	}
    }

    /**
     * Runs updates from data entered previously. Throws SQLException
     * in case of table modification failed, or if the structure table is
     * not valid.
     * Does not return any value.
     *
     * @throws SQLException if database access error occurs or this method is
     *            called on a closed UpdateHandler
     */
    public void execute() throws SQLException {
        execute(false);
    }

    /**
     * Runs updates from data entered previously. Throws SQLException
     * in case of table modification failed, or if the structure table is
     * not valid.
     * If duplicate filtering is on and a duplicate of the molecule is found,
     * then nothing is written and the negated id of the duplicate is returned.
     *
     * @param returnLastId true if you wish to get the value of the 
     * auto-incremented cd_id in the INSERT mode. The id is also returned at
     * the first call after creating or closing the handler.
     *
     * @return generated cd_id, the previously set ID (see setID()), the
     *         negated id of a duplicate or 0
     * 
     * @throws SQLException if database access error occurs
     * or this method is called on a closed UpdateHandler
     */
    public int execute(boolean returnLastId) throws SQLException {
    	
    	// dbms type 10 is rejected before any work is done.
    	if (dbms == 10) {
    		throw new IllegalArgumentException("JChem does not support DDL and DML commands for Composite Databases.");
    	}

        // The first call after construction or close always computes the id.
        if(firstExecuteCall) {
            returnLastId = true;
            firstExecuteCall = false;
        }
        
        // Descriptors of a new row need its id.
        if ((mode == INSERT) && (descriptorNames.length > 0)) {
            returnLastId = true;
        }

        if (this.singleInsertLog) {
            //insert log after each execution.
            //returnLastId must be true, in order to log the cd_id of 
            //the inserted record.
            returnLastId = true;
        }
        
        // setInputMolecule must be paired with setStructure(String), which supplies the source
        // text stored in the row.
        if(this.inputMoleculeSet && !this.structureSourceSet) {
            throw new IllegalArgumentException("You must call setStructure(String)" + 
                    " with the source of the molecule which is set with" + 
                    " setInputMolecule(Molecule)");
        }

        try {
            init();
        } catch(UpdateHandlerException e) {
            throw new SQLException(e);
        } catch(MolFormatException e) {
            throw new SQLException(e);
        }

        // Molecules with incomplete reaction mapping will be stored in the table
        // and the cd_id of these structures in the table will be returned
        // and logged
        if(reactionMappingIncomplete) {
            returnLastId = true;
        }
        
        // Empty structures and regeneration skip the duplicate search.
        boolean emptyStrucutre = (mol == null || isEmptyStructure(mol));
        // If duplicate filtering is on, then the molecule shouldn't be inserted
        // if it was already in the table
        if (duplicateFiltering && !emptyStrucutre && !regenerateMode) {
            int id = searchDuplicateID();
            if (id != -1) {
                // A duplicate returns its id negated, for example -42 for cd_id 42. Nothing is
                // written, the counter is not raised and no log entry is made.
                return -id;
            }
    	}       
        
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, 
                   "No duplicates found or no duplicate searching. duplicateFiltering: {0}", 
                   duplicateFiltering);
        }
    	
        if (doNotImport) {
            return 0;
        }
    	
        setFields();

        if (bigLOBs.size() > 0) {
            returnLastId = true;
        }

        boolean prevCommit = true;

        // For dbms type 6 inserts that return the id, auto-commit is switched off so the insert,
        // the id lookup and the descriptor writes share one transaction. It is committed at the
        // end only if auto-commit was on before.
        if ((mode == INSERT) && returnLastId && (dbms == 6)) {
            prevCommit = con.getAutoCommit();
            con.setAutoCommit(false);
        }

        // Known in advance for INSERT_WITH_ID and UPDATE. Otherwise it is filled by one of the id
        // lookups below or left at 0.
        lastId = mode == INSERT_WITH_ID || mode == UPDATE? cd_id : 0;

        if ((mode == INSERT) && !dbOptions.isAutoIncrementProperty) {
            spoiledMax = false; // for concurrency
            int maxTest = 10;
            // Runs once, and again only while spoiledMax is set, for at most 10 attempts. A failed
            // insert sets spoiledMax, which makes closeAndPrepareIfNeeded rebuild the statement
            // and re-read MAX(cd_id). The tenth failure is rethrown. Example: max was read as 55,
            // but another writer has since stored 56 and 57. Inserting 56 fails, the re-read gives
            // 57, and the retry inserts 58.
            for (int i = 0; i == 0 || (spoiledMax && (i < maxTest)); i++) {
                // retry with a newly read max if the insert failed
                closeAndPrepareIfNeeded();
                setValuesForPstmt();
                try {
                    pstmt.executeUpdate();
                    spoiledMax = false; // now no need for more tries
                } catch(SQLException e) {
                    if ( i == (maxTest-1)) {
                        // now throw the exception
                        throw (e);
                    }
                    spoiledMax = true;
                }
            }
            // max is advanced locally after a successful insert, so the next insert through the
            // same statement uses max+1 without another SELECT MAX. It is re-read whenever the
            // statement is rebuilt.
            max = max + 1;
            lastId = max;
        } else if (((mode == INSERT) && returnLastId &&
                    (dbms == 1) && (dbOptions.isAutoIncrementProperty)) ||
                   ((mode == INSERT) && (dbms == 5) && !regenerateMode)) {
            // Takes the next sequence value first and binds it as CD_ID. ActiveFieldList rejects a
            // second CD_ID, so setFieldCdId must not have added it for this record.
            Field field = getField("CD_ID");
            lastId = getNextId(dbms);
            field.value = new Integer(lastId);
            activeFieldList.add(field);
            closeAndPrepareIfNeeded();
            setValuesForPstmt();
            pstmt.executeUpdate();
        } else {
            closeAndPrepareIfNeeded();
            setValuesForPstmt();
            pstmt.executeUpdate();
            // After an explicit-id insert on dbms type 7, the sequence is moved up past that id.
            if ((dbms == 7) && (mode == INSERT_WITH_ID)) {
                updatePostgreSequence();
            }
        }

        // Marks the row in the main table once its recalculated values are in the temporary table.
        if (mode == UPDATE && tempTableToWrite != null) {
            UpdateHandler.setPreCalculated(this.conh, this.tableName,
                                           this.cd_id, true);
        }

        // These dbms types read the generated id back after the insert, using a query prepared
        // once.
        if ((mode == INSERT) && returnLastId &&
            ((dbms == 3) ||
             (dbms == 6) || (dbms == 7) ||
             (dbms == 2) || (dbms == 8) || 
             (dbms == 9))) {
            
            lastId = getLastId(dbms);
        }

        // Needs lastId to find the row just written.
        if (bigLOBs.size() > 0) {
            try {
                UpdateHandlerOracle.updateBigLOBs(con, bigLOBs, tableName, lastId);
            } catch(IOException e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }

        if ((descriptorNames.length > 0) && !regenerateMode) {
            int id = 0;
            if (mode == UPDATE || mode == INSERT_WITH_ID) {
                id = cd_id;
            } else {
                id = lastId;
            }
            updateDescriptors(id);
        }

        if ((mode == INSERT) && returnLastId &&
            (dbms == 6)) {
            if (prevCommit == true) {
                con.commit();
            }
            con.setAutoCommit(prevCommit);
        }

        this.counter++;

        if(reactionMappingIncomplete) {
            logger.warning("WARNING: Reaction with cd_id "
                           + lastId + " could not be fully mapped.");
        }

        // Ids are buffered, and a log entry is written every 10 inserts. The remainder is flushed
        // in close through saveUpdateLogs. The local cache log is updated on every insert.
        if (this.singleInsertLog && this.loggingEnabled) {
            int cdid = (mode == INSERT_WITH_ID)? cd_id : lastId;
            final byte updateCode = 4;
            String updateType = getInsertLogString(cdid, false);
            if (updateType != null) {
                //prepare the log string.
                ArrayList newCaches = prepareStoring(conh);
                
                //store log to the server.
                storeUpdate(conh, updateType, dbms, tableName, this, 
                            this.registeredCaches);
                //update the local log cache, if new cache groups were
                //registered.
                if(newCaches != null && newCaches.size() > 0) {
                    updateLogCache.logsForNewCaches(newCaches, 
                                            this.storeUpdateLogPrepStmt);
                }
            }

            //update the local cache log.
            updateLogCache.storeUpdate(updateCode, cdid);
        }

        return lastId;
    }
    
    /**
     * Collects ids separated by ; into a log string.
     * @param cdid The id to be inserted into the log string.
     * @param forcedReturn If this parameter is true, then the method will 
     * return with the already collected string even if the ID limit is not 
     * yet reached. If it is false, then the ID limit must be reached before
     * the method returns with the collected log string.
     * @return Collected log string or null.
     */
    private String getInsertLogString(int cdid, boolean forcedReturn) {
        
        // Example: ids 5 to 14 give null nine times, then "Insert:5;6;7;8;9;10;11;12;13;14".
        // forcedReturn flushes a partial buffer, or returns null when the buffer is empty.
        if(!forcedReturn) {
            bufferedIdsNo++;
            
            if(bufferedIdsNo == 1) {
                bufferedLogString = new StringBuffer("Insert:" + cdid);
            } else {
                bufferedLogString.append(ID_SEPARATOR + cdid);
            }
        }
        
        if((forcedReturn && bufferedIdsNo > 0) ||
            bufferedIdsNo == IDS_NO_TO_BUFFER) {
            
            bufferedIdsNo = 0;
            String ret = bufferedLogString.toString();
            bufferedLogString = new StringBuffer("");
            return ret;
        } else {
            return null;
        }
    }
    
    private void checkBigLOBs() throws SQLException {
        bigLOBs = new ArrayList();
        // Checks every column, not just the active ones. Inactive fields were reset to null by
        // resetFields, so they never count as big.
        for (int x = 0; x < fields.length; x++) {

            if (isBigLOB(fields[x])) {
                fields[x].bigLOB = true;
                bigLOBs.add(fields[x]);
            } else {
                fields[x].bigLOB = false;
            }
        }
    }

    private void updateDescriptors(int id) {
        MDDBWriter writer = new MDDBWriter();
        writer.setConnectionHandler(conh);
        writer.setStructureTable(tableName);

        writer.setMDNames(descriptorNames);

        if (mode == UPDATE) {
            writer.setUpdateMode(true);
        }

        try {
            try {
                writer.put(new MolHandler(structure).getMolecule(), id);
            } catch(MolFormatException e) {
                e.printStackTrace();
            }

            writer.close();
        } catch (MDWriterException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shares lastIdPrepStmt with getLastId. The two serve different dbms types, so the statement
     * prepared first is the one reused. Unsupported types return 0 without preparing anything.
     */
    private int getNextId(int dbms) throws SQLException {

        if (lastIdPrepStmt == null) {
            String sql = null;

            if (dbms == 1) {
                sql = "SELECT " + tableName + "_SQ.NEXTVAL FROM DUAL";
            }
            else if (dbms == 5) {
                sql = "SELECT gen_id(GEN_" + tableName + "_CD_ID, 1) FROM rdb$database";
            }
            else {
                // operation not supported
                return 0;
            }

            lastIdPrepStmt = con.prepareStatement(sql);
        }

        int nextVal = 0;

        ResultSet rs = lastIdPrepStmt.executeQuery();

        try {

            if (rs.next()) {
                nextVal = rs.getInt(1);
            }
        } finally {
            rs.close();
        }

        return nextVal;
    }
    
    private int getLastId(int dbms) throws SQLException {
        if(this.lastIdPrepStmt == null) {
            String sql = null;

            if(dbms == 3) {
                sql = "SELECT LAST_INSERT_ID() AS id";
            } else if(dbms == 6) {
                sql = "SELECT IDENTITY_VAL_LOCAL() AS ID FROM " + tableName;
            } else if(dbms == 7) {
                sql = "SELECT CURRVAL('" + tableName + "_cd_id_seq')";
            } else if(dbms == 2) {
                sql = "SELECT @@IDENTITY AS NewID";
            } else if(dbms == 8) {
                sql = "CALL IDENTITY()";
            } else if(dbms == 9) {
                sql = "values IDENTITY_VAL_LOCAL()";
            } else {
                // operation not supported
                return 0;
            }

            lastIdPrepStmt = con.prepareStatement(sql);
        }
        int id= 0;
        ResultSet rs = lastIdPrepStmt.executeQuery();
        try {
            if(rs.next()) {
                id = rs.getInt(1);
            }
        } finally {
            rs.close();
        }
        return id;
    }

    /**
     * Closes the UpdateHandler and releases its resources. If logging is
     * enabled, the update logs are saved first.
     *
     * @throws SQLException if database access error occurs or this method is
     *            called on a closed UpdateHandler
     */
    public void close() throws SQLException {

        // Logs are saved only if some execute prepared a statement.
        if (pstmt != null) {
            if(this.loggingEnabled) {
                saveUpdateLogs();
            }
            pstmt.close();
        }
        
        if (this.lastIdPrepStmt != null) {
            lastIdPrepStmt.close();
        }

        if(this.storeUpdateLogPrepStmt != null) {
            storeUpdateLogPrepStmt.close();
        }
            
        if (this.jcsearch != null) {
            this.jcsearch.close();
        }
        // The next execute after close returns its id.
        firstExecuteCall = true;
    }

    /*
     * Saves logs about the updates made by this instance to the log table
     * and to the local update log cache.
     */
    public void saveUpdateLogs() throws SQLException {
        String updateType = null;
        byte cacheType = -1;
        int cacheID = -1;
        
        // Pending single-insert ids are flushed; with none buffered, nothing is logged.
        if (this.singleInsertLog) {
            updateType = getInsertLogString(-1, true);
            if (updateType == null) {
                //nothing to store.
                return;
            }
            cacheType = 4;
            cacheID = lastId;
        }
        else {
            // More than one row, or an unknown id, is logged as a change for all caches with
            // cacheID -1; a single row logs its own id. Example: three INSERT calls give code 5
            // with cacheID -1.
            if (mode == INSERT) {
                if (counter > 1 || lastId == 0) {
                    cacheType = 5;
                    updateType = UpdateLogCache.createLogInfo(cacheType, lastId, true);
                    cacheID = -1; //store it as a 'modify all caches' update.
                }
                else {
                    cacheType = 4;
                    updateType = UpdateLogCache.createLogInfo(cacheType, lastId, true);
                    cacheID = lastId;
                }
            }
            else if (mode == INSERT_WITH_ID) {
                if (counter > 1) {
                    cacheType = 5;
                    updateType = UpdateLogCache.createLogInfo(cacheType, lastId, true);
                    cacheID = -1; //store it as a 'modify all caches' update.
                }
                else {
                    cacheType = 4;
                    updateType = UpdateLogCache.createLogInfo(cacheType, cd_id, true);
                    cacheID = cd_id;
                }
            }
            else if (mode == UPDATE) {
                if (counter > 1) {
                    cacheType = 1;
                    updateType = UpdateLogCache.createLogInfo(cacheType, cd_id, true);
                    cacheID = -1; //store it as a 'modify all caches' update.
                }
                else {
                    cacheType = 0;
                    updateType = UpdateLogCache.createLogInfo(cacheType, cd_id, true);
                    cacheID = cd_id;
                }
            }

        }
        //prepare the log string.
        ArrayList newCaches = prepareStoring(conh);
        //store log to the server.
        this.storeUpdate(conh, updateType, dbms, tableName, this, 
                         registeredCaches);
        //update the local log cache, if new cache groups were registered.
        if(newCaches != null && newCaches.size() > 0) {
            updateLogCache.logsForNewCaches(newCaches, storeUpdateLogPrepStmt);
        }
        //update the local cache log.
        this.updateLogCache.storeUpdate(cacheType, cacheID);
    }
    
    private static void storeUpdate (ConnectionHandler conh, 
                                    String update, int dbms,
                                    String tableName, UpdateHandler uh,
                                    ArrayList caches) 
    throws SQLException {
        PreparedStatement pstmt = null;
        //Initialize pstmt from uh's field.
        if (uh != null) {
            pstmt = uh.storeUpdateLogPrepStmt;
        }
        Connection con = conh.getConnection();
        boolean autoCommit = false;
        //If there is at least one registered cache, then more records are
        //stored to the log table in one transaction.
        if(caches != null) {
            autoCommit = con.getAutoCommit();
            if(autoCommit) {
                con.setAutoCommit(false);
            }
        }
        
        // The log id comes from a sequence for dbms type 1 and a generator for type 5. For other
        // types it is left to the table.
        if (pstmt == null) {
            //get the name of the log table of the tableName.
            String logTableName = 
                 TableInfo.getLogTableName(tableName);

            String sql = null;
            if (dbms == 1) {
                sql = "INSERT INTO " + logTableName + " VALUES " +
                      "(" + tableName + "_USQ.NEXTVAL , ?, ?)";
            } else if (dbms == 5) {
                sql = "INSERT INTO " + logTableName + " VALUES " +
                      "(gen_id(GEN_" + logTableName + "_UPDATE_ID, 1), ?, ?)";
            } else {
                sql = "INSERT INTO " + logTableName +
                      " (update_info, cache_id) VALUES (?, ?)";
            }
            
            pstmt = con.prepareStatement(sql);
        }
        
        pstmt.setString(1, update);
        if(caches != null) {
            //an update information is added for every registered cache,
            //so that we can determine, which caches should be recalculated.
            for(int i=0; i<caches.size(); i++) {
                pstmt.setString(2, (String)caches.get(i));
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            if(autoCommit) {
                con.commit();
                con.setAutoCommit(true);
            }
            pstmt.clearBatch();
        }
        
        //save the statement for later use
        if(uh != null) {
            // The static delete path passes no handler, so its statement is closed at once.
            uh.storeUpdateLogPrepStmt = pstmt;
        } else {
            pstmt.close();
        }
    }
    
    /**
     * This method returns the elements of the newCaches argument, which are not
     * contained by the oldCaches argument.
     */
    private ArrayList getNewElements(ArrayList oldCaches, ArrayList newCaches) {
        // Example: old [A, B] and new [B, C] give [C].
        ArrayList ret = new ArrayList();
        for(int i=0; i<newCaches.size(); i++) {
            Object o = newCaches.get(i);
            if(!oldCaches.contains(newCaches.get(i))) {
                ret.add(o);
            }
        }
        return ret;
    }
        
    /**
     * Checks if the registered caches were modified since the last time,
     * and if so, reloads the list of registered caches.
     * @return the newly registered caches, or null if there are none
     * or the list was loaded for the first time.
     */
    private ArrayList prepareStoring(ConnectionHandler conh) 
    throws SQLException {
    
        DatabaseProperties dp;
        
        if(this.storedUpdateLogDbProp == null) {
            dp = new DatabaseProperties(conh, false);
            storedUpdateLogDbProp = dp;
        } else {
            dp = this.storedUpdateLogDbProp;
        }
        //Read the timestamp value from the database.        
        String dbTimestamp = dp.getProperty("cache.validity_timestamp");

        ArrayList modifiedCacheList = registeredCaches;
        ArrayList newCaches = null;
        //check if the registered caches were modified since the last time.
        if(cacheTimestamp == null ||
          (!cacheTimestamp.equals("") && !cacheTimestamp.equals(dbTimestamp))) {
            modifiedCacheList = getRegisteredCaches(conh); 
            
            if(cacheTimestamp != null) {
                newCaches = getNewElements(registeredCaches, modifiedCacheList);
            }
            //Updates the timestamp and the list of registered caches.
            cacheTimestamp = dbTimestamp;
            registeredCaches = modifiedCacheList;
        } 
        return newCaches;
    }
    
    private static ArrayList getRegisteredCaches(ConnectionHandler conh) 
    throws SQLException {
        CacheRegistrationUtil cru = new CacheRegistrationUtil(conh);
        ArrayList modifiedCacheList = cru.getRegisteredCacheIDs();
        return modifiedCacheList;
    }
    
    /**
     * Deletes from the structure table all the rows which meet the specified 
     * criteria.
     * <p> You can delete the rows by WHERE clause if you pass the WHERE clause
     * to the where argument.
     * <br> Or you can delete all the rows by passing null to the where argument. 
     * <p> The corresponding rows of the molecular descriptor tables are
     * deleted too. The delete operation is logged.
     *        
     * @param conh
     * @param tableName
     * @param where
     * @throws SQLException
     */
    public static void deleteRows(ConnectionHandler conh, String tableName,
                                   String where) throws SQLException {
        deleteRows(conh, tableName, where, true);
    }

    public static void deleteRows(ConnectionHandler conh, String tableName,
                                   String where, 
                                   boolean enableLogging) 
    throws SQLException {
        deleteRows(conh, tableName, where, false, 0, enableLogging);
    }
    
    /**
     * Deletes from the structure table the row which belongs to the argument 
     * cd_id. The delete operation is logged.
     * <p> See also deleteRows, comments there are also relevant in this case.
     * @param conh
     * @param tableName
     * @param cd_id
     * @throws SQLException
     */
    public static void deleteRow(ConnectionHandler conh, String tableName, 
                                 int cd_id) throws SQLException {
        deleteRow(conh, tableName, cd_id, true);
    }
    
    /**
     * See deleteRow above.
     * @param conh
     * @param tableName
     * @param cd_id
     * @param enableLogging
     * @throws SQLException
     */
    public static void deleteRow(ConnectionHandler conh, String tableName, 
                                 int cd_id, 
                                 boolean enableLogging) 
    throws SQLException {
        String where = "WHERE cd_id = " + cd_id;
        
        deleteRows(conh, tableName, where, true, cd_id, enableLogging);
    }
    
    /**
     * See comments at deleteRows and deleteRow above.
     * @param conh
     * @param tableName
     * @param where
     * @param singleRow
     * @param cd_id
     * @param isLoggingEnabled if it is false, then filing of the log
     * information is not made.
     * @throws SQLException
     */
    private static void deleteRows(ConnectionHandler conh, 
                                          String tableName,
                                          String where, 
                                          boolean singleRow,
                                          int cd_id,
                                          boolean isLoggingEnabled) 
    throws SQLException {

        Connection con = conh.getConnection();
        int dbms = DatabaseOptions.getDBMSType(con);

        // where must include the WHERE keyword, as deleteRow builds it. Null or empty deletes
        // every row.
        if (where == null) {
            where = "";
    	}

        // Auto-commit is switched off except for dbms type 7, so descriptor rows, structure rows
        // and the log entry are committed or rolled back together. If auto-commit cannot be read,
        // the work runs without that transaction.
        boolean toCommit = false;

        try {
            toCommit = con.getAutoCommit();
            if (toCommit && dbms != 7) {
                con.setAutoCommit(false);
            }
        } catch(SQLException e) {
            ;
        }

        MDTableHandler mdth = new MDTableHandler(conh, tableName);
        String[] mdTables = mdth.getMDTables();

        try {

            boolean byForeignKey = DatabaseOptions.usesForeignKey(dbms);
            // delete descriptortables
            if (mdTables.length > 0 && !byForeignKey) {

                // Descriptor rows are deleted explicitly only when the DBMS does not use foreign
                // keys. With a WHERE clause the matching ids are read first, and one DELETE runs
                // per descriptor table per id.
                if (where.length() > 0) { // delete by rows
                    Statement stmt = con.createStatement();

                    try {
                        String sql = "SELECT cd_id FROM " + tableName + " " +
                                     where;
                        ResultSet rs = stmt.executeQuery(sql);

                        try {
                            PreparedStatement ps[] = new PreparedStatement[mdTables.length];

                            for (int x = 0; x < mdTables.length; x++) {
                                sql = "DELETE FROM " + mdTables[x] + " WHERE cd_id=?";
                                ps[x] = con.prepareStatement(sql);
                            }

                            while (rs.next()) {
                                int id = rs.getInt(1);

                                for (int x = 0; x < ps.length; x++) {
                                    ps[x].setInt(1, id);
                                    ps[x].execute();
                                }
                            }

                            for (int x = 0; x < ps.length; x++) {
                                ps[x].close();
                            }
                        } finally {
                            rs.close();
                        }
                    } finally {
                        stmt.close();
                    }
                } else { // delete by table

                    for (int x = 0; x < mdTables.length; x++) {
                        String sql = "DELETE FROM " + mdTables[x];
                        Statement stmt = con.createStatement();

                        try {
                            stmt.execute(sql);
                        } finally {
                            stmt.close();
                        }
                    }
                }
            }
            Statement stmt = con.createStatement();

            try {
                String sql = "DELETE FROM " + tableName + " " + where;
                stmt.execute(sql);
            } finally {
                stmt.close();
            }
            
            if(isLoggingEnabled) {
                String updateString = null;
                // Single-row deletes log "Deleted:<id>"; all others log "Deletes".
                if(singleRow) {
                    updateString = "Deleted:" + cd_id;
                } else {
                    updateString = "Deletes";
                }
                storeUpdate(conh, updateString, dbms, tableName, null,
                            getRegisteredCaches(conh));
            }
            
            if (toCommit && dbms != 7) {
                con.commit();
                try {
                    con.setAutoCommit(true);
                } catch(SQLException e) {
                    ;
                }
            }
        } catch(SQLException e) {
            if(toCommit && dbms != 7) {
                try {
                    con.rollback();
                    con.setAutoCommit(true);
                } catch(SQLException e2) {
                    ;
                }
            }
            throw (e);
        }
    }

    public static String[] getStructureTables(ConnectionHandler conh)
            throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh, false);
        Vector tables = dp.getStructureTableNames();
        String[] ret = new String[tables.size()];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = (String) tables.elementAt(i);
        }

        return ret;
    }
    
    public static void createStructureTable(ConnectionHandler conh, 
                                            StructureTableOptions options)
            throws SQLException {
        
        TableInfo.createTable(conh, options);
    }

    public static void dropStructureTable(ConnectionHandler conh, 
                                          String tableName)
            throws SQLException {
        
        tableName = 
            TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
        TableInfo.deleteTable(conh, tableName);
    }

    private void updatePostgreSequence() throws SQLException {
        // Reads the id from fields[0], so CD_ID must be the first column. Example: currval 10 and
        // inserted id 25 set the sequence to 25. If currval fails, curr_id stays 0 and the
        // sequence is always set.
        int cd_id = ((Integer) fields[0].value).intValue();
        int curr_id = 0;
        Statement stmt = con.createStatement();

        try {
            ResultSet rs = stmt.executeQuery("SELECT currval('" + tableName +
                                             "_cd_id_seq')");

            try {
                rs.next();
                curr_id = rs.getInt(1);
            } finally {
                rs.close();
            }
        } catch(SQLException sqle) {
        }

        try {
            if (curr_id < cd_id) {
                stmt.execute("SELECT setval('" + tableName + "_cd_id_seq', " +
                             cd_id + ")");
            }
        } finally {
            stmt.close();
        }
    }

    private static int getSmilesSize(Connection con, String tableName) throws SQLException {
        int size = 0;
        Statement stmt = con.createStatement();

        try {
            // "WHERE 1=2" returns no rows; only the column's display size is used.
            ResultSet rs = stmt.executeQuery("SELECT cd_smiles FROM " + tableName + " WHERE 1=2");

            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                size = rsmd.getColumnDisplaySize(1);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return size;
    }

    /**
     * Recalculates the calculated fields of the structure table.
     *
     * @param ch DB connection handler
     * @param tableName name of the structure table
     * @param changeStandardization set to true if standardizer configuration is changed
     * @param standardizerConfig XML configuration of standardizers to be used
     * @param chemTermColCfg new Chemical Terms column configuration or null
     *                       if it is not modified.
     * @param tautomerDuplicateFiltering boolean value indicating if tautomer 
     *               duplicate filtering should be applied or not. If it is null,
     *               then the value of it is not changed.
     * @param pw a ProgressWriter to display the progress of the calculation.
     * @return returns true if there was no error, false if exception thrown during 
     * calculation.
     */
    public static boolean recalculateTable(ConnectionHandler ch,
                                           String tableName,
                                           boolean changeStandardization,
                                           String standardizerConfig,
                                           Map chemTermColCfg,
                                           Boolean tautomerDuplicateFiltering,
                                           ProgressWriter pw)
                                            throws UpdateHandlerException {
        return recalculateTable(ch, tableName, changeStandardization,
                                standardizerConfig, chemTermColCfg, tautomerDuplicateFiltering,
                                pw, 0);
    }

    /**
     * Recalculates the calculated fields of the structure table.
     *
     * @param ch DB connection handler
     * @param tableName name of the structure table
     * @param changeStandardization set to true if standardizer configuration is changed
     * @param standardizerConfig XML configuration of standardizers to be used
     * @param chemTermColCfg new Chemical Terms column configuration or null
     *                       if it is not modified.
     * @param tautomerDuplicateFiltering boolean value indicating if tautomer 
     *               duplicate filtering should be applied or not. If it is null,
     *               then the value of it is not changed.
     * @param pw a ProgressWriter to display the progress of the calculation.
     * @param regenerationMode the property that has to be regenerated
     * @return returns true if there was no error, false if exception thrown during 
     * calculation.
     */
    public static boolean recalculateTable(ConnectionHandler ch,
                                           String tableName,
                                           boolean changeStandardization,
                                           String standardizerConfig,
                                           Map chemTermColCfg,
                                           Boolean tautomerDuplicateFiltering,
                                           ProgressWriter pw,
                                           int regenerationMode)
                                            throws UpdateHandlerException {

        int dbms = DatabaseOptions.getDBMSType(ch);
        
        int threads = 0;
        // dbms type 4 runs regeneration with one thread.
        if (dbms == 4) {
            threads = 1;
        }
        
        try {
            Regenerator regen =
            new Regenerator(ch, tableName, changeStandardization,
                            standardizerConfig, chemTermColCfg, tautomerDuplicateFiltering,
                            pw, threads, true, regenerationMode);
            regen.run();
            return !regen.wasError;
        } catch(Exception e) {
            e.printStackTrace();
            throw new UpdateHandlerException(e);
        }
    }

    /**
     * Recalculates Special Chemical Terms columns.
     *
     * @param ch DB connection handler
     * @param tableName name of the structure table
     * @param colNames names of the Special Chemical Terms columns to recalculate
     * @param pw a ProgressWriter to display the progress of the calculation.
     * @return returns true if there was no error, false if exception thrown during 
     * calculation.
     */
    public static boolean recalculateCTColumns(ConnectionHandler ch,
                                               String tableName,
                                               String[] colNames,
                                               ProgressWriter pw)
                                                throws UpdateHandlerException {
        return recalculateCTColumns(ch, tableName, colNames,
                                    pw, 0);
    }

    /**
     * Recalculates Special Chemical Terms columns.
     *
     * @param ch DB connection handler
     * @param tableName name of the structure table
     * @param colNames names of the Special Chemical Terms columns to recalculate
     * @param pw a ProgressWriter to display the progress of the calculation.
     * @param regenerationMode the property that has to be regenerated
     * @return returns true if there was no error, false if exception thrown during 
     * calculation.
     */
    public static boolean recalculateCTColumns(ConnectionHandler ch,
                                          String tableName,
                                          String[] colNames,
                                          ProgressWriter pw,
                                          int regenerationMode)
                                                throws UpdateHandlerException {
        int dbms = DatabaseOptions.getDBMSType(ch);
        int threads = 0;
        if (dbms == 4) {
            threads = 1;
        }

        try {
            CTColumnRegenerator ctRegen =
                new CTColumnRegenerator(ch, tableName, colNames, pw, threads,
                                        regenerationMode);
            ctRegen.run();
            return !ctRegen.wasError;
        } catch(Exception e) {
            e.printStackTrace();
            throw new UpdateHandlerException(e);
        }
    }
    
    public static boolean recalculateMDTables(ConnectionHandler ch, 
                                              String tableName,
                                              ProgressWriter pw) 
    throws UpdateHandlerException, SQLException {
        MDRegenerator mdRegen = new MDRegenerator(ch, pw);
        try {
            // A null table name regenerates all tables.
            if (tableName == null) {
                mdRegen.run();
            } else {
                mdRegen.run(tableName);
            }
            return !mdRegen.wasError;
        } finally {
            mdRegen.close();
        }
    }
    
    /**
     * Recalculates the calculated fields of the structure table except the
     * Chemical Terms columns.
     *
     * @param ch DB connection handler
     * @param tableName name of the structure table
     * @param changeStandardization set to true if standardizer configuration is changed
     * @param standardizerConfig XML configuration of standardizers to be used
     * @param tautomerDuplicateFiltering boolean value indicating if tautomer 
     *               duplicate filtering should be applied or not. If it is null,
     *               then the value of it is not changed.
     * @param pw a ProgressWriter to display the progress of the calculation.
     * @return returns true if there was no error, false if exception thrown during 
     * calculation.
     */
    public static boolean recalculateWithoutCTColumns(ConnectionHandler ch,
                                          String tableName,
                                          boolean changeStandardization,
                                          String standardizerConfig,
                                          Boolean tautomerDuplicateFiltering,
                                          ProgressWriter pw)
                                            throws UpdateHandlerException {
        // The default regeneration mode here is 2, while the other recalculate methods default to
        // 0.
        return recalculateWithoutCTColumns(ch, tableName, changeStandardization,
                                           standardizerConfig, tautomerDuplicateFiltering, 
                                           pw, 2);
    }

    /**
     * Recalculates the calculated fields of the structure table except the
     * Chemical Terms columns.
     *
     * @param ch DB connection handler
     * @param tableName name of the structure table
     * @param changeStandardization set to true if standardizer configuration is changed
     * @param standardizerConfig XML configuration of standardizers to be used
     * @param tautomerDuplicateFiltering boolean value indicating if tautomer 
     *               duplicate filtering should be applied or not. If it is null,
     *               then the value of it is not changed.
     * @param pw a ProgressWriter to display the progress of the calculation.
     * @param regenerationMode the property that has to be regenerated
     * @return returns true if there was no error, false if exception thrown during 
     * calculation.
     */
    public static boolean recalculateWithoutCTColumns(ConnectionHandler ch,
                                          String tableName,
                                          boolean changeStandardization,
                                          String standardizerConfig,
                                          Boolean tautomerDuplicateFiltering,
                                          ProgressWriter pw,
                                          int regenerationMode)
                                            throws UpdateHandlerException {
        int dbms = DatabaseOptions.getDBMSType(ch);
        int threads = 0;
        if (dbms == 4) {
            threads = 1;
        }

        try {
            Regenerator regen =
            new Regenerator(ch, tableName, changeStandardization,
                            standardizerConfig, null, tautomerDuplicateFiltering,
                            pw, threads, false, regenerationMode);
            regen.run();
            return !regen.wasError;
        } catch(Exception e) {
            e.printStackTrace();
            throw new UpdateHandlerException(e);
        }
    }

    private String inputFormat = null;
    
    public RowData createRowData(String molString) throws UpdateHandlerException, 
                                                      MolFormatException {
        
        byte[] bytes = null;
        try {
            bytes = molString.getBytes("ASCII");
            return createRowData(bytes);
        } catch(UnsupportedEncodingException e) {
            // On an encoding failure, null is returned instead of a RowData.
            return null;
        }
    }

    public RowData createRowData(byte[] molString) throws UpdateHandlerException, 
                                                          MolFormatException {
        // Runs the full calculation now. The snapshot can be given to setRowData so a later
        // execute skips it. molString holds the bytes after any compression.
        structure = molString;
        init();    
        RowData rd = new RowData();
        this.rowData = null;
        rd.molString = structure;
        rd.smiles = this.smiles;
        rd.formula = this.formula;
        rd.sortableFormula = this.sortableFormula;
        rd.molWeight = this.molWeight;
        rd.hashCode = this.hash;
        rd.flags = this.flags;
        rd.fingerprint = this.fingerprint;
        rd.isMarkush = this.isMarkush;
        rd.noRingInfoInFP = this.noRingInfoInFP;
        rd.reactionMappingIncomplete = this.reactionMappingIncomplete;
        rd.markushData = this.markushData;
        rd.molecule = mol;
        rd.chemTermColValues = this.chemTermColValues;
        rd.genericTautomer = this.genericTautomer;
        rd.molName = molName;
        return rd;
    }

    public void setRowData(RowData rowData) throws SQLException {
        // Used by the next init only, then cleared.
        this.rowData = rowData;
    }

    private RowData rowData = null;
    private ArrayList bigLOBs;
    
    private boolean cartridgeMode;
    private String indexedTable;
    private String indexedColumn;
    private boolean firstExecuteCall = true;
    private boolean inputMoleculeSet = false;
    private boolean structureSourceSet = false;
    private String tempTableToWrite = null;

    public void setChemTermCalc(boolean isCalcNeeded) {
        this.chemTermCalcNeeded = isCalcNeeded;
    }
    
    void setTempTableToWrite(String tempTableName) {
        this.tempTableToWrite = tempTableName;
    }

    static boolean flagsIndicateNoRingInfoInFP(String flags) {
        // A Markush flag also means a ring-free fingerprint. Example: "rm" and "m" give true; "c"
        // and null give false.
        return flags != null &&
          (flags.indexOf(FLAG_NO_RING_INFO_IN_FP) != -1 || 
           flags.indexOf(FLAG_MARKUSH) != -1);
    }

    static void resetPreCalculatedValues(ConnectionHandler conh, 
                                         String tableName) 
    throws SQLException {
        Statement stmt = conh.getConnection().createStatement();
        try {
            stmt.executeUpdate("UPDATE " + tableName + " SET cd_pre_calculated = 0");
        } finally {
            stmt.close();
        }
    }

    static void setPreCalculated(ConnectionHandler conh, 
                                 String tableName, 
                                 int cdId,
                                 boolean value) 
    throws SQLException {
        Statement stmt = conh.getConnection().createStatement();
        try {
            stmt.executeUpdate("UPDATE " + tableName + " SET " + 
                               "cd_pre_calculated = " + (value ? "1" : "0") +
                               " WHERE cd_id=" + cdId);
        } finally {
            stmt.close();
        }
    }

    public static int getPrecalculatedRowNumber(ConnectionHandler conh, String tableName) 
    throws SQLException {
        int number = 0;
        String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE cd_pre_calculated = 1";
        Statement stmt = conh.getConnection().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                if (rs.next()) {
                    number = rs.getInt(1);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return number;
    }

}
