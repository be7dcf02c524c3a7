/*
 * Carries out chemical index operations (create, drop, truncate, alter, rebuild and statistics) on
 * behalf of database-side calls. Each entry point parses a comma-separated name=value parameter
 * string with CxOptions and checks it against whether the target table is a JChem structure table.
 * It then either runs JDBC DDL and DML against metadata tables in the index schema, or packs the
 * settings into an info object and hands it to the remote "IndexServer" found through
 * RmiDirectory. When the AdminServer property reports asynchronous indexing, create and rebuild
 * poll a LongOp built around the returned task id until the work finishes. A lazily built
 * JcMetaDataFunctions instance is shared by all methods, and update-log tables, sequences and
 * cd_hash indexes are named by adding fixed suffixes to the qualified index table name.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oresident.longop.LongOp;
import beldetia.jchem.cartridge.oresident.longop.LongOpOracleParams;
import beldetia.jchem.cartridge.oresident.longop.LongOpStatus;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.Index;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartDefaultProperties;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.tunnel.index.AlterIndexInfo;
import beldetia.jchem.cartridge.tunnel.index.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.index.MdManagementInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleResultSet;

/**
 * PLSQL functions dealing with indexing tasks.
 */
public class Indexing extends JFunctions {

    private static final JCartLogger logger = JCartLogger.getLogger(Indexing.class);

    /**
     * Name of the schema-level sequence that cleanUpMetadata drops, together with the master index
     * table, once the last index in a schema is gone.
     */
    public static final String IDXSEQ = "JCHEMIDX_SEQ";
    public static final String IDX_PARAM_STD_CONF = "STD_CONFIG";
    /**
     * Option whose value is a SQL query; getStandardizerConfiguration runs it and takes column 1
     * of the first row as the standardizer configuration, overriding STD_CONFIG.
     */
    public static final String IDX_PARAM_STD_CONF_SQL = "STD_CONF:SQL";
    /**
     * The allowed-option list in indexCreate holds the upper-cased form of this key, and the value
     * is read back as "DUPLICATEFILTERING".
     */
    public static final String IDX_PARAM_DUPFILTER = "duplicateFiltering";
    public static final String IDX_PARAM_DUPFILTER_EXCLUSIVE = "exclusiveDuplicateFiltering";
    public static final String IDX_PARAM_DUPFILTER_TAUTOMER  = "tautomerDuplicateFiltering";
    public static final String IDX_PARAM_GENTAUT_PROTCHIR = "genericTautomerProtectsChirality";
    /**
     * Used as the option name both in the allowed list and in the lookup, so an explicit value
     * replaces the session default from JCartDefaultProperties.
     */
    public static final String IDX_PARAM_SWITCH_OFF_ALL_PROTECTIONS_TDF = "swOffAllProtTdf";

    /**
     * Sub-type codes stored in the index descriptor; indexCreate and getIdxSubType map the option
     * value "fp" to 1 and everything else to 0.
     */
    public static final int IDX_SUBTYPE_STRUCTURE = 0;
    public static final int IDX_SUBTYPE_FINGERPRINT = 1;
    public static final String IDX_SUBTYPE_PROPKEY = "idxSubType";
    public static final String IDX_SUBTYPE_OPTVALUE_FINGERPRINT = "fp";

    /**
     * Insert session count option; every reader in this class defaults it to 0 when it is absent.
     */
    public static final String OPTNAME_INSERT_SESSION_COUNT = "insSessCnt";

    /**
     * Molecular descriptor option names for ALTER INDEX; indexAlterMD and hasMdOption always look
     * them up in upper case.
     */
    public static final String OPTNAME_ADDMD = "addMd";
    private static final String OPTNAME_DELMD = "delMd";
    public static final String OPTNAME_ADDMDCONF = "addMdConf";
    public static final String OPTNAME_DELMDCONF = "delMdConf";
    public static final String OPTNAME_ADD_DFLT_MDCONF = "addDfltMdConf";
    /**
     * Refresh period option; indexCreate uses 1000 when it is not given.
     */
    public static final String REFRESHPERIOD = "refreshPeriod";


    /**
     * Shared by every method through getMetaData; created on first use and kept for the rest of
     * the JVM's life.
     */
    private static JcMetaDataFunctions metaData;

    /**
     * Lazily binds the helper to the JavaStoredProcSession instance that is current at the first
     * call; later calls reuse that same object.
     */
    private static JcMetaDataFunctions getMetaData() {
        if (metaData == null){
            metaData = new JcMetaDataFunctions(JavaStoredProcSession.instance());
        }
        return metaData;
    }


    /**
     * Creates an index for an OR_STRUCTURE table or merges a JCartridge table into a chemical index.
     */
    public static String indexCreate( 	String idxSchema, String idxName, String idxPartition,
                                        String tblSchema, String tblName, String tblPartition, String colName, String param)
            throws Exception {
        // Delegates to the private overload and, for asynchronous indexing, blocks until the
        // server-side task completes, so the caller only gets control back after the index is
        // built.
        try{
            Long taskId = indexCreate(idxSchema,idxName,idxPartition,tblSchema,tblName,tblPartition,colName, param,false);
            // A null task id comes from the JChem table branch, which does no server work, so
            // there is nothing to wait for.
            if(taskId != null && isIndexingAsynch()){
                LongOpOracleParams oracleParams = new LongOpOracleParams();
                LongOp indexLongOp = getIndexLongOp(taskId, oracleParams);
                // updateStatus returns true once the operation is complete; each pass queries the
                // index server through the LongOp callbacks.
                while(!LongOpStatus.updateStatus(indexLongOp, oracleParams)){
                    // wait for finishing
                }

            }
            // Success is signalled by a null result rather than by a status string.
            return null;
        }catch (Exception e){
            // Exceptions are not rethrown here; handleTopLevelError turns them into the string
            // returned to the caller.
            return JavaStoredProcExceptionHandler.handleTopLevelError(e);
        }
    }


    /**
     * Adapts a server-side indexing task to the LongOp interface: every progress callback looks up
     * IndexServer again and queries it by the captured taskId.
     */
    private static LongOp getIndexLongOp(final long taskId, LongOpOracleParams oracleParams) {
        LongOp indexLongOp = new LongOp(){

            public boolean waitForRefresh() throws Exception {
                return getIndexServer().waitForRefresh(taskId);
            }

            public int getTotalWork() throws Exception {
                return getIndexServer().getLongopStatusTotalWork(taskId);

            }

            public int getSofar() throws Exception {
                return getIndexServer().getLongopStatusSofar(taskId);
            }

            public String getTarget() throws Exception {
                // The target reported for progress tracking is always the fixed label "INDEX".
                return "INDEX";
            }

            public String getOpName() throws Exception {
                return getIndexServer().getLongopStatusOpName(taskId);
            }

            public long getId() throws Exception {
                return taskId;
            }

            public Connection getConnection() throws Exception {
                return JavaStoredProcSession.instance().getConnection();
            }

            // Releases the server-side progress record for this task once polling has finished.
            public void dispose() throws Exception {
                getIndexServer().disposeLongop(taskId);
            }
        };
        return indexLongOp;
    }


    /**
     * Validates and collects every creation option, then takes one of two routes: for a JChem
     * table it only records metadata and returns null, otherwise it drops any index with the same
     * name, initialises metadata, commits, and submits an IndexCreateInfo whose server task id it
     * returns.
     */
    private static Long indexCreate( 	String idxSchema, String idxName, String idxPartition,
                                        String tblSchema, String tblName, String tblPartition, String colName, String param, boolean isUpdTable)
            throws Exception {

        JavaStoredProcSession session = JavaStoredProcSession.instance();
        // The option names the parser accepts; some are given in upper case and some in mixed
        // case, and the lookups further down use either spelling.
        final String[] allowedOptions =
                new String[] {
                        "JCHEMPROPERTIESTABLE",
                        "TABLESPACE",			// tablespace specification
                        "STORAGE",				// storage directive
                        "DEBUGLEVEL",			// DEBUGLEVEL
                        "ABSOLUTESTEREO",
                        "FP_SIZE",
                        "FP_BIT",
                        "PAT_LENGTH",
                        IDX_PARAM_STD_CONF,
                        IDX_PARAM_STD_CONF_SQL,
                        "REGENERATETABLE",
                        "BUILDTYPE",
                        "PASSWORD",
                        "STRUCTURALFP_CONFIG",
                        "HALTONBADFORMAT",
                        "haltOnError",
                        "TABLETYPE",
                        "STRUCTURETYPE",
                        "AUTOCALCCT",
                        "AUTOCALCCTWCN",
                        IDX_PARAM_DUPFILTER.toUpperCase(),
                        "TDF",
                        IDX_PARAM_SWITCH_OFF_ALL_PROTECTIONS_TDF,
                        "EXCLUSIVEDF",
                        IDX_SUBTYPE_PROPKEY.toUpperCase(),
                        "threadCnt",
                        OPTNAME_INSERT_SESSION_COUNT,
                        REFRESHPERIOD
                };
        // Some of the options can be defined multiple times and go by a list of values:
        final String[] repeatableOptions = new String[] {"AUTOCALCCT",
                "AUTOCALCCTWCN"};

        // Index names longer than 22 characters are refused before any option is parsed; for
        // example, a 23-character name fails here.
        if (idxName.length() > 22) {
            throw new Exception(
                    "Please, use an index name less than 23 characters long. "
                            + "The maximum length of JChem Cartridge index names is currently 22 characters.");
        }

        // Default properties table is JChemProperties in the index schema, unless
        // JCHEMPROPERTIESTABLE names another one.
        String jcptName = idxSchema+".JChemProperties";
        // The parameter string is split into options at "," and into name and value at '='; the
        // last argument lists the options that collect several values.
        CxOptions jcOptions =
                new CxOptions(allowedOptions, repeatableOptions, param, ",", '=');

        String s = jcOptions.getStringValue("JCHEMPROPERTIESTABLE");
        if (s != null) {
            jcptName = s;
            int dotPos = jcptName.indexOf('.');
            // An unqualified table name is prefixed with the real session user, so "MYPROPS"
            // becomes "<realuser>.MYPROPS", while "S.MYPROPS" is kept as given.
            if (dotPos == -1) {
                jcptName = JavaStoredProcSession.instance().getRealUser() + "." + jcptName;
            }
        }

        // This flag controls most of what follows: many options are rejected for JChem tables, and
        // it selects the metadata-only branch further down.
        boolean isJChemTable = JcMetaDataFunctions.getJspInstance().isJChemTable(jcptName, tblSchema+"."+tblName);
        int idxSubType = IDX_SUBTYPE_STRUCTURE;
        // Only the value "fp", in any letter case, selects the fingerprint sub-type; any other
        // value keeps the structure sub-type, and any value at all is refused for JChem tables.
        String idxSubTypeString = jcOptions.getStringValue(IDX_SUBTYPE_PROPKEY);
        if(idxSubTypeString != null){
            if (isJChemTable) {
                throw new IllegalArgumentException(IDX_SUBTYPE_PROPKEY + "is not supported with JChem structure tables");
            }

            if (idxSubTypeString.toLowerCase().equals(IDX_SUBTYPE_OPTVALUE_FINGERPRINT)) {
                idxSubType = IDX_SUBTYPE_FINGERPRINT;
            }
        }
        if (logger.isDebugEnabled())  {
            logger.debug("idxSubType="+idxSubType);
        }
        // Starts from the library default and may be replaced below by an explicit ABSOLUTESTEREO
        // option.
        boolean absoluteStereo = jcOptions.getBoolValue("absoluteStereo", JChemProperties.ABSOLUTE_STEREO_DEFAULT);
        boolean swoffAllTatuomerProtections;
        // An explicit switch-off option wins; otherwise the session's default property decides.
        if(jcOptions.containsOptionName(IDX_PARAM_SWITCH_OFF_ALL_PROTECTIONS_TDF)){  //Index parameter overrides the default property
            swoffAllTatuomerProtections = jcOptions.getBoolValue(IDX_PARAM_SWITCH_OFF_ALL_PROTECTIONS_TDF, 
				JChemProperties.SWITCH_OFF_ALL_TAUTOMER_PROTECTIONS_DEFAULT);
        }else{
        	swoffAllTatuomerProtections = JCartDefaultProperties.getInstance(JavaStoredProcSession.instance())
        	        .isSwitchOffAllProtectionsTdf();
        }

        // Default values for every option:
        String tablespaceName = null;
        String storageClose = null;

        // TABLESPACE and STORAGE only affect the separate index table, so both are refused for
        // JChem tables.
        s = jcOptions.getStringValue("TABLESPACE");
        if (s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The TABLESPACE parameter can not be  specified with JChem tables");
            }
            tablespaceName = s;
        }

        s = jcOptions.getStringValue("STORAGE");
        if (s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The STORAGE parameter can not be  specified with JChem tables");
            }
            storageClose = s;
        }

        // The value is parsed only when the option is present, with the earlier default as
        // fallback.
        s = jcOptions.getStringValue("ABSOLUTESTEREO");
        if (s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The absoluteStereo parameter can not be  specified with JChem tables");
            }
            absoluteStereo = jcOptions.getBoolValue("ABSOLUTESTEREO", absoluteStereo);
        }

        // -1 marks a fingerprint setting as not given; fp_size stays -1 unless FP_SIZE is present,
        // which later turns fp_props into null.
        int fp_size = -1;
        int fp_bit = -1;
        int pat_length = -1;
        String structFpConfig = null;
        int debug = 0;

        String sFpSize = jcOptions.getStringValue("FP_SIZE");
        String sFpBit = jcOptions.getStringValue("FP_BIT");
        String sPatLength = jcOptions.getStringValue("PAT_LENGTH");
        // FP_BIT or PAT_LENGTH require all three settings, while FP_SIZE alone is accepted; for
        // example "FP_SIZE=16,FP_BIT=2" fails here, but "FP_SIZE=16" passes.
        if ((sFpBit!=null && (sFpSize==null || sPatLength==null)) ||
                (sPatLength!=null && (sFpSize==null || sFpBit==null))) {
            throw new Exception("If FP_BIT or PAT_LENGTH are specified, "
                    + "all three fingerprint properties should be specified.");
        }
        if (sFpSize != null) {
            if (isJChemTable) {
                throw new Exception("Index is being creating on a JChem structure table. "
                        + "Fingerprint properties cannot be defined in the parameters string.");
            }

            // Non-numeric values make Integer.parseInt throw NumberFormatException, which aborts
            // the creation.
            fp_size = Integer.parseInt(sFpSize);
            if (sFpBit != null) {
                fp_bit = Integer.parseInt(sFpBit);
            }
            if (sPatLength != null) {
                pat_length = Integer.parseInt(sPatLength);
            }
        }

        // Resolves the standardizer configuration from defaults, STD_CONFIG or STD_CONF:SQL, and
        // refuses both options for JChem tables.
        String stdConfig = getStandardizerConfiguration(jcOptions,isJChemTable);

        s = jcOptions.getStringValue("REGENERATETABLE");
        // Only the value "true", in any case, triggers regeneration, and only JChem tables may ask
        // for it.
        if (s != null && s.equalsIgnoreCase("true")) {
            if (!isJChemTable) {
                throw new IllegalArgumentException("The option REGENERATETABLE can be specified "
                        + "only with a JChem generated tabel.");
            }

            try {
                // A version check that passes leaves the table as it is; an exception whose
                // message contains "regenerate" starts regeneration through the tunnel, and any
                // other exception is rethrown.
                checkTableVersion(JavaStoredProcSession.instance(), jcptName, tblSchema+"."+tblName);
            } catch (Exception e) {
                if (e.getMessage().indexOf("regenerate") == -1)
                    throw e;
                //
                // Old jcb table found, regenerate
                //
                JcTableInfo jcTableInfo = new JcTableInfo();
                jcTableInfo.tableName = tblSchema+"."+tblName;
                jcTableInfo.jcPropTableName = jcptName;
                jcTableInfo.sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
                jcTableInfo.operation = JcTableInfo.REGENERATE;
                // The REGENERATE request is sent through the inherited RMI tunnel, carrying the
                // table, its properties table and the current session.
                getRmiTunnel().process(jcTableInfo);
            }
        }

        s = jcOptions.getStringValue("STRUCTURALFP_CONFIG");
        if (s != null) {
            if (isJChemTable) {
                throw new Exception("Index is being creating on a JChem structure table. "
                        + "Configuration for structural keys cannot be defined as an index parameter.");
            }

            structFpConfig = s;
        }

        String[] ctArray = null;
        // AUTOCALCCT is repeatable, so the parser returns all of its values as a list, or null
        // when the option is absent.
        ArrayList ctlist = jcOptions.getValueList("AUTOCALCCT");
        if (ctlist != null) {
            if(isJChemTable) {
                failUnsupportedJcbTableParam("AUTOCALCCT");
            }
            ctArray = new String[ctlist.size()];
            ctlist.toArray(ctArray);
        }

        String[] ctWcnArray = null;
        ArrayList ctWcnList = jcOptions.getValueList("AUTOCALCCTWCN");
        if (ctWcnList != null) {
            if(isJChemTable) {
                failUnsupportedJcbTableParam("AUTOCALCCTWCN");
            }
            ctWcnArray = new String[ctWcnList.size()];
            ctWcnList.toArray(ctWcnArray);
        }

        // The filtering flags are combined with bitwise OR, so plain and tautomer duplicate
        // filtering can both be on at once.
        int duplicateFilteringFlags = IndexingInfo.DUPLICATE_FILTERING_NONE;
        boolean duplicateFiltering = jcOptions.getBoolValue("DUPLICATEFILTERING", false);
        if (duplicateFiltering) {
            // Exception will be thrown for JChem-generated tables...
            if(isJChemTable) {
                failUnsupportedJcbTableParam("DUPLICATEFILTERING");
            }
            duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_ON;
        }

        // Tautomer duplicate filtering is enabled on its own and does not depend on
        // duplicateFiltering.
        boolean tautomerDuplicateFiltering = jcOptions.getBoolValue("TDF", false);
        if (tautomerDuplicateFiltering) {
            // Exception will be thrown for JChem-generated tables...
            if(isJChemTable) {
                failUnsupportedJcbTableParam("TDF");
            }
            duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_TAUTOMER;
        }

        boolean uniqueLikeDuplicateFiltering = jcOptions.getBoolValue("EXCLUSIVEDF", false);
        if(duplicateFiltering && isJChemTable) {
            failUnsupportedJcbTableParam("EXCLUSIVEDF");
        }

        // The exclusive flag is added only when plain duplicate filtering is also on; EXCLUSIVEDF
        // on its own changes nothing.
        if(duplicateFiltering && uniqueLikeDuplicateFiltering){
            duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_EXCLUSIVE;
        }

        // Defaults to "true"; haltOnBadFormat is read first and haltOnError second, so haltOnError
        // wins when both are given.
        String haltOnError = "true";
        haltOnError = jcOptions.getStringValue("haltOnBadFormat", haltOnError);
        haltOnError = jcOptions.getStringValue("haltOnError", haltOnError);

        // tableType takes precedence; structureType is consulted only when tableType is absent,
        // and the chosen value is sent to the server as tableTypeString.
        String tableTypeString = jcOptions.getStringValue("tableType");
        if(tableTypeString != null) {
            if(isJChemTable && isJChemTable){
                throw new Exception("In the case of JChem structure tables, table type should be specified during table creation.");
            }
        }
        if(tableTypeString == null) {
            tableTypeString = jcOptions.getStringValue("structureType");
            if(tableTypeString != null) {
                if(isJChemTable && isJChemTable){
                    throw new Exception("In the case of JChem structure tables, structure type should be specified during table creation.");
                }
            }
        }

        // JChem tables must pass the version check before any metadata is written for them.
        if(isJChemTable){
            checkTableVersion(session, jcptName, tblSchema+"."+tblName);
        }



        //
        // JChem table
        //
        if (isJChemTable) {
            // JChem table branch: no index table is built; the method only records ownership in
            // the master table and returns null, so the public caller does not wait.
            getMetaData().initMetadataMaybe(idxSchema);

            // Registers the cache identifiers for the user, owner and properties table with the
            // AdminServer before the index is recorded.
            registerCacheIds(JavaStoredProcSession.instance().getUserInfo(), JavaStoredProcSession.instance().getJccOwner(), jcptName);
            
            //
            // Record which .jcp table owns the index
            //
            String idxQName = JcMetaDataFunctions.getJspInstance().getIdxQName(idxSchema,idxName,idxPartition);
            // Master properties are keyed by the qualified index name,
            // "<idxQName>.JChemProperties" and "<idxQName>.debuglevel"; debug is written as 0
            // since nothing above assigns it.
            getMetaData().setMasterProperty(idxSchema, idxQName+".JChemProperties",jcptName);

            getMetaData().setMasterProperty(idxSchema, idxQName+".debuglevel",""+debug);

            //
            // Test table
            //
            try {
                // Reading fingerprint.numberOfBits confirms that the table is registered in the
                // properties table; any failure is reported as a RuntimeException naming both
                // tables.
                getMetaData().getJChemPropertyForIndex(jcptName, tblSchema+"."+tblName, true, "fingerprint.numberOfBits");
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                String msg = tblName+" is not a valid JChem table, it is not registered in "+jcptName+". ["+ex.getMessage()+"]";
                System.err.println(msg);
                throw new RuntimeException(msg);
            }
        }

        // The first entry is FP_SIZE multiplied by 32, so FP_SIZE=16 gives 512, followed by FP_BIT
        // and PAT_LENGTH as given (-1 if absent).
        int[] fp_props = new int[] {fp_size * 32, fp_bit, pat_length};
        if (fp_size == -1) {
            fp_props = null;
        }

        // Removes any existing index of the same name before creating it again; indexDrop returns
        // at once when the schema has no master table yet.
        indexDrop(idxSchema, idxName, idxPartition, tblSchema, tblName);
        getMetaData().initMetadataMaybe(idxSchema);
        if (logger.isDebugEnabled()) {
            logger.debug("Meta data intialized");
        }

        // Commits the drop and the metadata initialisation, so the changes are durable and visible
        // to other sessions before the index server is called.
        JavaStoredProcSession.instance().getConnection().commit();
        if (idxSubType == IDX_SUBTYPE_FINGERPRINT && tableTypeString != null) {
            throw new IllegalArgumentException("idxSubType cannot be specified with neither the tableType nor the structureType option.");
        }

        SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();

        // Defaults: threadCnt 0, insert session count 0, refresh period 1000.
        int threadCount = jcOptions.getIntValue("threadCnt", 0);
        int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);
        int refreshPeriod = jcOptions.getIntValue(REFRESHPERIOD, 1000);

        // Every validated setting goes into one IndexCreateInfo; fp_props, ctArray and ctWcnArray
        // may be null when their options were not given.
        IndexCreateInfo info = new IndexCreateInfo(tblSchema, tblName, idxSchema, idxName, idxPartition, null, idxSubType,
                jcptName, sessionInfo, getUserAssignedOpId(jcOptions), threadCount, colName, duplicateFilteringFlags,
                swoffAllTatuomerProtections, insertSessionCount, tablespaceName, stdConfig, fp_props, tblPartition,
                structFpConfig, absoluteStereo, storageClose, haltOnError, tableTypeString, ctArray, ctWcnArray, refreshPeriod);
        if (logger.isDebugEnabled()) {
            logger.debug("About to call getIndexServer().createIndex(info) with "+info);
        }
        // The returned task id is what the public indexCreate polls when indexing is asynchronous.
        Long taskId = getIndexServer().createIndex(info);
        if (logger.isDebugEnabled()) {
            logger.debug("Call getIndexServer().createIndex(info) returned");
        }
        return taskId;
    }

    /**
     * Always throws; used as a one-line guard for options that JChem tables do not accept.
     */
    private static void failUnsupportedJcbTableParam(String param){
        throw new IllegalArgumentException(param+" not supported for JCB tables");
    }


    /**
     * Looks up the AdminServer through RmiDirectory on each call and forwards the registration to
     * it.
     */
    private static void registerCacheIds(UserInfo userInfo, String jccOwner, String jchemPropertiesTableName) throws Exception {
    	Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
    	admin.registerCacheIds(userInfo, jccOwner, jchemPropertiesTableName);
    }


    /**
     * Called when there are no more indexes; drops the index metadata objects of the schema.
     */
    private static void cleanUpMetadata(String idxSchema) throws Exception {
        // Drops the master index table, the JCHEMIDX_SEQ sequence and jc_idx_udop in that order;
        // if the master table is already gone, the method stops at once and the other two are left
        // in place.
        String stmt = "DROP TABLE " + getMetaData().getMasterIdxTableName(idxSchema);

        try {
            getMetaData().execDDLStatement(stmt);
        }catch(SQLException sqlE){
            if(sqlE.getErrorCode() == 942){ // table does not exist
                return;
            }else{
                throw sqlE;
            }
        }

        // A missing sequence is ignored so that jc_idx_udop is still dropped; any other SQL error
        // stops the cleanup.
        try{
            stmt = "DROP SEQUENCE " + idxSchema + "." + IDXSEQ;
            getMetaData().execDDLStatement(stmt);
        }catch(SQLException sqlE){
            if(sqlE.getErrorCode() == 2289){ // sequence does not exist
                // nothing to drop here, continue with the remaining objects
            }else{
                throw sqlE;
            }
        }

        try {
            stmt = "drop table " + idxSchema + ".jc_idx_udop";
            getMetaData().execDDLStatement(stmt);
        } catch (SQLException sqlE) {
            if (sqlE.getErrorCode() == 942) {
                // table does not exist
                return;
            } else {
                throw sqlE;
            }
        }
    }


    /**
     * Convenience overload that uses the shared metadata helper.
     */
    public static void dropUpdateLogTable(String logTableName) throws Exception {
        dropUpdateLogTable(getMetaData(), logTableName);
    }


    /**
     * Dropping a table that does not exist counts as success; any other SQL error is rethrown.
     */
    public static void dropUpdateLogTable(JcMetaDataFunctions metaData, String logTableName) throws Exception {
        String sql = "DROP TABLE " + logTableName;
        try {
            metaData.execDDLStatement(sql);
        }catch(SQLException sqle){
            if(sqle.getErrorCode() != 942) { // table does not exist
                throw sqle;
            }
        }
    }


    /**
     * Generate update log table name from the QUALIFIED (including schema name) index table name
     * @param idxTableQName schemaname.indextablename
     * @return update log table name
     */
    public static String generateUpdateLogTableName(String idxTableQName) {
        // Appends "_UL", for example "S.IDXTBL" becomes "S.IDXTBL_UL".
        return idxTableQName + "_UL";
    }


    public static void createUpdateLogSequence(String idxTableQName) throws Exception {
        createUpdateLogSequence(getMetaData(), idxTableQName);
    }


    public static void createUpdateLogSequence(JcMetaDataFunctions metaData, String idxTableQName) throws Exception {
        // Sequence starts at 1 and steps by 1; failures, including an already existing sequence,
        // are passed on to the caller.
        String sql = "CREATE SEQUENCE " + generateUpdateLogSeqName(idxTableQName) + " INCREMENT BY 1 START WITH 1";
        metaData.execDDLStatement(sql);
    }


    /**
     * A missing sequence counts as success; any other SQL error is rethrown.
     */
    static void dropUpdateLogSequence(String logTableSeqName) throws Exception {
        String sql = "DROP SEQUENCE " + logTableSeqName;
        try {
            getMetaData().execDDLStatement(sql);
        }catch(SQLException sqle){
            if(sqle.getErrorCode() != 2289) { // sequence does not exist
                throw sqle;
            }
        }
    }


    public static String generateUpdateLogSeqName(String idxTableQName) {
        // Appends "_USQ", for example "S.IDXTBL" becomes "S.IDXTBL_USQ".
        return idxTableQName + "_USQ";
    }

    /**
     * Finishing an index table here consists only of adding the cd_hash index, in the table's own
     * tablespace if one was set.
     */
    public static void completeIndexTable(JcMetaDataFunctions metaData, IndexCreateInfo ii) throws Exception {
        createCdHashIndex(metaData, ii.getIndexTableQName(), ii.getTablespaceName());
    }


    public static void createCdHashIndex(JcMetaDataFunctions metaData, String indexTableQName, String tablespaceName) throws Exception {
        // The index is named by appending "hx" to the table name, so "S.IDXTBL" gets "S.IDXTBLhx"
        // on its cd_hash column; removeCdHashIndex relies on the same naming.
        String stmt =
                "CREATE INDEX " + indexTableQName + "hx ON " +
                        indexTableQName + "(cd_hash)";
        if (tablespaceName != null) {
            stmt += " tablespace " + tablespaceName;
        }
        metaData.execDDLStatement(stmt);
    }


    public static void removeCdHashIndex(JcMetaDataFunctions metaData, String idxTblQName) throws Exception {
        String stmt = "DROP INDEX " + idxTblQName + "hx";
        metaData.execDDLStatement(stmt);
    }


    /**
     * Always throws UnsupportedOperationException, whatever the arguments are.
     */
    public static int exchangePartitions(
            String localIdxSchema, String localIdxName, String localIdxPartition,
            String globalIdxSchema, String globalIdxName) throws Exception {
        throw new UnsupportedOperationException(
                "ALTER TABLE EXCHANGE PARTITION is not supported with the INCLUDING INDEXES CLAUSE");
    }


    /**
     * Removes an index in order: its molecular descriptors on the server, then its own table,
     * sequence and update-log objects, then cached properties, then its master-table rows, and
     * finally the schema metadata if no index remains. Returns 0 on success.
     */
    public static int indexDrop(
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName)
            throws Exception {

        if (logger.isDebugEnabled()) {
            logger.debug("Dropping index: idxSchema="+idxSchema+", "+
                    "idxName="+idxName+", "+
                    "idxPartition="+idxPartition+", "+
                    "tblSchema="+tblSchema+", "+
                    "tblName="+tblName);
        }

        PreparedStatement ps = null;
        OracleResultSet rset = null;


        String masterTable = getMetaData().getMasterIdxTableName(idxSchema);

        // Without a master table the schema has no indexes, so there is nothing to drop.
        if (!getMetaData().tableExists(masterTable)) {
            if (logger.isDebugEnabled()) {
                logger.debug("indexDrop: no indexes yet");
            }
            return 0;
        }

        // A null index table name means the index lives on a JChem table; the base table name then
        // stands in for it so the property patterns below have a value.
        String idxTableQName = JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema,idxName,idxPartition);
        boolean isJChemTable = false;
        if (idxTableQName == null) {
            isJChemTable = true;
            idxTableQName = tblSchema + "." + tblName;
        }

        String jcptName = null;
        try {
            // Errors are printed and rethrown so the drop aborts before anything has been removed.
            jcptName = getMetaData().getPropertyTableName(idxSchema, idxName, idxPartition);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("indexDrop: jcptName="+jcptName);
        }

        JCartIndexDescriptor idxDesc = null;
        // The descriptor is fetched only when a properties table is registered; the server deletes
        // all molecular descriptors before any table is dropped.
        if (null != jcptName) {
            idxDesc = JCartIndexDescriptor.get(
                    JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition, tblSchema, tblName, null);
            SessionInfo uInfo = JavaStoredProcSession.instance().getSessionInfo();
            MdManagementInfo info =  new MdManagementInfo(idxDesc, uInfo, null, 0, null);
            getIndexServer().deleteAllMolDesc(info);
        }

        // The table, its "_SQ" sequence and the update-log objects belong to the index only for
        // non-JChem tables; each drop ignores objects that are already missing.
        if (!isJChemTable) {
            try {
                getMetaData().execDDLStatement("DROP TABLE "+idxTableQName + " CASCADE CONSTRAINTS");
                logger.warning("Index table "+idxTableQName+" has been dropped.");
            } catch (SQLException sqle) {
                if (sqle.getErrorCode() != 942) {// table does not exist
                    throw sqle;
                }
            }

            try {
                getMetaData().execDDLStatement("DROP SEQUENCE "+idxTableQName+"_SQ");
            } catch (SQLException sqle){
                if (sqle.getErrorCode() != 2289) {// sequence does not exist
                    throw sqle;
                }
            }

            // With a descriptor the update-log names come from it; otherwise the default suffix
            // naming is assumed.
            if (idxDesc==null) {
                // no index desc, try default table naming
                dropUpdateLogTable(generateUpdateLogTableName(idxTableQName));
                dropUpdateLogSequence(generateUpdateLogSeqName(idxTableQName));
            } else {
                // have index desc
                dropUpdateLogTable(idxDesc.getUpdateLogTableName());
                dropUpdateLogSequence(idxDesc.getUpdateLogSeqName());
            }
        }

        // Removes cached properties for this index table; for "s.t" the patterns are
        // "%idxtable.S.T.%" and "update.S.T.%".
        if (jcptName != null && !isJChemTable) {
            // remove cached properties
            String stmt =
                    "DELETE " + jcptName + " WHERE prop_name LIKE ? OR prop_name LIKE ?";

            ps = JavaStoredProcSession.instance().prepareStatement(stmt);

            try {
                ps.setString(1, "%idxtable."+idxTableQName.toUpperCase()+".%");
                ps.setString(2, "update."+idxTableQName.toUpperCase()+".%");
                ps.execute();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // The statement is closed whether or not the delete succeeded, and ps is reset so
                // later steps start fresh.
                JavaStoredProcSession.instance().close(null, ps);
                ps = null;
            }

        }

        // remove entry from table of indexes
        String stmt =
                "DELETE " + masterTable + " WHERE prop_name LIKE ?";

        // Master-table properties are keyed by the upper-cased "schema.index." prefix, for example
        // "SCH.IDX.%".
        String propNameLike = (idxSchema+"."+idxName).toUpperCase() + ".%";
        try {
            ps = JavaStoredProcSession.instance().prepareStatement(stmt);
            ps.setString(1, propNameLike);
            ps.execute();
        } finally {
            JavaStoredProcSession.instance().close(null, ps);
            ps = null;
        }

        // If table of indices is empty, drop the table
        stmt =
                "SELECT count(*) FROM "+masterTable;
        // When the last index entry is gone, cleanUpMetadata also drops the master table itself
        // and the schema-level objects.
        try {
            ps = JavaStoredProcSession.instance().prepareStatement(stmt);
            rset = (OracleResultSet)ps.executeQuery();
            rset.next();
            if (rset.getInt(1) == 0) {
                cleanUpMetadata(idxSchema);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Error while dropping index");
            throw ex;
        } finally {
            JavaStoredProcSession.instance().close(rset, ps);
            ps = null;
        }

        return 0;
    }


    /**
     * Empties a non-JChem index through the index server; JChem tables are left untouched and 0 is
     * returned.
     */
    public static int indexTruncate(
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName)
            throws Exception {
        // Uses the current DbSession instead of JavaStoredProcSession to build the descriptor and
        // session info.
        DbSession dbSession = DbSessionBase.getCurrent();
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(dbSession, idxSchema, idxName, idxPartition, tblSchema, tblName, null);

        if (idxDesc.isJChemTable()) {
            return 0;
        }

        IndexingInfo ii = new IndexingInfo(idxDesc, dbSession.getSessionInfo(), null, 1, null, null, 1);
        getIndexServer().truncateIndex(ii);

        return 0;
    }


    /**
     * Looks up the RMI server by name on every call; nothing is cached in this class.
     */
    private static Index getIndexServer() throws Exception {
        return (Index)RmiDirectory.instance().getServer("IndexServer");
    }

    public static int indexAlter(
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String tblPartition,
            String colName, String params, int alterOption)
            throws Exception {

        // The public entry simply forwards every argument unchanged.
        return indexAlterUc(idxSchema, idxName, idxPartition, tblSchema, tblName, tblPartition, colName, params, alterOption);

    }

    /**
     * Dispatches on alterOption: 0 changes index parameters, 1 returns -1, 2 rebuilds, and 5 or
     * any other value throws IllegalArgumentException.
     */
    private static int indexAlterUc(
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String tblPartition,
            String colName, String params, int alterOption)
            throws Exception {

        switch (alterOption) {
            case 0: {
                // The add/del auto-calc options are repeatable, so each one can list several
                // values.
                String[] allowedOptions = new String[]{
                        "resumeIndexUpdate",
                        "addAutoCalcCt", "delAutoCalcCt",
                        "addAutoCalcCtWcn", "delAutoCalcCtWcn",
                        OPTNAME_ADDMD, OPTNAME_DELMD, OPTNAME_ADDMDCONF, OPTNAME_DELMDCONF, OPTNAME_ADD_DFLT_MDCONF,
                        REFRESHPERIOD
                        };
                // Options that may occur multiple times with value assignments;
                // a list of values is associated with them
                String[] repeatebleOptions = new String[]{
                        "addAutoCalcCt", "delAutoCalcCt",
                        "addAutoCalcCtWcn", "delAutoCalcCtWcn"
                };
                CxOptions jcOptions =
                        new CxOptions(allowedOptions, repeatebleOptions, params, ",", '=');
                // The descriptor decides whether the index is on a JChem table; JChem tables
                // refuse every auto-calc change below.
                JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                        idxSchema, idxName, idxPartition, tblSchema, tblName, colName);

                boolean isJChemTable = idesc.isJChemTable();

                SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();

                int threadCount = jcOptions.getIntValue("threadCnt", 0);
                int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);

                String[] addCts = null;
                String[] delCts = null;
                String[] addCtsWcn = null;
                String[] delCtsWcn = null;

                List addCtList = jcOptions.getValueList("addAutoCalcCt");
                if (addCtList != null) {
                    if (isJChemTable) {
                        failUnsupportedJcbTableParam("addAutoCalcCt");
                    }
                    // An option given with an empty value list leaves its array null, the same as
                    // an option that is absent.
                    if (addCtList.size() > 0) {
                        addCts = new String[addCtList.size()];
                        addCtList.toArray(addCts);
                    }
                }

                List delCtList = jcOptions.getValueList("delAutoCalcCt");
                if (delCtList != null) {
                    if (isJChemTable) {
                        failUnsupportedJcbTableParam("delAutoCalcCt");
                    }
                    if (delCtList.size() > 0) {
                        delCts = new String[delCtList.size()];
                        delCtList.toArray(delCts);
                    }
                }

                List addCtWcnList = jcOptions.getValueList("addAutoCalcCtWcn");
                if (addCtWcnList != null) {
                    if (isJChemTable) {
                        failUnsupportedJcbTableParam("addAutoCalcCtWcn");
                    }
                    if (addCtWcnList.size() > 0) {
                        addCtsWcn = new String[addCtWcnList.size()];
                        addCtWcnList.toArray(addCtsWcn);
                    }
                }

                List delCtWcnList = jcOptions.getValueList("delAutoCalcCtWcn");
                if (delCtWcnList != null) {
                    if (isJChemTable) {
                        failUnsupportedJcbTableParam("delAutoCalcCtWcn");
                    }
                    if (delCtWcnList.size() > 0) {
                        delCtsWcn = new String[delCtWcnList.size()];
                        delCtWcnList.toArray(delCtsWcn);
                    }
                }

                // haltOnError is fixed to "true" for parameter changes; the delete arrays come
                // before the add arrays in the constructor.
                AlterIndexInfo aii = new AlterIndexInfo(
                        idesc, sessionInfo,
                        getUserAssignedOpId(jcOptions), threadCount,
                        "true",
                        null, insertSessionCount,
                        delCts, addCts, delCtsWcn, addCtsWcn);
                // Order matters: the server change runs first, then the update log is truncated,
                // the update counter is incremented, and the molecular descriptor options are
                // applied last.
                getIndexServer().alterIndex(aii);

                truncateUpdateLogTable(aii);
                incrementUpdateCounter(idesc.getIdxTableQName(), idesc.getJcptName(), false);
                indexAlterMD(idesc, params, alterOption, idesc.getJcptName(), idesc.isJChemTable(), jcOptions);

                return 0;
            }
            case 1:
                // Option 1 needs no work and is answered with -1.
                return -1;
            case 2:
                return indexRebuild(idxSchema, idxName, idxPartition, tblSchema, tblName, colName, params);
            case 5:
                throw new IllegalArgumentException("Illegal option for ALTER INDEX: AlterIndexUpdBlockRefs");
            default:
                throw new IllegalArgumentException("Illegal option for ALTER INDEX: " + alterOption);
        }
    }


    /**
     * Accepts any IndexingInfo, including the AlterIndexInfo passed by indexAlterUc, and forwards
     * it to the IndexServer.
     */
    private static void truncateUpdateLogTable(IndexingInfo ii) throws Exception {
        Index index = (Index) RmiDirectory.instance().getServer("IndexServer");
        index.truncateUpdateLogTable(ii);
    }


    /**
     * Applies the molecular descriptor options in a fixed order: default configuration, add,
     * delete, add configuration, delete configuration. Each option present sends its own request,
     * and the method returns 0.
     */
    private static int indexAlterMD(
            JCartIndexDescriptor idxDesc,
            String params,
            int alterOption,
            String jc_name,
            boolean isJChemTable,
            CxOptions jcOptions)
            throws Exception {


        // On a JChem table, any descriptor option aborts before a single request is sent.
        if (isJChemTable && hasMdOption(jcOptions)) {
            throw new UnsupportedOperationException("Molecular Descriptor administriation is currently not " +
                    "supported through this interface.");
        }

        // The value passed to the server is the option's own string, which locates the settings to
        // use.
        String s = jcOptions.getStringValue(OPTNAME_ADD_DFLT_MDCONF.toUpperCase());
        if (s != null) {
            SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
            int threadCount = jcOptions.getIntValue("threadCnt", 0);
            int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);
            CreateMolDescInfo info =  new CreateMolDescInfo(idxDesc, sessionInfo,
                    getUserAssignedOpId(jcOptions), threadCount, insertSessionCount, s);
            getIndexServer().createMdWithDefaultSettings(info);
        }

        s = jcOptions.getStringValue(OPTNAME_ADDMD.toUpperCase());
        if (s != null) {
            addMd(idxDesc, jcOptions, s);
        }

        s = jcOptions.getStringValue(OPTNAME_DELMD.toUpperCase());
        if (s != null) {
            SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
            int threadCount = jcOptions.getIntValue("threadCnt", 0);
            MdManagementInfo info = new MdManagementInfo(idxDesc, sessionInfo,
                    getUserAssignedOpId(jcOptions), threadCount, s);
            getIndexServer().deleteMolDesc(info);
        }

        s = jcOptions.getStringValue(OPTNAME_ADDMDCONF.toUpperCase());
        if (s != null) {
            SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
            int threadCount = jcOptions.getIntValue("threadCnt", 0);
            MdManagementInfo info = new MdManagementInfo(idxDesc, sessionInfo,
                    getUserAssignedOpId(jcOptions), threadCount, s);
            getIndexServer().addMolDescConf(info);
        }

        s = jcOptions.getStringValue(OPTNAME_DELMDCONF.toUpperCase());
        if (s != null) {
            SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
            int threadCount = jcOptions.getIntValue("threadCnt", 0);
            MdManagementInfo info = new MdManagementInfo(idxDesc, sessionInfo,
                    getUserAssignedOpId(jcOptions), threadCount, s);
            getIndexServer().delMolDescConf(info);
        }

        return 0;
    }


    /**
     * Returns true if at least one of the five descriptor options has a value, checked by its
     * upper-cased name.
     */
    private static boolean hasMdOption(CxOptions jcOptions) {
        String[] mdOptions = {OPTNAME_ADD_DFLT_MDCONF, OPTNAME_ADDMD, OPTNAME_DELMD, OPTNAME_ADDMDCONF, OPTNAME_DELMDCONF};
        for (int i = 0; i < mdOptions.length; i++) {
            if (jcOptions.getStringValue(mdOptions[i].toUpperCase()) != null) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds a CreateMolDescInfo with the session's thread and insert-session counts (0 by
     * default) and asks the server to create the descriptor.
     */
    private static void addMd(JCartIndexDescriptor idxDesc, CxOptions jcOptions,
                              String mdSettingsLocator)
            throws RemoteException, Exception {
        SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
        int threadCount = jcOptions.getIntValue("threadCnt", 0);
        int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);

        CreateMolDescInfo info =  new CreateMolDescInfo(idxDesc, sessionInfo,
                getUserAssignedOpId(jcOptions), threadCount, insertSessionCount, mdSettingsLocator);
        getIndexServer().createMolDesc(info);
    }


    /**
     * Rebuilds a non-JChem index: it registers cache ids, parses options, decides whether
     * recalculation is skipped, submits the rebuild, waits if indexing is asynchronous, then
     * stores absoluteStereo, truncates the update log and bumps the update counter.
     */
    private static int indexRebuild(
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName,
            String colName, String param)
            throws Exception {

        if(logger.isDebugEnabled()) {
            logger.debug("User name: "+ JavaStoredProcSession.instance().getConnection().getMetaData().getUserName()
                    + ", real user: "+ JavaStoredProcSession.instance().getRealUser());
        }

        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
        if(idxDescriptor.isJChemTable()){
            throw new IllegalArgumentException("ALTER INDEX REBUILD is not supported for JChem " +
                    "structure tables.");
        }

        registerCacheIds(
                JavaStoredProcSession.instance().getUserInfo(),
                JavaStoredProcSession.instance().getJccOwner(),
                idxDescriptor.getJcptName());

        boolean upgradeOnly = false;
        boolean skipAutoCalcCt = false;
        boolean skipRecalc = false; // recalculate index data, by default
        String tablespaceName = null;
        String storageClose = null;

        String [] allowedOptions = {
                "UPGRADEONLY",
                "SKIPAUTOCALCCT",
                "SKIPRECALC",
                "TABLESPACE",			// tablespace specification
                "STORAGE",				// storage directive
                "ABSOLUTESTEREO",
                "STD_CONFIG",
                "STD_CONF:SQL",
                "threadCnt",
                OPTNAME_INSERT_SESSION_COUNT,
                "haltOnError",
                "usrOpId",
                REFRESHPERIOD
        };

        // This parser has no repeatable options, so every option here holds a single value.
        CxOptions jcOptions = new CxOptions(allowedOptions, param, ",", '=');

        String s = jcOptions.getStringValue("UPGRADEONLY");
        if (s != null) {
            // Only "y", in any case, enables these switches; values such as "yes" or "true" leave
            // them false.
            upgradeOnly = s.toLowerCase().equals("y");
        }
        s = jcOptions.getStringValue("SKIPAUTOCALCCT");
        if (s != null) {
            skipAutoCalcCt = s.toLowerCase().equals("y");
        }
        s = jcOptions.getStringValue("SKIPRECALC");
        if (s != null) {
            skipRecalc = s.toLowerCase().equals("y");
        }



        String stdConfig = getStandardizerConfiguration(jcOptions, idxDescriptor.isJChemTable());

        // With upgradeOnly, fingerprint sub-type indexes are skipped entirely (returns 0); a
        // compatibility of 0 forces skipRecalc, while a value above 0 only writes the trace
        // message.
        if (upgradeOnly)
        {
            if (idxDescriptor.getIdxSubType() == IDX_SUBTYPE_FINGERPRINT) {
                String skipMessage = "Index "+idxDescriptor.getIndexSchemaName().toUpperCase()+"."+idxDescriptor.getIndexName().toUpperCase()+" is of fingerprint subtype is not going to be rebuilt";
                JFunctions.trace(skipMessage);
                return 0;
            }
            if (idxDescriptor.getIdxCompatibility()>=0) {
                String skipMessage =
                        "Index " + idxDescriptor.getIndexSchemaName().toUpperCase() + "." + idxDescriptor.getIndexName().toUpperCase() + " is not going to be recalculated "
                                +"as the parameter 'upgradeOnly=y' has been specified "
                                +"and this index is not older than the current version.";
                JFunctions.trace(
                        skipMessage);
                if (idxDescriptor.getIdxCompatibility()==0) {
                    skipRecalc = true;
                }
            }
        }
        // Skipping recalculation needs compatibility exactly 0; for example SKIPRECALC=y on an
        // index with compatibility -1 is refused here.
        if (skipRecalc && idxDescriptor.getIdxCompatibility()!=0) {
            throw new IllegalArgumentException("Cannot skip index data recalculation due to differing table versions");
        }

        s = jcOptions.getStringValue("TABLESPACE");
        if (s != null) {
            tablespaceName = s;
        }

        s = jcOptions.getStringValue("STORAGE");
        if (s != null) {
            storageClose = s;
        }

        SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
        int threadCount = jcOptions.getIntValue("threadCnt", 0);
        int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);
        // The table type read from the metadata is passed to the server in string form.
        int tableType = getMetaData().getTableType(idxDescriptor.getJcptName(), idxDescriptor.getIdxTableQName() ,false);
        String haltOnError = "true";
        haltOnError = jcOptions.getStringValue("haltOnBadFormat", haltOnError);
        haltOnError = jcOptions.getStringValue("haltOnError", haltOnError);
        IndexRebuildInfo indexRebuildInfo = new IndexRebuildInfo(idxDescriptor, sessionInfo,
                getUserAssignedOpId(jcOptions), threadCount, haltOnError, String.valueOf(tableType),
                insertSessionCount, tablespaceName, storageClose, stdConfig, skipRecalc, skipAutoCalcCt);

        // Waiting mirrors indexCreate: the LongOp is polled only in asynchronous mode, otherwise
        // the method goes on right away.
        Long taskId = getIndexServer().rebuildIndex(indexRebuildInfo);
        if (isIndexingAsynch()) {
            LongOpOracleParams oracleParams = new LongOpOracleParams();
            LongOp indexLongOp = getIndexLongOp(taskId, oracleParams);
            while(!LongOpStatus.updateStatus(indexLongOp, oracleParams)){
                // wait for finishing
            }

        }


        // When given, absoluteStereo is written as a JChem property of the index table after the
        // rebuild has been submitted.
        s = jcOptions.getStringValue("ABSOLUTESTEREO");
        if (s != null) {
            boolean absoluteStereo = jcOptions.getBoolValue("ABSOLUTESTEREO", false);
            getMetaData().setJChemPropertyForIndex(idxDescriptor.getJcptName(),
                        idxDescriptor.getIdxTableQName(),
                        false,
                        "absoluteStereo",
                        String.valueOf(absoluteStereo));
        }
        // A plain IndexingInfo carrying the same operation id is built only to truncate the update
        // log.
        IndexingInfo ii = new IndexingInfo(idxDescriptor, JavaStoredProcSession.instance().getSessionInfo(), getUserAssignedOpId(jcOptions),
                1, null, null, 1);
        truncateUpdateLogTable(ii);
        incrementUpdateCounter(idxDescriptor.getIdxTableQName(), idxDescriptor.getJcptName(), false);

        return 0;
    }


    /**
     * Reads the flag from the AdminServer on every call; Boolean parsing gives true only for
     * "true" in any case, so a missing property means synchronous.
     */
    public static boolean isIndexingAsynch() throws Exception {
        Admin admin = (Admin)RmiDirectory.instance().getServer("AdminServer");
        boolean b = new Boolean(admin.getProperty("beldetia.jchem.cartridge.indexingIsAynch")).booleanValue();
        if (logger.isDebugEnabled()) {
            logger.debug("isIndexingAsynch returning "+b);
        }
        return b;
    }


    /**
     * Precedence: session default, then STD_CONFIG, then the result of STD_CONF:SQL, so the query
     * wins when both are given. Both options are refused for JChem tables.
     */
    private static String getStandardizerConfiguration(CxOptions jcOptions, boolean isJChemTable) throws Exception {
        // get standardizer configuration
        String stdConfig = JCartDefaultProperties.getInstance(JavaStoredProcSession.instance()).getStandardizerConfig();
        String s = jcOptions.getStringValue(IDX_PARAM_STD_CONF);
        if (s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The parameter "+IDX_PARAM_STD_CONF+" cannot be used "
                        + " for tables that have been generated by JChem.");
            }
            stdConfig = s;
        }

        // -- standardize structures maybe - get standardizer configuration from oracle table
        s = jcOptions.getStringValue(IDX_PARAM_STD_CONF_SQL);
        if (logger.isDebugEnabled()) {
            logger.debug(IDX_PARAM_STD_CONF_SQL+": "+s);
        }

        if (s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The parameter "+IDX_PARAM_STD_CONF+" cannot be used "
                        + " for tables that have been generated by JChem.");
            }

            ResultSet rs = null;
            // Runs the supplied query as written and takes the first column of the first row; an
            // empty result raises IllegalArgumentException, and SQL errors are logged with the
            // query before being rethrown.
            PreparedStatement pstmt = JavaStoredProcSession.getCurrent().prepareStatement(s);
            try {
                rs = pstmt.executeQuery();
                if (!rs.next()) {
                    throw new IllegalArgumentException(IDX_PARAM_STD_CONF_SQL+" returned no results");
                }
                stdConfig = JFunctions.readString(rs, 1);
            } catch (SQLException sqlException){
                if (logger.isErrorEnabled()) {
                    logger.error("Failing sql: "+s);
                }
                throw sqlException;
            } finally {
                // The result set and statement are closed on every path, including the no-rows
                // exception.
                JavaStoredProcSession.getCurrent().close(rs, pstmt);
            }
        }

        return stdConfig;
    }


    /**
     * Adds the cd_sortable_formula column to the index table if it is missing.
     */
    private static void checkCreateSortableFormulaColumn(JCartIndexDescriptor idxDescriptor) throws Exception {
        // "where 1 = 2" returns no rows, so the query only supplies the column metadata; the
        // column name is compared in lower case.
        String sql = "select * from "+idxDescriptor.getIdxTableQName()+" where 1 = 2";

        ResultSet rs = null;
        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmeta = rs.getMetaData();
            int colCount = rsmeta.getColumnCount();
            for (int i=1; i<=colCount; i++) {
                if (rsmeta.getColumnName(i).toLowerCase().equals("cd_sortable_formula")) {
                    return ;
                }
            }

        } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
        }

        // Reached only when no column matched; adds the column as varchar2(500).
        sql = "alter table "+idxDescriptor.getIdxTableQName()+" add (cd_sortable_formula varchar2(500))";
        getMetaData().execDDLStatement(sql);
    }


    /**
     * Overload that passes a null user-assigned id.
     */
    public static String getIndexStatistics(String idxSchema, String idxName, String idxPartition) throws Exception {

        return getIndexStatistics(idxSchema, idxName,idxPartition, null);
    }


    public static String getIndexStatistics(String idxSchema, String idxName, String idxPartition, String userAssignedId) throws Exception {

        boolean jchemTable = false;
        // The descriptor is looked up from the index identity alone; the server builds and returns
        // the statistics text.
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
        SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
        FetchIndexStats info = new FetchIndexStats(idxDesc, sessionInfo, userAssignedId);
        return getIndexServer().fetchIndexStats(info);
    }

    /**
     * Joins schema, name and partition, for example ("S", "I", "P") gives "S.I_P" and a null
     * partition gives "S.I".
     */
    public static String getIndexName(String idxSchema, String idxName, String idxPartition) {
        String name = idxSchema+"."+idxName;
        if (idxPartition != null) {
            name += "_"+idxPartition;
        }
        return name;
    }

    /**
     * Overload that uses the shared metadata helper.
     */
    public static void completeIndexTable(IndexCreateInfo ii) throws Exception {
        completeIndexTable(getMetaData(), ii);
    }


    /**
     * Determines the index sub type from the options.
     * @param cxOptions index options, may be null
     * @return IDX_SUBTYPE_FINGERPRINT if the sub type is given as "fp", otherwise IDX_SUBTYPE_STRUCTURE
     */
    public static int getIdxSubType(CxOptions cxOptions) {

        // A null options object, a missing key or any value other than "fp" (case-insensitive) all
        // give the structure sub-type.
        if(cxOptions == null ){
            return IDX_SUBTYPE_STRUCTURE;
        }
        String idxSubTypeString = cxOptions.getStringValue(IDX_SUBTYPE_PROPKEY);
        if(idxSubTypeString == null){
            return IDX_SUBTYPE_STRUCTURE;
        }
        if(idxSubTypeString.equalsIgnoreCase(IDX_SUBTYPE_OPTVALUE_FINGERPRINT)){
            return IDX_SUBTYPE_FINGERPRINT;
        }
        return IDX_SUBTYPE_STRUCTURE;
    }

}
