/*
 * Static entry points for the database's Java stored procedures: they run cartridge work such as
 * index scans, per-row operator evaluation, reactions, standardization, format conversion,
 * property lookups and admin reports, mostly by looking up a remote server by name through
 * RmiDirectory. Answers are turned into SQL values such as ARRAY, STRUCT and temporary LOBs, whose
 * type descriptors live in the cartridge owner's schema. Many public entry points catch every
 * exception and return the text from JavaStoredProcExceptionHandler.handleTopLevelError, returning
 * null on success and passing the real result back through a one-element array argument. A scan is
 * opened by indexScan, which stores a result set in scanResultMap under its scan id. getRowids and
 * nrRemainingRowids then read that result set, and closeScanResultSet removes it. Static fields
 * hold state shared by every call in the JVM: the version caches, struct descriptors, profiling
 * state and the view-index lookup map.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oresident.ScanContext;
import beldetia.jchem.cartridge.oresident.nonidxscan.IdxBasedTarget;
import beldetia.jchem.cartridge.oresident.nonidxscan.NonIdxScanOperation;
import beldetia.jchem.cartridge.oresident.nonidxscan.NonIdxScanOperationFactory;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.resultset.CdIdResultSet;
import beldetia.jchem.cartridge.resultset.EarlyCdIdResultSet;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.resultset.NullResultSet;
import beldetia.jchem.cartridge.resultset.SearchExInfoSupport;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.ErrorCache;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.JCartProfiler;
import beldetia.jchem.cartridge.rmi.JcReact;
import beldetia.jchem.cartridge.rmi.JccSecurityException;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.KilledTaskException;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.ReactProducts;
import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.UserDefFunc;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartDefaultProperties;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.ExUserInfo;
import beldetia.jchem.cartridge.tunnel.GlobalMemoryInfo;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.tunnel.search.ErrorRecord;
import beldetia.jchem.cartridge.tunnel.search.PredicateInfo;
import beldetia.jchem.cartridge.tunnel.search.SearchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.interop.InteropUtil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.rmi.NoSuchObjectException;
import java.rmi.ServerException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class JFunctions {

    /**
     * One logger shared by every static method; most debug strings are built only after
     * isDebugEnabled() is checked, so disabled logging costs no concatenation.
     */
    public static JCartLogger logger = JCartLogger.getLogger(JFunctions.class);

    /**
     * Option key that marks a scan issued by getIdxSchemaIdxNameIdxColFromView; indexScanUc finds
     * it by substring search in the raw options text.
     */
    private static final String ISPECTVIEW_OPTION = "ispectview";

    /**
     * Source of ids for view index lookups; it is post-incremented, so the first lookup uses id 0,
     * the next 1, and so on.
     */
    private static int lastIspectViewId = 0;
    /**
     * Maps an Integer lookup id to {idxSchema, idxName, colName}; indexScanUc adds the entry
     * during the probe query and getIdxSchemaIdxNameIdxColFromView removes it right after.
     */
    private static Map ispectViewIdxSnc = new HashMap();

    public static final String NULL_VALUE = "{JCHEMCARTRIDGE_NULL}";

    public static final String EMPTY_STRING = "";

    /**
     * Option names read through CxOptions; haltOnError decides in execFunction and
     * molconvertToBytes whether a failure is thrown or recorded, and onError drives standardize.
     */
    public static final String HALT_ON_BADFORM_KEY = "haltOnBadFormat";
    public static final String HALT_ON_ERROR_KEY = "haltOnError";
    public static final String ON_ERROR_KEY = "onError";

    public static final String MISC_RECORD_STOP = "{JCARTMIS~CRECORD_STOP}__";

    public static final int DEFAULT_SMILES_COL_LENGTH = 1000;

    public static final int NON_FP_MOLPROPS = 6;

    static String registrationCode = "0";

    public static void memstat(String dir, String name) throws Exception {
    }

    /**
     * Returns the argument unchanged when it is already an Exception; any other Throwable, such as
     * an Error, is logged and replaced by a RuntimeException that keeps only its message.
     */
    private static Exception throwableToException(Throwable t) throws Exception {
	if(t instanceof Exception) return (Exception) t;
	    
	if(logger.isErrorEnabled()) {
            logger.error(t);
	}
	return new RuntimeException(t.getMessage());
    }

    public static int trimErrorMessages() {
	// Always returns the constant 1; no state is read or changed.
	return 1;
    }

    public static void init() {
	// Only calls the JavaStoredProcSession singleton accessor and discards the result.
	JavaStoredProcSession.instance();
    }
    
    /**
     * Both versions are loaded lazily on first use and kept for the life of the JVM; nothing in
     * this class clears them.
     */
    private static String JCHEM_VERSION;
    private static Integer JCHEM_TABLE_VERSION;
    
    /**
     * Returns the version of the installed JChem.
     *  
     * @return  version String
     */
    public static final String getJChemVersion(DbSession dbSession) throws Exception {
        // Only the first call queries anything; later calls return the cached text whatever
        // session they pass.
        if(JCHEM_VERSION == null) {
            // Inside the database the version comes from a package function in the cartridge
            // owner's schema, queried through the stored-procedure connection.
            if (dbSession != null && dbSession instanceof JavaStoredProcSession) {
            
                String retvalF = "select "
                    + JavaStoredProcSession.instance().getJccOwner()
                    + ".jchem_core_pkg.getJChemVersion() "
                    + "from dual";
                if (logger.isDebugEnabled()) {
                    logger.debug("getJChemVersion executing " + retvalF + "...");
                }
                
                Statement stmt = JavaStoredProcSession.instance().getConnection().createStatement();
                
                try {
                    ResultSet rs = stmt.executeQuery(retvalF);
                    rs.next();
            
                    JCHEM_VERSION = rs.getString(1);
                    if (logger.isDebugEnabled()) {
                        logger.debug("getJChemVersion found" + JCHEM_VERSION);
                    }
                } finally {
                    // Closing the statement also closes its result set, as JDBC requires, so rs
                    // needs no close of its own.
                    stmt.close();
                }
            } else {
                // Outside a stored-procedure session the version is read by reflection from the
                // public static JCHEM_VERSION field of VersionInfo.
                Class c = Class.forName("beldetia.jchem.version.VersionInfo");
                JCHEM_VERSION = (String)c.getField("JCHEM_VERSION").get(null);
            }
        }
        return JCHEM_VERSION;
    }

    public static final int getTableVersion() throws Exception {

        // Same lazy pattern as getJChemVersion: the owner-schema function is called once, and its
        // integer result is boxed and cached.
        if(JCHEM_TABLE_VERSION == null) {
            String sql = "select "
                    + JavaStoredProcSession.instance().getJccOwner()
                    + ".jchem_core_pkg.getTableVersion() "
                    + "from dual";

            PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);

            try {
                ResultSet rs = ps.executeQuery();
                rs.next();

                JCHEM_TABLE_VERSION = new Integer(rs.getInt(1));

            } finally {
                ps.close();
            }
        }
        
        return JCHEM_TABLE_VERSION;
    }
    
    /**
     * This is a reporting/diagnostic function.
     *  
     * @return  null on success, otherwise the error; the encoded
     *          environment of the tunnel server is put into result[0].
     */
    public static String getEnvironment(String[] result) throws Exception {
	try {
            // Takes the session's current account so the tunnel server can report the environment
            // for that user; the caller must pass an array of at least one element for the answer.
            UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
            
	    result[0] = RmiDirectory.instance().locate().
                getEnvironment(userInfo);
	    return null;
        } catch(Exception e) {
            // Any failure, including a missing tunnel server, becomes error text instead of an
            // exception crossing into SQL.
            return JavaStoredProcExceptionHandler.handleTopLevelError(e);
        }
    }

    /**
     * Checks the data in the master index table.
     */
    public static void checkMasterTable() throws Exception {
        JcMetaDataFunctions.getJspInstance().checkMasterTable();
    }

    public static void setMasterProperty(String idxSchema, 
	    String propertyName, String propertyValue) throws Exception {

        JcMetaDataFunctions.getJspInstance().setMasterProperty(idxSchema, 
                propertyName, propertyValue);
    }

    public static void setDefaultProperty(String name, String value) throws Exception {
        // Metadata is initialized before the write, and the JCartDefaultProperties instance is
        // reset only after the new value has been stored.
        JcMetaDataFunctions.getJspInstance().initMetadataMaybe(null);
        JcMetaDataFunctions.getJspInstance().setDefaultProperty(name, value);
        JCartDefaultProperties.getInstance(JavaStoredProcSession.instance()).reset();
    }

    static void checkTableVersion(DbSession dbSession, String jpName, 
            String idxTblQName) throws Exception {

        // Package-level variant: the descriptor is found by the index table's qualified name
        // together with its property table name instead of by index name.
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(dbSession, 
                idxTblQName, jpName);
        checkTableVersion(idxDesc);
    }

    private static void checkTableVersion(JCartIndexDescriptor idxDesc) 
	    throws Exception {

        // Builds the object name for messages: table-based data is named by its table, other data
        // by schema.index.
        String objectRef = null;
        
        if (idxDesc.isJChemTable()) {
            objectRef = "Table '" + idxDesc.getIdxTableQName() + "'";
        } else {
            objectRef = "Index '"
                    + idxDesc.getIndexSchemaName() + "." +
                    idxDesc.getIndexName() + "'";
        }

        // The compatibility value is signed: below zero means older data than this code reads,
        // above zero means newer, and zero passes with no action.
        if (idxDesc.getIdxCompatibility() < 0) {
            String msg = objectRef + " contains obsolete data.";
            // Only table-based data gets the extra advice to upgrade the table and recreate the
            // index type.
            if(idxDesc.isJChemTable()) {
                msg = msg + "Please, drop the index and use " +
                    "JChemManager to upgrade the table " +
                    "(http://docs.example/admin/#regener) " +
                    "before recreating the jc_idxtype type.";
            }
            throw new RuntimeException(msg);
        }
        else if (idxDesc.getIdxCompatibility() > 0) {
            throw new RuntimeException(objectRef + " contains " +
                    "newer data version that this program version " +
                    "can handle. Please use a later version of JChem.");
        }
    }

    /**
     * Verifies the data version of the indexed table.
     */
    public static void checkTableVersion(String idxSchema, 
            String idxName, String idxPartition, String tblSchema, 
            String tblName, String colName) throws Exception {
        
        // A null index name means the column has no domain index, so the check fails with advice
        // to create one.
        if (idxName == null) {
            throw new RuntimeException("Please, create domain index on "
                    + "table '" + tblSchema + "." + tblName + "'");
        }
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(
                JavaStoredProcSession.instance(), idxSchema, idxName, 
                idxPartition, tblSchema, tblName, colName);
        
        checkTableVersion(idxDesc);
    }

    /**
     * Resets the session account to the default one.
     *
     * @return null on success, otherwise the error
     */
    public static String useDefaultAccount() throws Exception {
	try {
	    // A SessionInfo with all three fields null puts the session back on its default account.
	    JavaStoredProcSession.instance().setUserInfo(
                    new SessionInfo(null, null, null));
	    return null;
	} catch(Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(
		    exception);
	}
    }

    /**
     * Authenticates the given account at the tunnel server and uses it
     * for the session.
     *
     * @param login if null, the real user of the session is used
     * @param password if null together with login, the saved password
     *                 of the session is used
     * @return null on success, otherwise the error
     */
    public static String usePassword(String login, String password) 
	    throws Exception {

	try {
	    // Local copies let the method fall back to session values while still knowing which
	    // arguments the caller actually gave.
	    String l_login = login;
	    String l_password = password;
	    
	    JavaStoredProcSession jspSession = JavaStoredProcSession.instance();
	    // With no login the session's real user is used; the saved password is taken only when the
	    // password is null as well, so a given password always wins.
	    if(login == null) {
		l_login = jspSession.getRealUser();
		if(password == null) {
		    l_password = jspSession.getPassword();
		}
	    }
	    
	    // For example, login and password both null with no saved password ends here; the catch
	    // below turns the JccSecurityException into error text.
	    if(l_password == null) {
		throw new JccSecurityException("No password specified");
	    }
	    
	    String dbHostName = null;
	    String dbIstanceName = null;
	    
	    // Host and instance names are optional context for the tunnel; a null array leaves both
	    // null.
	    String[] names = getHostAndInstanceName();
	    if (names != null) {
	        dbHostName = names[0];
	        dbIstanceName = names[1];
	    }
	    
            ExUserInfo userInfo = new ExUserInfo(l_login, l_password,
                    dbHostName, dbIstanceName);
	    RmiTunnel rmiTunnel = getRmiTunnel();
	    // Authentication happens before the session is changed, so a rejected account leaves the
	    // session's previous settings intact.
	    rmiTunnel.process(userInfo);

	    // On the real-user path a password given by the caller is saved for later calls, and the
	    // explicit account is cleared to null.
	    if(login == null) {
		if(password != null) { 
		    jspSession.setPassword(password);
		}

		jspSession.setUserInfo(null);
	    } else {
                // An explicit login is stored together with the password that was authenticated.
                jspSession.setUserInfo(new UserInfo(login, l_password));
	    }
	    
	    return null;
	} catch(Exception exception) {
	    return JavaStoredProcExceptionHandler.handleTopLevelError(
		    exception);
	}
    }

    public static RmiTunnel getRmiTunnel() throws Exception {
	// Looks up the server registered as "Tunnel"; the cast fails if another type is registered
	// under that name.
	return (RmiTunnel) RmiDirectory.instance().getServer("Tunnel");
    }

    public static String[] getHostAndInstanceName() throws Exception {
        return JcMetaDataFunctions.getJspInstance().getHostAndInstanceName();
    }

    public static String exec(String options, String execPath,
	    String param1, String param2) throws Exception {
	
	// Runs only on the remote server; no local execution path is used.
	return execRemote(options, execPath, param1, param2);
    }
    
    public static String execRemote(String options, String execPath,
	    String param1, String param2) throws Exception {
	
	Miscellanious m = (Miscellanious)RmiDirectory.instance().
		getServer("MiscellaniousServer");
	
	try {
	    // The path and both parameters travel as one three-element array, in this order.
	    return m.exec(options, new String[] {execPath, param1, param2});
	} catch(ServerException serverException) {
	    // Strip away the ServerException wrapper
	    Throwable t = serverException.detail;
	    throw new RuntimeException(t.getMessage());
	    
	}
    }
    
    public static String execFunction(
            String sqlOperator, String target, String query,
	    String optionsString, String rid, String idxSchema, 
            String idxName, String idxPartition, String tblSchema,
	    String tblName, String colName, int scanId, int scanFlag, String[] result) 
            throws Exception {
        // SQL-facing wrapper: the evaluation result goes into result[0] and the return value
        // carries only error text, null meaning success.
        try {
            String r = execFunction(sqlOperator, target, query, optionsString, rid, idxSchema,
            idxName, idxPartition, tblSchema, tblName, colName, scanId, scanFlag);
            result[0] = r;
            return null;
        } catch(Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(
                    exception);
        }
    }

    private static String execFunction(
            String sqlOperator, String target, String query,
	    String optionsString, String rid, String idxSchema, 
            String idxName, String idxPartition, String tblSchema,
	    String tblName, String colName, int scanId, int scanFlag)
            throws Exception {

	// Every argument except colName appears in the debug line, for matching log output to SQL
	// calls.
	if(logger.isDebugEnabled()) {
	    logger.debug("execFunction(sqlOperator=" + sqlOperator + ", target=" + target +
		    ", query=" + query + ", optionsString=" + optionsString + 
		    ", rid=" + rid + ", idxSchema=" + idxSchema + ", idxName=" + idxName + 
		    ", idxPartition=" + idxPartition + ", tblSchema=" + tblSchema + 
		    ", tblName=" + tblName + ", scanId=" + scanId + ", scanFlag=" + scanFlag + ")");
	}

	// Flag 1 is sent once a scan ends: it frees the scan's cached data and evaluates nothing.
	if(scanFlag == 1) {
	    // End of the scan: release the data associated with it.
	    ScanContext.releaseSoftData(scanId);
	    return null;
	}

        DbSession dbSession = JavaStoredProcSession.instance();

	JCartIndexDescriptor jccIdxDesc = null;

	try {

            // With a domain index the descriptor and per-scan context are found or created for
            // this scanId; the last argument is true for every operator except EVALUATE.
            if(idxName != null) {
                jccIdxDesc = JCartIndexDescriptor.get(
                        JavaStoredProcSession.instance(), idxSchema, 
                        idxName, idxPartition, tblSchema, tblName, colName);

                ScanContext scanCtx = ScanContext.getCreateScanContext(
                        jccIdxDesc, scanId, null, new java.util.Date(), 
                        sqlOperator, query, optionsString, null,                         
                        ! sqlOperator.equals("EVALUATE")); 

                // When the scan holds filter-query results, rows outside them get null without any
                // evaluation.
                if(! selectedByFilterQuery(rid, scanCtx.getSoftData()))
                    return null;
            }

	    NonIdxScanOperationFactory factory = 
		NonIdxScanOperationFactory.instance();
	    // The operation object comes from a factory keyed by scan id, operator and options, and
	    // the finally block below returns it whichever way execute ends.
	    NonIdxScanOperation nisOperation = 
		factory.get(scanId, sqlOperator, optionsString);

            // Target and query are passed as US-ASCII bytes; a null string stays null.
            byte[] encodedTarget = encodeDbString(target);
            byte[] encodedQuery = encodeDbString(query);
            
	    try {
		// The last error is cleared before executing, so anything recorded afterwards comes from
		// this row.
		JavaStoredProcExceptionHandler.setLastError(null);

		if(idxName == null) {
                    // Without an index there is no rowid context, so the operation runs against
                    // the default JChem properties.
                    JChemProperties jcp = JCartDefaultProperties.getInstance(dbSession);
		    return (String)nisOperation.execute(jcp,
		            encodedTarget, encodedQuery);
		} else {
		    // With an index the target bytes are wrapped with the descriptor and rowid, so the
		    // operation can use indexed data for that row.
		    IdxBasedTarget idxBasedTarget = 
			new IdxBasedTarget(jccIdxDesc, encodedTarget, rid);

		    String result = (String)
			nisOperation.execute(idxBasedTarget, encodedQuery);

		    return result;
		}

	    } finally {
		factory.release(nisOperation);
	    }

	} catch(Exception e) {

	    if(logger.isDebugEnabled()) {
		logger.debug("execFunction: " + JCartLogger.stackTrace(e));
	    }
		
	    // EVALUATE errors are never deferred by options; other operators defer when haltOnError is
	    // false, and it defaults to true.
	    boolean deferErrorHandling = false;

            if(! sqlOperator.equals("EVALUATE")) {
                CxOptions cxOptions = new CxOptions(optionsString);
                // For example, options containing haltOnError:false turn a failing row into a
                // recorded error and a null result.
                deferErrorHandling = ! cxOptions.
                    getBoolValue(HALT_ON_ERROR_KEY, true);
            }

            // For Markush indexes or deferred error handling the error
            // is recorded and null is returned.
	    if((jccIdxDesc != null && jccIdxDesc.isMarkushIndex()) ||
		    deferErrorHandling) {

		((ErrorCache)RmiDirectory.instance()
		    .getServer("ErrorCache")).addErrorRecord(
			dbSession.getSessionInfo().getSessionId(), 
			new ErrorRecord(scanId, rid, 0, 
			    stackTrace(e), null));	    

		// Reached for Markush indexes whatever the options, or when deferral was requested; the
		// error is stored in ErrorCache under the session id with the scan id and rowid.
		if(logger.isDebugEnabled()) {
		    logger.debug("execFunction: returning null");
		}

		return null;
	    } else {
		// Otherwise the original exception is rethrown, so the outer wrapper turns it into error
		// text.
		throw e;
	    }
	}
    }

    private static boolean selectedByFilterQuery(String rid, 
            ScanContext.SoftData softData) {

	// Defaults to selected, so scans without soft data or without a filter query evaluate every
	// row.
	boolean result = true;
        if(softData != null && 
                softData.getFilterQueryResults() != null) {
            // Membership test by rowid text against the collected filter-query hits.
            result = softData.getFilterQueryResults().contains(rid);
        }

	if(logger.isDebugEnabled()) {

	    // Reports "null" when no hit list exists, so a missing list is not confused with an empty
	    // one.
	    String filterQueryResultSize = "null";
            if(softData != null && softData.getFilterQueryResults() != null) {
                filterQueryResultSize = "" +
                    softData.getFilterQueryResults().size();
            }

	    logger.debug("Returning " + result + " for " + rid +
		" after checking among " + filterQueryResultSize + 
		" filterQuery hits");
	}

	return result;
    }

    public static String stackTrace(Throwable throwable) {
	// Renders the full stack trace as text for ErrorCache records and debug logs.
	StringWriter sw = new StringWriter();
	throwable.printStackTrace(new PrintWriter(sw));
	return sw.toString();
    }

    public static Object evaluateToAny(String sqlFrontEnd,
        String target, String options, String rid, 
	String idxSchema, String idxName, String idxPartition,
	String tblSchema, String tblName, int colType) throws Exception {

	DbSession dbSession = JavaStoredProcSession.instance();
	
	// Shared body of the array-returning evaluate calls; scan id -1 tells the factory that no
	// index scan context belongs to the call.
	NonIdxScanOperationFactory factory = 
	    NonIdxScanOperationFactory.instance();

	NonIdxScanOperation niso = 
	    factory.get(-1L, sqlFrontEnd, options);

	try {
	    String[] result = null;
	    
	    if(idxName == null) {
		JChemProperties jcp = JCartDefaultProperties.
		    getInstance(dbSession);
		// This operation returns a String array rather than a single String, and the query
		// argument is null.
		result = (String[])niso.
		    execute(jcp,
		        encodeDbString(target),
			null);

		// Each returned string is turned into the SQL element type given by colType.
		return stringArrToTmpLobArr(result, colType);
	    } else {
	    	// The column name is passed as null here, unlike in execFunction.
	    	JCartIndexDescriptor jccIdxDesc = JCartIndexDescriptor.
			get(JavaStoredProcSession.instance(), 
			    idxSchema, idxName, idxPartition, 
			    tblSchema, tblName, null);
    
    		IdxBasedTarget idxBasedTarget = 
    		    new IdxBasedTarget(jccIdxDesc,
    		        encodeDbString(target), rid);
    
    		result = (String[])niso.execute(idxBasedTarget, null);

		return stringArrToTmpLobArr(result, colType);
	    }

	} finally {
	    // The operation goes back to the factory even when execute or the LOB conversion throws.
	    factory.release(niso);
	}
    }

    public static ARRAY evaluateArr(String target, String options, 
	    String rid, String idxSchema, String idxName, 
	    String idxPartition, String tblSchema, String tblName)
	    throws Exception {

	// Evaluates with the T_EVALUATE front end and VARCHAR elements, so the result can fill the
	// owner-schema CHAR_ARRAY type.
	Object[] objArray = (Object[])evaluateToAny("T_EVALUATE",
	    target, options, rid, idxSchema, idxName, idxPartition,
	    tblSchema, tblName, Types.VARCHAR);

	return convertToARRAY(objArray, "CHAR_ARRAY");
    }

    public static boolean isLobCol(int structColType) {
	// True only for CLOB and BLOB type codes; VARCHAR and others give false.
	return structColType == Types.CLOB ||
	    structColType == Types.BLOB;
    } 

    public static Object[] stringArrToTmpLobArr(String[] stringArr, 
	    int colType) throws Exception {

	ArrayList list = new ArrayList();

	Object elem = null;
	// Each element is converted on its own, so CLOB and BLOB make one temporary LOB per string.
	for(int i = 0; i < stringArr.length; ++i) {
	    String r = stringArr[i];

	    switch(colType) {
	    
	    	case Types.CLOB :
		    elem = JCFunctionsClob.stringToTmpClob(r, null);		 
		    break;

	    	case Types.BLOB :
		    elem = JCFunctionsBlob.stringToTmpBlob(r, null);		 
		    break;

	    	case Types.VARCHAR :
		    elem = r;
		    break;

		// An unknown type is rejected on the first element; an empty input array skips the loop
		// and is rejected by the second switch instead.
		default :
		    throw new IllegalArgumentException(
			"Uknown structColType: " + colType);
	    }

	    list.add(elem);
	}

	// The list is copied into an array of the exact element type, e.g. two strings with Types.CLOB
	// give a CLOB[] of length 2.
	switch(colType) {
	    
	    case Types.CLOB : 
		return (CLOB[])list.toArray(new CLOB[list.size()]);

	    case Types.BLOB : 
		return (BLOB[])list.toArray(new BLOB[list.size()]);

	    case Types.VARCHAR :
		return (String[])list.toArray(new String[list.size()]);

	    default :
		throw new IllegalArgumentException(
		    "Uknown structColType: " + colType);
	}
    }

    public static String calcValue(String query, String rid, String params, 
	    String method, String idxSchema, String idxName,
	    String idxPartition, String tblSchema, String tblName) 
	    throws Exception {

	throw new UnsupportedOperationException();
    }

    public static String react(String reaction, 
	    String reactant1, String reactant2, String reactant3, 
	    String reactant4, String options, String oldJcReactStr) 
        throws Exception {

        // A null options string becomes empty before it is sent to the reactor.
        if (options == null) {
            options = "";
        }

        String[] reactantArray = new String[] {
	    reactant1, reactant2, reactant3, reactant4 };
	
	// Any value starting with t or T counts as true, e.g. "T", "true" or "tx"; null and everything
	// else mean false.
	boolean oldJcReact = oldJcReactStr != null && 
            oldJcReactStr.toLowerCase().startsWith("t");
	
	SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();

	JcReact jcReact = (JcReact)RmiDirectory.instance().getServer("Reactor");

	// Returns the reactor's single-string answer with the session info attached.
	return jcReact.reactSimple(reaction, reactantArray, options, 
	    oldJcReact, sessionInfo);
    }

    public static String[] react(String reaction, 
	    String reactant1, String reactant2, String reactant3, 
	    String reactant4, String options, String oldJcReactStr,
	    boolean separateOutMols) throws Exception {

        // Same argument preparation as the single-string react; unused reactant slots stay null in
        // the four-element array.
        if (options == null) {
            options = "";
        }

        String[] reactantArray = new String[] {
	    reactant1, reactant2, reactant3, reactant4 };
	
	SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
	
	boolean oldJcReact = oldJcReactStr != null && 
            oldJcReactStr.toLowerCase().startsWith("t");

	JcReact jcReact = (JcReact)RmiDirectory.instance().getServer("Reactor");
	ReactProducts reactProducts = null;
	
	try {

	    // The product limit is Integer.MAX_VALUE, and separateOutMols asks for product molecules
	    // returned separately.
	    reactProducts = jcReact.react(
                    reaction, reactantArray, options, oldJcReact, 
                    separateOutMols, sessionInfo, Integer.MAX_VALUE);

	    // Only the first batch from getNextProducts is read; no batch gives an empty array rather
	    // than null.
	    String[] p = reactProducts.getNextProducts();
	    if(p == null) {
		return new String[0];
	    } else {
		return p;
	    }

	} finally {
	    // The remote products object is disposed in every case, including when getNextProducts
	    // throws.
	    if(reactProducts != null) {
		reactProducts.dispose();
	    }
	}
    }

    public static Object[] reactObjArr(String reaction, 
	    String reactant1, String reactant2, String reactant3, 
	    String reactant4, String options, String oldJcReact,
	    boolean blob) throws Exception {

	// Products are always requested as separate molecules here.
	String[] products = react(reaction, reactant1, reactant2, 
	    reactant3, reactant4, options, oldJcReact, true);

	ArrayList list = new ArrayList();
	STRUCT record = null;
	
	for(int i = 0; i < products.length; ++i) {
	    String p = products[i];
	    
	    // The product may carry a synthesis code after the {molprop} tag
	    int molStringStop = p.indexOf("{molprop}");

	    String molString = null;
	    String synthCode = null;
	    if(molStringStop != -1) {
		molString = p.substring(0, molStringStop);
		int synthCodeStart = molStringStop + "{molprop}".length();
		synthCode = p.substring(synthCodeStart);
	    } else {
		molString = p;
	    }

	    // The blob flag picks the record type: a temporary BLOB inside BLOB_PRODUCT_RECORD, or the
	    // plain string inside CHAR_PRODUCT_RECORD.
	    if(blob) {
		BLOB molStringObj = JCFunctionsBlob.
		    stringToTmpBlob(molString, null);
		record = createSqlStruct("BLOB_PRODUCT_RECORD", 
		    new Object[] { molStringObj, synthCode });
	    } else {
		String molStringObj = molString;
		record = createSqlStruct("CHAR_PRODUCT_RECORD", 
		    new Object[] { molStringObj, synthCode });
	    }

	    list.add(record);
	}

	// All elements are STRUCTs, so the list converts to STRUCT[] for the SQL array.
	return (STRUCT[])list.toArray(new STRUCT[list.size()]);
    }

    public static ARRAY reactArr(String reaction, 
	    String reactant1, String reactant2, String reactant3, 
	    String reactant4, String options, String oldJcReact)
            throws Exception {

	// Character records only, matching the CHAR_PRODUCT_ARRAY element type.
	Object[] objArray = reactObjArr(reaction, 
	    reactant1, reactant2, reactant3, reactant4,
	    options, oldJcReact, false);

	ARRAY arr = convertToARRAY(objArray, "CHAR_PRODUCT_ARRAY");

	return arr;
    }
    
    public static ARRAY convertToARRAY(Object[] objArray, 
	    String arrayTypeInJccOwnerSchema) throws SQLException {
	
	// Array types are looked up by name in the cartridge owner's schema, so a type name without
	// schema prefix is expected.
	String installSchema = JavaStoredProcSession.instance().getJccOwner();
	Connection conn = JavaStoredProcSession.
	    instance().getConnection();
	// Unlike struct descriptors, array descriptors are created again on every call.
	ArrayDescriptor arraydesc = ArrayDescriptor.
	    createDescriptor(installSchema + "." +
		arrayTypeInJccOwnerSchema, conn);
	return new ARRAY(arraydesc, conn, objArray);
    }

    public static STRUCT createGMemUtilRecord(String name, long value) throws Exception {
	// The value is boxed to Long to fill the numeric attribute of GMEM_UTIL_RECORD.
	return createSqlStruct("GMEM_UTIL_RECORD", new Object[] { name,
	    new Long(value) });
    }
    
    public static STRUCT createSqlStruct(String typeName, Object[] attribValues)
            throws Exception {

	// The descriptor comes from the cache below, so only the first use of a type name queries the
	// type.
	return new STRUCT(getStructDescriptor(typeName), JavaStoredProcSession.instance().getConnection(), attribValues);
    } 
 
    public static ARRAY getGlobalMemUtil() throws Exception {
	Admin admin = (Admin)RmiDirectory.instance().getServer("AdminServer");
	GlobalMemoryInfo gmeminfo = admin.getGlobalMemoryInfo();

	ArrayList l = new ArrayList();
	// Three fixed JVM memory rows come first, then one row per cached table.
	l.add(createGMemUtilRecord("Total JVM memory", 
	    gmeminfo.totalJvmMemory));
	l.add(createGMemUtilRecord("Free JVM memory", 
	    gmeminfo.freeJvmMemory));
	l.add(createGMemUtilRecord("Max JVM memory", 
	    gmeminfo.maxJvmMemory));
	for(int ix = 0; ix < gmeminfo.cachedTables.length; ++ix) {
	    // Each cachedTables entry holds the name at index 0 and the value as decimal text at index
	    // 1; text that is not numeric makes parseLong throw.
	    l.add(createGMemUtilRecord(gmeminfo.cachedTables[ix][0],
		Long.parseLong(gmeminfo.cachedTables[ix][1])));
	}
	
	STRUCT[] arr = new STRUCT[l.size()];
	l.toArray(arr);

	return convertToARRAY(arr, "GMEM_UTIL_ARRAY");
    }
    
    public static STRUCT createTaskInfoRecord(TaskInfo taskInfo) 
	    throws Exception {
	
	if(logger.isDebugEnabled()) {
	    logger.debug("Creating record from " + taskInfo);
	}

	// Attribute order must match the TASKINFO_RECORD type; the two dates become Timestamps, and
	// null dates stay null.
	Object[] attribs = new Object[] { new Long(taskInfo.id),
	    taskInfo.userName, taskInfo.description,
	    taskInfo.memoryUsed, taskInfo.timeout,
	    taskInfo.jccSessionId, taskInfo.userAssignedOpId,
	    toTimestamp(taskInfo.startTime), 
            toTimestamp(taskInfo.lastRescheduled) };

	return createSqlStruct("TASKINFO_RECORD", attribs);
    }
    
    public static Object toTimestamp(java.util.Date utilDate) 
	    throws SQLException {
	
	// Keeps SQL NULL for missing dates instead of failing on getTime().
	if(utilDate == null) return null;

	return new Timestamp(utilDate.getTime());
    }

    /**
     * Keyed by type name alone, so the first descriptor made for a name is reused for every later
     * call in this JVM.
     */
    private static final Map structDescriptorCache = new HashMap();
    
    public static StructDescriptor getStructDescriptor(String typeName) 
	    throws Exception {

	String installSchema = JavaStoredProcSession.instance().getJccOwner();
	StructDescriptor sd = (StructDescriptor)structDescriptorCache.get(typeName);
	if(sd == null) {
	    // The owner schema prefix is added only when creating the descriptor, not to the cache
	    // key.
	    sd = StructDescriptor.createDescriptor(installSchema + "." + typeName, 
		JavaStoredProcSession.instance().getConnection());
	    structDescriptorCache.put(typeName, sd);
	}
	return sd;
    }
    
    public static ARRAY getTaskInfos() throws Exception {
	Admin admin = (Admin)RmiDirectory.instance().getServer("AdminServer");

	String realUser = JavaStoredProcSession.instance().getRealUser();
	String cartOwner = JavaStoredProcSession.instance().getJccOwner();
	    
	// The cartridge owner gets every task (null selector); any other user sees only tasks under
	// their own name.
	String userSelector = realUser.equals(cartOwner) ? null : realUser;

	TaskInfo[] taskInfoArray = admin.getTaskInfos(userSelector);

	ArrayList l = new ArrayList();
	for(int ix = 0; ix < taskInfoArray.length; ++ix) {
	    l.add(createTaskInfoRecord(taskInfoArray[ix]));
	}
	
	STRUCT[] arr = new STRUCT[l.size()];
	l.toArray(arr);

	return convertToARRAY(arr, "TASKINFO_ARRAY");
    }
    
    public static String calcValueFromRowid(String rid, String params, 
	    String method, String idxSchema, String idxName,
	    String idxPartition, String tblSchema, String tblName) 
	    throws Exception {

	throw new UnsupportedOperationException();
    }

    public static final String getUserAssignedOpId(CxOptions cxOptions) {
	// Returns null when the usrOpId option is absent.
	return cxOptions.getStringValue("usrOpId");
    }

    private static JCCartResultSet indexScanUc(
            String idxSchema, String idxName, String idxPartition,
	    String tblSchema, String tblName, String colName,
            String jccOperator, String optypeFlavor, 
            String start, String stop, int opFlag, 
	    String query, String options, long scanId) throws Exception {
	
	if (logger.isDebugEnabled()) {
	    logger.debug("JFunctions.sendBatch BEGIN");
	}

        // A null query matches nothing, so an empty result set is returned without touching the
        // index.
        if(query == null) {
            return new NullResultSet();
        }
	
	// Null options become empty so CxOptions parsing and the substring tests below work on text.
	if (options == null) {
	    options = "";
	}
        CxOptions cxOptions = new CxOptions(options);

        // Index lookup for views: record the index and return no hits
        if(options != null &&
                options.indexOf(ISPECTVIEW_OPTION) != -1) {
            // The option's integer value is the lookup id chosen by
            // getIdxSchemaIdxNameIdxColFromView, -1 if it cannot be read.
            int id = cxOptions.getIntValue(ISPECTVIEW_OPTION, -1);
            // The index schema, name and column are recorded for the probe query to read back, and
            // the scan itself returns no rows.
            ispectViewIdxSnc.put(new Integer(id), 
                    new String[] { idxSchema, idxName, colName });

            return new NullResultSet();
        }
	
	JCartIndexDescriptor idxDesc = JCartIndexDescriptor.
	    get(JavaStoredProcSession.instance(), 
            idxSchema, idxName, idxPartition, tblSchema, tblName, colName);

        // The scan context is created now, so later per-row calls with the same scanId find it;
        // the final flag is false here.
        ScanContext.getCreateScanContext(
                idxDesc, scanId, null, new java.util.Date(), 
                jccOperator, query, options, null, false);

	// The absolute deadline comes from the maxTime option, or no limit.
	long termTime = getTermTime(cxOptions);

	PreparedStatement ps = null;
        String jpName = "JChemProperties";
        
        if (idxName != null) {
            jpName = JcMetaDataFunctions.getJspInstance().getPropertyTableName(idxSchema, 
	            idxName, idxPartition);
        }

	SessionInfo userInfo = createSessionInfo();
	// Thread count 0 is used when threadCnt is not given.
	int threadCount = cxOptions.getIntValue("threadCnt", 0);

	if (isSearchOperator(jccOperator)) {
	    boolean earlyResults = true;
	    // earlyResults defaults to 100 and only 0 turns it off; for example earlyResults:0 makes
	    // sendSearchInfo fetch all hits before returning.
	    int earlyResultsInc = cxOptions.getIntValue("earlyResults", 100);
            earlyResults = earlyResultsInc != 0;

	    SearchInfo searchInfo = new SearchInfo(scanId, idxDesc, userInfo, 
		getUserAssignedOpId(cxOptions),
		threadCount, new PredicateInfo(start, stop, opFlag),
                    query, jccOperator, options, 
                    earlyResults, profileId, getOldVsn(idxSchema, idxName, idxPartition));
            
            boolean inTxPerfectSearch = false;
            // A perfect or duplicate search type (t:p or t:d, any case) with requireCommit:false
            // is answered in the current transaction by JCartSearch.
            String searchType = cxOptions.getStringValue("t");
            if(searchType != null &&
                    (searchType.equalsIgnoreCase("p") ||
                    searchType.equalsIgnoreCase("d"))) {
                inTxPerfectSearch = ! cxOptions.getBoolValue("requireCommit", true);
            }
            
            if(inTxPerfectSearch) {
                return JCartSearch.perfectSearchInTx(searchInfo, termTime);
            } else {
                // All other searches go through sendSearchInfo with the deadline and the user's
                // operation id.
                return sendSearchInfo(searchInfo, termTime, cxOptions.getStringValue("usrOpId"));
            }
	}

	// Evaluation operators get a lazily filled result set with no time limit.
	if (jccOperator.startsWith("JC_EVALUATE")) {
	    EvalChemTermInfo info = new EvalChemTermInfo(scanId, idxDesc, 
		userInfo, getUserAssignedOpId(cxOptions),
		threadCount, 
		new PredicateInfo(start, stop, opFlag),
		query, options);
	
	    return sendEvalInfo(info);
	}

	/* UserDefFuncInfo */
        
        String stmt = "SELECT * FROM " + idxSchema + 
            ".jc_idx_udop WHERE " +
            "op_name = ?";

	String className = null;
	String delim = null;
	String plist = null;
        
        ResultSet rset2 = null;
        
        // Any other operator is user-defined: its registration is looked up in the index schema's
        // jc_idx_udop table, using the whole options string as the operator name.
        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        
        try {
            ps.setString(1, options);
            rset2 = ps.executeQuery();
            
            if(rset2.next()) {
                // Columns 2 to 4 hold the class name, delimiter and parameter list; a missing
                // registration stops the scan with an error naming the options.
                className = rset2.getString(2);
                delim = rset2.getString(3);
                plist = rset2.getString(4);
            } else {
                throw new Exception("Operator not registered: " + options);
            }
        } finally {
          // Both the result set and the statement are closed through the session, whether or not
          // the lookup succeeded.
          JavaStoredProcSession.instance().close(rset2, ps);
        }

	UserDefFuncInfo info = new UserDefFuncInfo(scanId, idxDesc, 
	    userInfo, getUserAssignedOpId(cxOptions), 
	    new PredicateInfo(start, stop, opFlag),
	    className, query, delim);

	// Like evaluation, user-defined operators get a lazily filled result set with no deadline.
	return new EarlyCdIdResultSet(info, Long.MAX_VALUE);

    }

    private static boolean isSearchOperator(String jccOperator) {
	// Prefix test, so any operator name that begins with one of these entries counts as a search
	// operator.
	for(int i = 0; i < SEARCH_OPERATORS.length; ++i) {
	    if (jccOperator.startsWith(SEARCH_OPERATORS[i]))
		return true;
	}
	return false;
    }
    
    /**
     * Operator prefixes served by the search server; JC_EVALUATE and user-defined operators are
     * handled elsewhere.
     */
    public static final String[] SEARCH_OPERATORS = {
        "JC_CONTAINS",
        "JC_EQUALS",
        "JC_MATCHCOUNT",
        "JC_COMPARE" };

    private static SessionInfo createSessionInfo() 
            throws SQLException {
        // The session info identifies the session and account to the remote servers.
        return JavaStoredProcSession.instance().getSessionInfo();
    }
    
    /**
     * Starts an index scan and registers its result set under scanId.
     *
     * @return null on success, otherwise the error
     */
    public static String indexScan(
            String idxSchema, String idxName, String idxPartition,
	    String tblSchema, String tblName, String colName,
            String jccOperator, String optypeFlavor, 
            String start, String stop, int opFlag, 
	    String query, String options, long scanId) throws Exception {
	
	if (logger.isDebugEnabled()) {
	    logger.debug("JFunctions.sendBatch outer BEGIN");
	}

        try {

            // The result set is built first and registered under scanId only after success,
            // replacing any earlier entry with the same id.
            JCCartResultSet jcCartResultSet = indexScanUc(
                idxSchema, idxName, idxPartition,
                       tblSchema, tblName, colName, jccOperator, optypeFlavor,
                       start, stop, opFlag, query, options, scanId);
            
            addScanResult(scanId, jcCartResultSet);

            if (logger.isDebugEnabled()) {
                logger.debug("JFunctions.sendBatch outer END");
            }

            return null;

        } catch(Exception exception) {
            // A vanished remote object is reported as a killed task instead of as a raw RMI error.
            if(exception instanceof NoSuchObjectException) {
                return JavaStoredProcExceptionHandler.handleTopLevelError(
                        new KilledTaskException("No such object"));
            } else {
                return JavaStoredProcExceptionHandler.handleTopLevelError(
                    exception);
            }
        }
    }

    public static String[] hitColorAlign(String tblSchema, String tblName, 
	    String colName, String query, String rowids, String options,
	    String hitColorAlignOptions, long scanId) throws Exception {

	// A missing table schema defaults to the session's real user.
	if(tblSchema == null) {
	    tblSchema = JavaStoredProcSession.instance().getRealUser();
	}

	// Works for tables and views; for views the index is found through a probe query.
	String[] idxSnc = getIdxSchemaIdxNameIdxCol(tblSchema, tblName, colName);
	String idxSchema = idxSnc[0];
        String idxName = idxSnc[1];
        String idxColName = idxSnc[2];
	String idxPartition = null;

	// The descriptor is looked up with no partition and no table names, by index and column alone.
	JCartIndexDescriptor idxDesc = JCartIndexDescriptor.
            get(JavaStoredProcSession.instance(), 
                idxSchema, idxName, idxPartition, 
                null, null, idxColName);
	SessionInfo userInfo = createSessionInfo();
        CxOptions jcOpts = new CxOptions(options);
	int threadCount = jcOpts.getIntValue("threadCnt", 0);
        
	// No predicate and no operator are given, and early results are off, because only highlighting
	// and alignment of the given rowids is wanted.
	SearchInfo searchInfo = new SearchInfo(
	    scanId, idxDesc, userInfo, 
	    getUserAssignedOpId(jcOpts),
	    threadCount, null,
	    query, null, options, false, profileId,
	    getOldVsn(idxSchema, idxName, idxPartition));

	JchemSearch js = (JchemSearch)RmiDirectory.instance().
	    getServer("JchemSearchServer");
	
	// The rowids arrive as one string and are passed through unparsed.
	return js.hitColorAndAlign(searchInfo, rowids, hitColorAlignOptions);
    }

    public static Object[] hitColorAlignObjecArr(String tblSchema, String tblName, 
	    String colName, String query, String rowids, String options,
	    String hitColorAlignOptions, int colType, long scanId) throws Exception {

	String[] stringArr = hitColorAlign(tblSchema, tblName, colName, query, rowids, 
	    options, hitColorAlignOptions, scanId);

	// Converts the coloured structures to the requested SQL element type, as evaluateToAny does.
	return stringArrToTmpLobArr(stringArr, colType);
    }
    
    public static int getHitCount(String tblSchema, String tblName, 
	    String colName, String query, String options) throws Exception {
    	   
	String idxPartition = null;
	// Counting is done as a JC_COMPARE search with start and stop "1" and opFlag 13, which the
	// molweight code treats as EQUAL.
	String jccOperator = "JC_COMPARE";
	String optypeFlavor = null;

	if(tblSchema == null) {
	    tblSchema = JavaStoredProcSession.instance().getRealUser();
	}

	String[] idxSchemaIdxNameIdxCol = getIdxSchemaIdxNameIdxCol(tblSchema, tblName, 
	    colName);

	String idxSchema = idxSchemaIdxNameIdxCol[0];
	String idxName = idxSchemaIdxNameIdxCol[1];
	String idxCol = idxSchemaIdxNameIdxCol[2];
		
	// Every call takes a new scan id from the database sequence function.
	String jpName = JcMetaDataFunctions.getJspInstance().getPropertyTableName(idxSchema, 
	    idxName, idxPartition);
	
	return getHitCount(idxSchema, idxName, idxPartition, tblSchema, tblName, 
	    colName, jpName, jccOperator, optypeFlavor, "1", "1", 13, query, options, generateScanId());
    }
    
    public static long generateScanId() throws SQLException {
	
	// The id comes from a database package function, so ids stay unique across sessions.
	String sql =
	    "select jchem_defright_pkg.get_next_scanId from dual";
	ResultSet rs = null;
	
	DbSession dbSession = JavaStoredProcSession.instance();
	PreparedStatement pstmt = dbSession.prepareStatement(sql); 

	try {
	    rs = pstmt.executeQuery();
	    
	    if(rs.next()) {
		return rs.getLong(1);
	    } else {
		// Reached only if the query returns no row.
		throw new RuntimeException("Baj van koepecen!!!");
	    }
	    
	} finally {
	    // Result set and statement are closed on both paths.
	    dbSession.close(rs, pstmt);
	}
    }

    public static String getIdxTableQName(
            String idxSchema, 
            String idxName, 
            String idxPartition,
            int evenIfJChemTable) throws Exception {
        // Thin delegate; evenIfJChemTable is passed through unchanged.
        return JcMetaDataFunctions.getJspInstance().getIdxTableQName(
                idxSchema, idxName, idxPartition, evenIfJChemTable); 
    }

    private static String[] getIdxSchemaIdxNameIdxCol(
            String tblSchema, 
            String tblName, String colName) 
            throws SQLException, Exception {

        // Tables are resolved from index metadata in the cartridge owner's context; anything not
        // in all_tables is treated as a view.
        if (isTable(tblSchema, tblName)) {
            String[] sn = JcMetaDataFunctions.getJspInstance().getIdxSchemaAndName(
	            tblSchema,
	            tblName,
	            colName,
                    JavaStoredProcSession.instance().getJccOwner());
            
            // For a table the indexed column is the column the caller named.
            return new String[] {
                    sn[0], sn[1], colName };
        } else {
            return getIdxSchemaIdxNameIdxColFromView(tblSchema, tblName,
                    colName);
        }
    }

    private static boolean isTable(String tblSchema, String tblName) 
            throws SQLException {
        
        // Names are upper-cased before binding, so "myschema","mytab" finds MYSCHEMA.MYTAB; quoted
        // mixed-case names do not match.
        String sql = "select count(*) from all_tables where " +
                "owner = ? and table_name = ?";
        
        ResultSet rs = null;
        
        PreparedStatement pstmt = JavaStoredProcSession.
            instance().prepareStatement(sql);
        try {
            pstmt.setString(1, tblSchema.toUpperCase());
            pstmt.setString(2, tblName.toUpperCase());
            
            rs = pstmt.executeQuery();
            
            // count(*) always yields one row, so zero rows or a second row are treated as errors.
            if(! rs.next()) {
                throw new RuntimeException("No rows returned.");
            }
            
            boolean isTable = rs.getInt(1) > 0;
            
            if(rs.next()) {
                throw new RuntimeException("Too many rows returned");
            }
            
            return isTable;
            
        } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
        }
    }

    private static boolean isColumn(String tblSchema, String tblName,
            String colName) throws SQLException {

        String sql = "select count(*) from all_tab_columns where " +
                "owner = ? and table_name = ? and column_name = ?";

        ResultSet rs = null;

        PreparedStatement pstmt = JavaStoredProcSession.
            instance().prepareStatement(sql);
        try {
            pstmt.setString(1, tblSchema.toUpperCase());
            pstmt.setString(2, tblName.toUpperCase());
            pstmt.setString(3, colName.toUpperCase());

            rs = pstmt.executeQuery();
            // True only when the column exists, using the same upper-casing as isTable.
            return rs.next() && rs.getInt(1) > 0;
        } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
        }
    }

    private static String[] getIdxSchemaIdxNameIdxColFromView(
            String tblSchema, String tblName, String colName)
            throws Exception {

        // The column is checked first, because the probe query below can only run on a real
        // column.
        if (!isColumn(tblSchema, tblName, colName)) {
            throw new SQLException("No such column: " + tblSchema + "." +
                    tblName + "." + colName);
        }

        // Each probe uses a fresh id, so its map entry cannot be mistaken for another probe's.
        int id = lastIspectViewId++;

        // The names were found in the dictionary as given in upper case, so
        // quoted they name the same objects.
        String sql = "select count(*) from \"" + tblSchema.toUpperCase() +
            "\".\"" + tblName.toUpperCase() + "\" where jc_compare(\"" +
            colName.toUpperCase() + "\", 'c', 't:s " +
            ISPECTVIEW_OPTION + ":" + id + "') = 1";

        ResultSet rs = null;
        
        PreparedStatement pstmt = JavaStoredProcSession.
            instance().getConnection().prepareStatement(sql);

        try {

            // Running the query makes the database call the domain index scan with the ispectview
            // option; indexScanUc records the index under id and returns no rows.
            rs = pstmt.executeQuery();
            // The count itself is not used; reading the row only makes sure the scan has run.
            rs.next();

            // The index scan of the query above recorded the index under this id.
            return (String[])
                ispectViewIdxSnc.remove(new Integer(id));

        } finally {
            // Closing the statement closes the result set as well.
            pstmt.close();
        }
    }

    public static int getHitCount(String idxSchema, 
        String idxName, String idxPartition,
	    String tblSchema, String tblName, String colName, 
            String jpName, String jccOperator, String optypeFlavor, 
            String start, String stop, int opFlag, String query, 
            String options, long scanId) throws Exception {
	
	// Every branch either sets hitCount or throws, so -1 never reaches the caller.
	int hitCount = -1;
	
	JCartIndexDescriptor idxDesc = JCartIndexDescriptor.
	    get(JavaStoredProcSession.instance(), 
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
	
	SessionInfo userInfo = createSessionInfo();
        CxOptions jcOpts = new CxOptions(options);
	int threadCount = jcOpts.getIntValue("threadCnt", 0);
	
	if(isSearchOperator(jccOperator)) {
	    boolean earlyResults = true;
	    // Unlike indexScanUc, this is a case-insensitive text test for "earlyResults:0" rather
	    // than a parsed integer.
	    if(options != null &&
		    options.toLowerCase().indexOf(
			"earlyResults:0".toLowerCase()) != -1) {
		earlyResults = false;
	    }
	    
	    SearchInfo searchInfo = new SearchInfo(scanId, idxDesc, 
		userInfo, getUserAssignedOpId(jcOpts),
		threadCount, 
		new PredicateInfo(start, stop, opFlag),
                query, jccOperator, options,
		earlyResults, profileId, 
		getOldVsn(idxSchema, idxName, idxPartition));
	    
	    JchemSearch jcsearch = (JchemSearch) 
		RmiDirectory.instance().getServer("JchemSearchServer");
	
	    // The search server counts the hits remotely; no result set is built.
	    hitCount = jcsearch.getHitCount(searchInfo);

	} else if(jccOperator.startsWith("JC_EVALUATE")) {

	    EvalChemTermInfo info = new EvalChemTermInfo(scanId, idxDesc, 
		userInfo, getUserAssignedOpId(jcOpts),
		threadCount, 
		new PredicateInfo(start, stop, opFlag),
		query, options);
	    
	    EvalTableScanner evalScanner = (EvalTableScanner)
		RmiDirectory.instance().getServer("EvalTableScanner");
	    // Evaluation operators are counted by the evaluation table scanner.
	    hitCount = evalScanner.getHitCount(info);

	} else {
	    // User-defined operators cannot be counted here; the operator name becomes the exception
	    // message.
	    throw new IllegalArgumentException(jccOperator);
	}
	
	if(logger.isDebugEnabled()) {
	    logger.debug("getHitCount: hitCount=" + hitCount);
	}

	return hitCount;
    }
    
    public static ARRAY prepareCdIdArray(
            Connection conn,
            int[] data,
            String idxTblQName,
            boolean isJChemTable) 
            throws Exception {
        
        throw new UnsupportedOperationException();
    }

    public static boolean isNullString(byte[] data) throws Exception {
        // True only for exactly four bytes that decode as US-ASCII to "null"; any other length is
        // false without decoding.
        if(data.length == 4) {
            String s = new String(data, "US-ASCII");
            if(s.equals("null")) return true;
        }
        
        return false;
    }

    static JCCartResultSet sendSearchInfo(
            SearchInfo searchInfo, long termTime,
            String usrOpId)
	    throws Exception {

        if(logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendQueryForCached BEGIN");
        }

        JCCartResultSet r = null;

        // While profiling, the send time is stamped into the shared profile object.
        if(isProfiling()) {
            searchProfile.sentFromOracle = System.currentTimeMillis();
        }
        
        if(searchInfo.isEarlyResults()) {

            // With early results the search runs lazily inside the result set, and the deadline
            // and operation id go with it.
            r = new EarlyCdIdResultSet(searchInfo, termTime, usrOpId);

        } else {

            int[] hits = null;

            JchemSearch jchemSearch = (JchemSearch)RmiDirectory.
                instance().getServer("JchemSearchServer");

            if(logger.isDebugEnabled()) {
                logger.debug("About to sending search request to server...");
            }

            // Otherwise the search runs synchronously, and only the first batch from getNextHits
            // is used.
            TableScan scanResult = jchemSearch.search(searchInfo);

            if(logger.isDebugEnabled()) {
                logger.debug("Hits received from server.");
            }

            try {

                hits = scanResult.getNextHits();

                // No hits becomes an empty array, so the result set never holds null.
                if(hits == null) {
                    hits = new int[0];
                }

                r = CdIdResultSet.createCdIdResultSet(
                        searchInfo, hits, termTime);

            } finally {

	        // The user's operation id is mapped to the remote search id before disposal, even when
	        // building the result set failed.
	        if(usrOpId != null) {
		    SearchExInfoSupport.instance.
                        map(usrOpId, scanResult.getSearchId());
		}

                // The remote scan is disposed once its hits are copied or a failure occurred.
                scanResult.dispose();
            }

            if(isProfiling()) {
                searchProfile.receivedByOracle = System.currentTimeMillis();
            }
        }

        if(logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendQueryForCached END");
        }

        return r;
    }

    private static JCCartResultSet sendEvalInfo(EvalChemTermInfo evalInfo)
	    throws Exception {

        if(logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendEvalInfo BEGIN");
        }

        JCCartResultSet jcrs;

        // Evaluation results are produced lazily with Long.MAX_VALUE as deadline, i.e. no time
        // limit.
        jcrs = new EarlyCdIdResultSet(evalInfo, Long.MAX_VALUE);

        if(logger.isDebugEnabled()) {
            logger.debug("JFunctions.sendEvalInfo END");
        }

        return jcrs;
    }

    static long getTermTime(CxOptions cxOptions) {
        // The start is taken before parsing, so the deadline counts from this call.
        long startTime = System.currentTimeMillis();
        long timeLimit = 0;

         String sval = cxOptions.getStringValue("maxTime");
         if (sval != null) {
             // maxTime is added to a millisecond clock, so it is a millisecond count; text that is
             // not a number makes parseLong throw.
             timeLimit = Long.parseLong(sval);
         }
         // Absent or 0 means no limit; otherwise, e.g. maxTime:5000 with the clock at T gives
         // T+5000.
         if (timeLimit == 0) {
             return Long.MAX_VALUE;
         }
         return  startTime + timeLimit;
    }

    /**
     * Standardizes a structure.
     *
     * @param param options: config, sql, cleaningTemplate, outFormat and
     *              onError (halt, null or inputStructure)
     * @return the standardized structure
     */
    public static String standardize(String structure, String param) 
            throws Exception {
        
        String stdrConfig = null;
        String cleaningTemplate = null;
        String outFormat = null;
        String[] allowedOptions = new String[] {
            "config",
            "sql",
            "cleaningTemplate",
            "outFormat",
            ON_ERROR_KEY
        };

        // Only the listed option names are declared to CxOptions.
        CxOptions jcOptions = new CxOptions(allowedOptions, param);

        // onError defaults to halt and is checked before the try, so a bad value is always thrown
        // and never turned into null.
        String onErrorConfig = jcOptions.getStringValue(ON_ERROR_KEY, "halt");
        
        if(! onErrorConfig.equalsIgnoreCase("halt") &&
                ! onErrorConfig.equalsIgnoreCase("null") &&
                ! onErrorConfig.equalsIgnoreCase("inputStructure")) {
            throw new IllegalArgumentException("Not allowed option for " +
                    ON_ERROR_KEY + ": " + onErrorConfig);
        }
        
        try {

            // A literal config wins; otherwise the config text is the first value returned by the
            // sql option's query.
            stdrConfig = jcOptions.getStringValue("config");
            if(stdrConfig == null) {
                String sql = jcOptions.getStringValue("sql");
                if(sql == null) {
                    // This error is raised inside the try, so onError:null or
                    // onError:inputStructure covers a missing configuration too.
                    throw new IllegalArgumentException("Either the 'config' or " +
                            "the 'sql' option must be specified");
                }
                
                stdrConfig = getFirstStringResult(sql);
            }
            
            // The cleaning template is always given as a query, never as literal text.
            String sql = jcOptions.getStringValue("cleaningTemplate");
            if(sql != null) {
                cleaningTemplate = getFirstStringResult(sql);
            }
            
            outFormat = jcOptions.getStringValue("outFormat");

            Miscellanious m = (Miscellanious)RmiDirectory.
                    instance().getServer("MiscellaniousServer"); 

            // Null template and format values are passed on unchanged.
            return m.standardize(structure, stdrConfig, cleaningTemplate, outFormat);

        } catch (Exception e) {
            // Both soft modes record the stack trace in ErrorCache under the cartridge session id
            // with scan id -1; null mode then returns null.
            if(onErrorConfig.equalsIgnoreCase("null")) {
                
                if(logger.isWarningEnabled()) {
                    logger.warning("Standardize error, returning null");
                }
                
                ((ErrorCache) RmiDirectory.instance().
                        getServer("ErrorCache")).
                    addErrorRecord(JavaStoredProcSession.
                            instance().getJccSessionId(),
                        new ErrorRecord(-1L,
                            null, 0,
                            stackTrace(e),
                                null));
                
                return null;
                
            } else if(onErrorConfig.
                    equalsIgnoreCase("inputStructure")) {
                
                if(logger.isWarningEnabled()) {
                    logger.warning("Standardize error, returning i");
                }
                
                ((ErrorCache) RmiDirectory.instance().
                        getServer("ErrorCache")).
                      addErrorRecord(JavaStoredProcSession.
                            instance().getJccSessionId(),
                        new ErrorRecord(-1L,
                            null, 0,
                            stackTrace(e),
                            null));
                
                // inputStructure mode returns the input structure unchanged in place of a result.
                return structure;
            } else {
                // halt mode rethrows the original exception.
                throw e;
            }
        }
    }
    
    public static String getFirstStringResult(String sql) throws Exception {

        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);
        ResultSet rs = null;

        try {
            // Extra rows are ignored; only the first column of the first row is read.
            rs = ps.executeQuery();

            if(! rs.next()) {
                throw new IllegalArgumentException("Nothing was returned " +
                        "from '" + sql + "'");
            }

            // readBytes reads LOBs in full and encodes plain strings as US-ASCII; the bytes are
            // then decoded with the platform default charset.
            return new String(readBytes(rs, 1));

        } finally {
            JavaStoredProcSession.instance().close(rs, ps);
        }
    }

    public static String isJChemTable(String idxSchema, 
            String idxName, String idxPartition, 
            String tblSchema, String tblName) 
            throws Exception {

        // The boolean is given to SQL as the text "true" or "false", without the double check.
        return isJChemTable(idxSchema, idxName, idxPartition, 
                tblSchema, tblName, false) ?
            "true" : "false";
    }

    /**
     * @param doubleCheck if true then the index is also looked up in the
     *                    master index table
     */
    static boolean isJChemTable(String idxSchema, String idxName, 
        String idxPartition, String tblSchema, String tblName, 
	boolean doubleCheck) throws Exception {

        // An index that has its own index table is not table-based, so false is returned before
        // any further check.
        String idxTableQName = JcMetaDataFunctions.getJspInstance().
            getIdxTableQName(idxSchema, idxName, idxPartition);

        if(idxTableQName != null) return false;

	// With doubleCheck the index must also be registered in the master table under its upper-cased
	// qualified name plus ".JChemProperties".
	if(doubleCheck) {
	    PreparedStatement ps = null;
	    ResultSet rset = null;
            
            StringBuilder builder = new StringBuilder();
	    builder.append("SELECT prop_value FROM ");

            JcMetaDataFunctions.getJspInstance();
            builder.append(JcMetaDataFunctions.getJspInstance().
                getMasterIdxTableName(idxSchema));
            
	    String stmt = builder.append(" WHERE prop_name = ?").
                toString();
	    try {
                String idxQName = JcMetaDataFunctions.getJspInstance().
                    getIdxQName(idxSchema, idxName, idxPartition);

		ps = JavaStoredProcSession.instance().prepareStatement(stmt);
		ps.setString(1, idxQName.toUpperCase() + ".JChemProperties");

		rset = ps.executeQuery();
		if(rset.next()) {
		    // the index is registered
		} else {
		    // A missing registration is reported as no index on the table, not as false.
		    throw new Exception(
			"There is no index defined on " + tblSchema + "." + tblName);
		}
		
		return true;

	    } finally {
		JavaStoredProcSession.instance().close(rset, ps);
	    }

	} else {
	    return true;
	}
    }

    public static final String CTRL_STRUCTURE_END = "{STRUCTURE_END}";
    /**
     * Lengths are precomputed from the markers, e.g. "{STRUCTURE_END}" gives 15 and
     * "{FORMULA_END}" gives 13.
     */
    public static final int CTRL_STRUCTURE_END_LENGTH = CTRL_STRUCTURE_END.length();

    public static final String CTRL_FORMULA_END = "{FORMULA_END}";
    public static final int CTRL_FORMULA_END_LENGTH = CTRL_FORMULA_END.length();

    public static final String CTRL_MOLWEIGHT_END = "{MOLWEIGHT_END}";
    public static final int CTRL_MOLWEIGHT_END_LENGTH = CTRL_MOLWEIGHT_END.length();

    /**
     * Returns the SQL selecting the rows of the index table by formula.
     *
     * @param predicate "0" selects non-matching formulas, anything else
     *                  the matching ones
     */
    public static String getSqlForFormulaScan(
            String idxSchema, 
            String idxName, 
               String idxPartition, 
               String query, 
               String predicate) 
            throws Exception {
        // Single quotes are doubled so the formula can sit inside a SQL literal, e.g. a'b becomes
        // a''b; a null query gives the literal 'null'.
        String escapedQuery = query == null ? null : query.replace("'", "''");
        // The predicate text must parse as an integer; 0 selects unequal formulas and any other
        // number selects equal ones.
        if (Integer.parseInt(predicate) == 0) { // NOT_EQUAL
            predicate = " cd_formula != '" + escapedQuery + "'";
        } else {
            predicate = " cd_formula = '" + escapedQuery + "'";
        }

        return getSqlForIndexScan(idxSchema, idxName, idxPartition, predicate);
    }

    public static String getSqlForMolweightScan(
            String idxSchema, 
            String idxName, 
               String idxPartition, 
               String start, String stop, 
               int opFlag) 
            throws Exception {
        
        String columnToScan = "cd_molweight";

        String predicate = null;

        // A null start means only an upper bound: opFlag 8 gives <= and anything else <; e.g. stop
        // "300", opFlag 8 gives "cd_molweight <= 300".
        if(start == null) {
            predicate = 
                opFlag == 8 ? // LESS_OR_EQUAL
                columnToScan + " <= " + stop :
                columnToScan + " < " + stop;
        } else if(stop == null) {
            // A null stop means only a lower bound, with opFlag 4 inclusive.
            predicate = opFlag == 4 ?
                    // GREATER_OR_EQUAL
                columnToScan + " >= " + start :
                columnToScan + " > " + start;
        } else {
            // Both bounds: e.g. start "100", stop "200", opFlag 12 gives "cd_molweight <= 200 AND
            // cd_molweight >= 100"; bounds are inserted unquoted as numeric literals.
            predicate = opFlag == 13 ? // EQUAL

                columnToScan + " = " + start :

                opFlag == 12 ? // BETWEEN_INLCUSIVE
                    columnToScan + " <= " + stop +
                    " AND " + columnToScan + " >= " + start :

                opFlag == 8 ? // BETWEEN_RIGHT_INCLUSIVE
                    columnToScan + " <= " + stop +
                    " AND " + columnToScan + " > " + start :

                opFlag == 4 ? // BETWEEN_LEFT_INCLUSIVE
                    columnToScan + " < " + stop +
                    " AND " + columnToScan + " >= " + start :

                // BETWEEN_EXCLUSIVE
                    columnToScan + " < " + stop +
                    " AND " + columnToScan + " > " + start;
        }

        return getSqlForIndexScan(
           idxSchema, idxName, idxPartition, predicate);

    }

    private static String getSqlForIndexScan(
            String idxSchema, 
            String idxName, 
               String idxPartition, 
               String predicate) 
            throws Exception {

        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.
                get(JavaStoredProcSession.instance(),
                    idxSchema, idxName, idxPartition);
        
        // Table-based data is keyed by the table's own rowid, while separate index tables store
        // the base row's id in a rid column.
        String ridColName = idxDescriptor.isJChemTable() ? "rowid" : "rid";

        String sql = "select " + ridColName + " from " +
            idxDescriptor.getIdxTableQName() + " where " + predicate;

        if(logger.isDebugEnabled()) {
            logger.debug("getSqlForIndexScan is returning sql=" + sql + "...");
        }

        // Only the SQL text is returned; the caller runs it.
        return sql;
    }

    /**
     * @param type only "molformula" is supported
     * @return the calculated property
     */
    public static String calcMolProp(
            String query,
            String type,
            String rid,
            String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName) 
            throws Exception {
	
	String colName = null;

	// Only the molecular formula is a string-valued property; any other type is rejected.
	if(type.equals("molformula")) {
	    colName = "cd_formula";
            return (String)calcMolPropObj(
                    query, colName, rid, idxSchema, idxName, idxPartition, tblSchema, tblName);
	} else {
	    throw new IllegalArgumentException("Not a property of string type: " + type);
	}            
    }

    /**
     * @param type only "molweight" is supported
     * @return NaN if the property is null
     */
    public static double calcMolPropNum(
            String query,
            String type,
            String rid,
            String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName) 
            throws Exception {
        
        String colName = null;

        // Only molecular weight is numeric here; a null value becomes NaN so SQL gets a number.
        if(type.equals("molweight")) {
            colName = "cd_molweight";
            Object retval = calcMolPropObj(
                    query, colName, rid, idxSchema, idxName, 
                    idxPartition, tblSchema, tblName);

            if(retval == null) return Double.NaN;

            // A column value arrives as BigDecimal from JDBC; any other value is cast to Double.
            if(retval instanceof BigDecimal)
                return ((BigDecimal)retval).doubleValue();
            else
                return ((Double) retval).doubleValue();
        } else {
            throw new IllegalArgumentException("Unexpected property type: " + 
                    type);
        }
    }

    /**
     * Reads the property column for the given rowid, or calculates the
     * property of the query structure if no rowid is given.
     */
    public static Object calcMolPropObj(
            String query,
            String colName,
            String rid,
            String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName) 
            throws Exception {
	
        DbSession dbSession = JavaStoredProcSession.instance();

        String fromTable = tblSchema + "." + tblName;
        String keyName = "ROWID";

        // With a rowid the stored value is read: from the base table by ROWID for table-based
        // data, otherwise from the index table by rid.
        if(rid != null) {
            boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
                tblSchema, tblName, false);

            if(! isJChemTable) {
                fromTable = JcMetaDataFunctions.getJspInstance().getIdxTableQName(
                        idxSchema, idxName, idxPartition);
                keyName = "rid";
            }

            Object retval = null;

            StringBuffer stmt = new StringBuffer("SELECT ");
            // Column and table names are concatenated, and only the rowid is bound.
            stmt.append(colName).append(" FROM ").append(fromTable);

            stmt.append(" WHERE ").append(keyName).append(" = ?");

            PreparedStatement ps = null;
            ResultSet rset = null;

            ps = JavaStoredProcSession.instance().prepareStatement(stmt.toString());
            try {

                ps.setString(1, rid);
                rset = ps.executeQuery();
                // Exactly one row is expected for the rowid; its first column is returned as JDBC
                // gives it.
                rset.next();

                retval = rset.getObject(1);
                
                if(logger.isDebugEnabled()) {
                    logger.debug("calcMolProp: molProp=" + colName +
                        ", retval=" + retval);
                }
                
                return retval;
            
            } finally {

                JavaStoredProcSession.instance().close(rset, ps);
                ps = null;
            }
        } else {
            // Without a rowid the property is computed remotely from the query structure, using
            // the default standardizer configuration.
            String stdrConfig = JCartDefaultProperties.getInstance(dbSession).
                getStandardizerConfig();

            Miscellanious m = (Miscellanious)RmiDirectory.
                instance().getServer("MiscellaniousServer"); 
            Object retval = m.getMolProperty(query, stdrConfig, colName);
            
            if(logger.isDebugEnabled()) {
                logger.debug("calcMolProp: retval=" + retval);
            }
            
            return retval;
        }
    }

    public static String calcMolPropFromRowid(
            String rid,
            String type,
            String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName) 
            throws Exception {
	
	// The value is cast to String, so a numeric property type fails here.
	return (String)calcMolPropObjFromRowid(
            rid, type, 
            idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    public static double calcMolPropNumFromRowid(
            String rid,
            String type,
            String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName) 
            throws Exception {
	
        // The column value is expected as BigDecimal; when the data is not table-based the null
        // result becomes NaN.
        BigDecimal bd = (BigDecimal)
            calcMolPropObjFromRowid(
                rid, type, 
                idxSchema, idxName, idxPartition, tblSchema, tblName);

        if(bd == null) return Double.NaN;

        return bd.doubleValue();
    }

    public static Object calcMolPropObjFromRowid(
            String rid,
            String type,
            String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName) 
            throws Exception {
	
        // For data that is not table-based, null is returned without a query.
        boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
                tblSchema, tblName, false);

        // Only JChem tables are handled here
        if(! isJChemTable) {
            return null;
        }
        
        // molformula selects cd_formula; any other type text selects cd_molweight.
        String stmt = "SELECT " + 
            (type.equals("molformula") ? "cd_formula" : "cd_molweight") +
            " FROM " + tblSchema + "." + tblName + " WHERE ROWID = ?";

        PreparedStatement ps = null;
        ResultSet rset = null;
        
        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        try {

            ps.setString(1, rid);
            rset = ps.executeQuery();
            rset.next();

            return rset.getObject(1);
            
        } finally {

            JavaStoredProcSession.instance().close(rset, ps);
        }
    }

    public static String molconvertFromRowid(
            String rid, String format, 
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) 
            throws Exception {
        
        boolean isJChemTable = isJChemTable(idxSchema, idxName, 
                idxPartition, tblSchema, tblName, false);
        
        // Only JChem tables are handled here
        if(! isJChemTable) {
            return null;
        }

        // The stored structure is read from the base table by ROWID.
        String stmt = "SELECT cd_structure FROM " + tblSchema + "." + tblName +
            " WHERE ROWID = ?";

        PreparedStatement ps = null;
        ResultSet rset = null;

        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        try {

            ps.setString(1, rid);
            rset = ps.executeQuery();
            rset.next();

            // The column is read by name, so LOB and string column types both work through
            // readBytes.
            byte[] ba = readBytes(rset, "cd_structure");

            // No input format is given, and the requested format travels as the conversion
            // options.
            byte[] result = molconvertToBytes(ba, null, format, null);

            // Bytes are decoded with the platform default charset; a null conversion result stays
            // null.
            return result == null ? null : new String(result);

        } finally {
            JavaStoredProcSession.instance().close(rset, ps);
        }
    }

    public static String molconvert(
            String query, String inputFormat, String options, String otherOptions,
            String rid, 
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) 
            throws Exception {

        // The query text is converted directly, encoded with the platform default charset.
        byte[] result = molconvertToBytes(query.getBytes(),
                inputFormat, options, otherOptions);
        
        return result == null ? null : new String(result);
    }

    public static BLOB molconvertBFromRowid(
            String rid, String format, 
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName,
            BLOB tmp) 
            throws Exception {

        boolean isJChemTable = isJChemTable(idxSchema, idxName, 
            idxPartition, tblSchema, tblName, false);

        // Only JChem tables are handled here
        if(! isJChemTable) {
            return null;
        }

        String stmt = "SELECT cd_structure FROM " + tblSchema + "." + tblName +
            " WHERE ROWID = ?";

        PreparedStatement ps = null;
        ResultSet rset = null;

        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        try {

            ps.setString(1, rid);
            rset = ps.executeQuery();
            rset.next();

            byte[] ba = readBytes(rset, "cd_structure");

            // The stored bytes are decoded with the default charset and reconverted through
            // molconvertb, which writes into tmp or into a new temporary BLOB.
            return molconvertb(new String(ba), null, format,
                null, null, null, null, null, null, null,
                tmp);

        } finally {
            JavaStoredProcSession.instance().close(rset, ps);
        }
    }

    public static BLOB molconvertb(
            String query, String inputFormat, String options, String otherOptions, 
            String rid, 
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName,
            BLOB blob) 
            throws Exception {

        // Without a caller-supplied BLOB, a session-duration temporary BLOB is created.
        if(blob == null) {
            blob = createTemporaryBlob();
        }
        
        OutputStream os = blob.getBinaryOutputStream();
        try {

            byte[] result = molconvertToBytes(
                    query.getBytes(), inputFormat, options, otherOptions);

            // A null conversion result, which molconvertToBytes gives for a deferred error,
            // returns null instead of the BLOB.
            if(result == null) return null;
            
            os.write(result);
            
            return blob;

        } finally {
            // The stream is closed on every path so the BLOB write is finished.
            os.close();
        }
    }

    public static BLOB createTemporaryBlob() throws Exception {
        // Not cached, with session duration, so the LOB outlives the call.
        return BLOB.createTemporary(JavaStoredProcSession.
            instance().getConnection(), false, BLOB.DURATION_SESSION);
    }

    public static byte[] molconvertToBytes(
            byte[] query, String inputFormat, String options, String otherOptions) 
            throws Exception {
        
        try {

            Miscellanious m = (Miscellanious)RmiDirectory.instance().
                getServer("MiscellaniousServer"); 
            
            if(logger.isDebugEnabled()) {
                logger.debug("molconvertToBytes sending " + query.length + " bytes...");
            }

            // otherOptions is not sent to the server; it is read only when an error occurs.
            byte[] result = m.molconvertb(query, inputFormat, options);
            
            if(logger.isDebugEnabled()) {
                logger.debug("molconvertToBytes received " + result.length + 
                        " bytes");
            }

            return result;

        } catch(Exception e) {
	    // haltOnError comes from otherOptions and defaults to true; with haltOnError:false the
	    // error is stored in ErrorCache with scan id -1 and null is returned.
	    CxOptions cxOptions = new CxOptions(otherOptions);
	    boolean deferErrorHandling = ! cxOptions.
                getBoolValue(HALT_ON_ERROR_KEY, true);

	    if(deferErrorHandling) {

		((ErrorCache)RmiDirectory.instance()
		    .getServer("ErrorCache")).addErrorRecord(
			JavaStoredProcSession.instance().
                            getSessionInfo().getSessionId(), 
			new ErrorRecord(-1L, null, 0, 
			    stackTrace(e), null));	    

		if(logger.isDebugEnabled()) {
		    logger.debug("execFunction: returning null");
		}

		return null;
	    } else {
		throw e;
	    }
        }
    }

    public static String sendUserFunc(String name, String delim,
	    String params) throws Exception {

	UserDefFunc u = (UserDefFunc)RmiDirectory.instance().
	    getServer("UserDefFuncServer");

	// Runs the function once on the remote server with its name, delimiter and raw parameter text.
	return u.single(name, delim, params);
    }

    public static String getRowids(long scanId, int nrows, ResultSet[] resultSetHolder) 
            throws Exception {	
        
        if (logger.isDebugEnabled()) {
            logger.debug("getRowids: scanId=" + scanId);
        }

        try {
            boolean hasError = false;
            try {
                // The next batch of up to nrows rowids goes back in resultSetHolder[0]; an unknown
                // scanId gives a null lookup, which fails and is handled like any other error.
                resultSetHolder[0] = getScanResult(scanId).getRowids(nrows);
                return null;
            } catch(Exception e) {
                hasError = true;
                throw e;
            } catch(Throwable throwable) {
                hasError = true;
                throw new Exception(throwable.getMessage());
            } finally {
                // After any failure the scan entry is removed and cleaned up, so a broken scan is
                // not read again.
                if(hasError) {
                    closeScanResultSet(scanId);
                }
            }

        } catch(Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
    }

    public static String nrRemainingRowids(long scanId, long[] nr)
            throws Exception {
        
        Throwable error = null;
        
        try {
            
            JCCartResultSet jcrs = getScanResult(scanId);
            
            try {
                
                // An unknown or already closed scan reports zero remaining rows instead of
                // failing.
                if(jcrs == null) {
                    nr[0] = 0;
                    return null;
                }
                
                int l_nr = jcrs.getNrRemainingRowids();
                
                // The result set is cleaned up as soon as it is drained, but its entry stays in
                // the map until closeScanResultSet.
                if(l_nr == 0) {
                    jcrs.cleanup();
                }
                
                nr[0] = l_nr;

                return null;

            } catch(NoSuchObjectException nsoe) {

                error = nsoe;
                // A lost remote object is reported as an idle timeout.
                throw new NoSuchObjectException("Results are no more available " +
                    "due to idle timeout");

            } finally {
                if(error != null) {
                    // error is set only for NoSuchObjectException, so this removes the map entry
                    // without cleanup, because the remote side is already gone.
                    closeScanResultSet(scanId, ! (error
                            instanceof NoSuchObjectException));
                }
            }

        } catch(Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
    }

    /**
     * Hashtable's own synchronization guards concurrent put, get and remove on this shared map.
     */
    private static final Hashtable scanResultMap = new Hashtable();
    
    public static void addScanResult(long scanId, JCCartResultSet resultSet) {
	if (logger.isDebugEnabled()) {
	    logger.debug("JFunctions.addScanResult: scanId=" + scanId);
	}
	// Scan ids are boxed to Long keys, so lookups must use the same long value.
	scanResultMap.put(new Long(scanId), resultSet);
    }

    public static JCCartResultSet getScanResult(long scanId) {
	if (logger.isDebugEnabled()) {
	    logger.debug("JFunctions.getScanResult: scanId=" + scanId);
	}
	
	return (JCCartResultSet)scanResultMap.get(new Long(scanId));
    }

    public static String closeScanResultSet(long scanId) throws Exception {
        try {
            // The public form always disposes the result set and turns failures into error text.
            closeScanResultSet(scanId, true);
            
            return null;

        } catch(Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
    }

    private static void closeScanResultSet(long scanId, boolean dispose) throws Exception {
	    // The entry is removed first, so a failing cleanup still leaves no entry behind.
	    JCCartResultSet jcResultSet = 
            (JCCartResultSet)scanResultMap.remove(new Long(scanId));

	if (logger.isDebugEnabled()) {
            String s = null;
            if(jcResultSet != null) {
                s = "[" + jcResultSet.getClass().getName() + "]" + jcResultSet;
            }
	    logger.debug("JFunctions.closeScanResult: scanId=" + scanId + 
		", jcResultSet=" + s);
	}

	// An unknown scanId is a no-op; without dispose the result set is only dropped from the map.
	if(jcResultSet != null && dispose) jcResultSet.cleanup();
    }

    static String getOldVsn(
            String idxSchema, 
               String idxName, 
               String idxPartition) 
            throws Exception {
    	
	PreparedStatement ps = null;
	ResultSet rset = null;	
	String regCode = null;
        
        JcMetaDataFunctions.getJspInstance();
        String jcPropTableName = JcMetaDataFunctions.getJspInstance().getPropertyTableName(
            idxSchema, idxName, idxPartition);
	String stmt = "SELECT prop_value FROM " +
            jcPropTableName + " WHERE prop_name = ?";

	ps = JavaStoredProcSession.instance().prepareStatement(stmt);
	
	try {
	    // Reads the cartridge registration code from the index's property table.
	    ps.setString(1, "registration.code.cartridge");
	    rset = ps.executeQuery();
	    rset.next();
	    
	    regCode = rset.getString(1);
	} catch (Exception ex) {
	    // Any failure, including a missing row, gives null instead of an error.
	    return null;
	} finally {
	   JavaStoredProcSession.instance().close(rset, ps);
	   ps = null;
	}
	
	return regCode;
    }

    public static void putTime() {
	    Calendar cal = Calendar.getInstance();
	    
	    // Uses the 12-hour HOUR field, unlike getTime's HOUR_OF_DAY, and prints to standard error.
	    System.err.println(cal.get(Calendar.HOUR) + "." + 
		cal.get(Calendar.MINUTE) + "." + 
		cal.get(Calendar.SECOND) + ":" + 
		cal.get(Calendar.MILLISECOND));
    }
    
    public static String getTime() {
	    Calendar cal = Calendar.getInstance();
	   
	    // Fields are not zero-padded, e.g. 14:05:09.007 gives "14.5.9:7", the form getTimeDiff
	    // parses.
	    return new String(cal.get(Calendar.HOUR_OF_DAY) + "." + 
		    cal.get(Calendar.MINUTE) + "." + 
    		cal.get(Calendar.SECOND) + ":" + 
    		cal.get(Calendar.MILLISECOND));
    }
    
    public static long getTimeDiff(String time_b) {
	Calendar cal = Calendar.getInstance();
	
	// Parses the "H.M.S:ms" text from getTime by splitting first on dots and then on the colon.
	StringTokenizer st = new StringTokenizer(time_b, ".");
	int hour_b = new Integer(st.nextToken()).intValue();
	int min_b = new Integer(st.nextToken()).intValue();
	st = new StringTokenizer(st.nextToken(), ":");
	int sec_b = new Integer(st.nextToken()).intValue();
	int millsec_b = new Integer(st.nextToken()).intValue();
	
	int hour = cal.get(Calendar.HOUR_OF_DAY);
	int min = cal.get(Calendar.MINUTE);
	int sec = cal.get(Calendar.SECOND);
	int millsec = cal.get(Calendar.MILLISECOND);
	// A current time earlier than the given one is taken to mean midnight has passed, so 24 hours
	// are added.
	if(((hour * 60 + min) * 60 + sec) * 1000 + millsec <
		((hour_b * 60 + min_b) * 60 + sec_b) * 1000 + millsec_b) {
	    hour += 24;
	}

	// For example, a start of "23.59.59:500" and a current time of 0:00:00.250 give 86400250 -
	// 86399500 = 750 ms.
	return 1000 * 60 * 60 * hour + 1000 * 60 * min + 1000 * sec + millsec - 
	    (1000 * 60 * 60 * hour_b + 1000 * 60 * min_b + 1000 * sec_b + millsec_b);
    }
    
    public static void incrementUpdateCounter(String qualifTblName, String jcptName, 
	    boolean isJChemTable) throws SQLException {

	// Next value of the sequence named after the table with suffix _USQ.
	String incUpdateSequence = qualifTblName + "_USQ.nextval";
	
	String stmt = "UPDATE " + jcptName + " SET prop_value = " +
	    incUpdateSequence + " WHERE prop_name = ?";
	
	String prefix = "idxtable."; 
	
	// Property names are "table.<NAME>.updateCounter" for table-based data and
	// "idxtable.<NAME>.updateCounter" otherwise, with the name upper-cased.
	if (isJChemTable) {
	    prefix = "table.";
	} 

	PreparedStatement ps = JavaStoredProcSession.instance().
	    prepareStatement(stmt);
	    
	try {
	    ps.setString(1, prefix + qualifTblName.toUpperCase() +
		    ".updateCounter");
	    
	    // Runs in the caller's transaction; nothing here commits.
	    ps.execute();
	    
	} finally {
	    JavaStoredProcSession.instance().close(null, ps);
	}
    }

    public static void purgeConnectionCache() throws Exception {
        RmiTunnel t = (RmiTunnel)RmiDirectory.
            instance().getServer("Tunnel");
        
	String realUser = JavaStoredProcSession.instance().getRealUser();
	String cartOwner = JavaStoredProcSession.instance().getJccOwner();
	    
	// The cartridge owner purges every cached connection; other users purge only their own.
	String userSelector = realUser.equals(cartOwner) ? 
		null : realUser;

        t.purgeConnectionCache(userSelector);
    }

    public static void checkMemory(String checkPoint) {
        // Garbage collection is requested first so the free memory figure excludes collectable
        // objects.
        Runtime.getRuntime().gc();
	long totalMemory = Runtime.getRuntime().totalMemory();
	long freeMemory = Runtime.getRuntime().freeMemory();
	System.err.println("At '" + checkPoint + "': " +
	    "totalMemory=" + totalMemory + ", freeMemory=" + freeMemory);
    }
    
    public static void trace(String msg) throws SQLException {
	DbSession session = DbSessionBase.getCurrent();
	StringBuffer sb = new StringBuffer("");
	sb.append("[");
	// Each line is prefixed with the database session id, real user and impersonated user.
	sb.append(session.getOracleSessionId()).append(", ");
	sb.append(session.getRealUser()).append(", ");
	sb.append(session.getImpersonatedUser());
	sb.append("]: ").append(msg);
	traceKarg(sb.toString());
    }
    
    public static final SimpleDateFormat sdf = 
	new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static void traceKarg(String msg) {
	// Timestamped with millisecond precision and flushed at once so lines reach the log
	// immediately.
	System.err.println(sdf.format(new java.util.Date()) + " " + msg);
	System.err.flush();
    }

    /**
     * Id of the running search profiling, null if profiling is not started.
     */
    public static Long profileId;
    /**
     * Filled with send and receive times by sendSearchInfo while profileId is non-null.
     */
    public static OraSearchProfile searchProfile;
    
    public static boolean isProfiling() {
	return profileId != null;
    }

    public static long startSearchProfiling() throws Exception {
	// Only one profiling run at a time; starting twice throws.
	if(profileId != null) {
	    throw new IllegalStateException("Profiling has already been started");
	}

	JCartProfiler pref = (JCartProfiler)RmiDirectory.instance().getServer("Profiler");
	long pid = pref.startSearchProfiling();
	
	profileId = new Long(pid);
	searchProfile = new OraSearchProfile();
	// The remote profiler supplies the id, which is kept both in profileId and inside the profile
	// object.
	searchProfile.profileId = pid;

	return pid;
    }

    public static void stopSearchProfiling() throws Exception {
	if(profileId == null) {
	    throw new IllegalStateException("Profiling not started");
	}
	
	try {
    	    JCartProfiler pref = (JCartProfiler)RmiDirectory.instance().getServer("Profiler");
	    // The collected timings go to the profiler under the same id.
	    pref.stopSearchProfiling(profileId, searchProfile);
	} finally {
    	    // State is cleared even if the remote stop fails, so profiling can be started again.
    	    profileId = null;
	    searchProfile = null;
	}
    }
	
    public static OraSearchProfile getSearchProfile() {
	return searchProfile;
    }
    
    /**
     * Returns the object name without its schema qualifier.
     */
    public static String oracleObjectBaseName(String objName) {
	// Splits at the last dot, e.g. "SCHEMA.TAB" gives "TAB"; a name without a dot is returned
	// unchanged.
	int idx = objName.lastIndexOf('.');
	if(idx != -1) {
	    return objName.substring(idx + 1);
	}

	return objName;
    }

    public static boolean isSpace(byte[] barr) throws UnsupportedEncodingException {
	// True only for a single byte that decodes to a space.
	return barr.length == 1 && decodeDbString(barr).equals(" ");
    }

    public static byte[] encodeDbString(String s) 
	    throws UnsupportedEncodingException {

	if(s == null) return null;

	// Characters outside US-ASCII become '?', the charset's replacement byte.
	return s.getBytes("US-ASCII");
    }

    public static String decodeDbString(byte[] barr) 
	    throws UnsupportedEncodingException {

	if(barr == null) return null;

	return new String(barr, "US-ASCII");
    }
    
    public static String toString(byte[] a) {
	// Formats signed byte values like Arrays.toString, e.g. {1, -2} gives "[1, -2]" and an empty
	// array "[]".
	if (a == null)
	    return "null";

	int iMax = a.length - 1;
	if (iMax == -1)
	    return "[]";

	StringBuffer b = new StringBuffer();
	b.append('[');
	for (int i = 0; ; i++) {
	    b.append(a[i]);
	    if (i == iMax)
		return b.append(']').toString();
	    b.append(", ");
	}
    }

    static public byte[] readBytes(ResultSet rs, int idx) throws SQLException {
	// Column indexes start at 1 here; index 0 is kept to mean lookup by name.
	return readBytes(rs, idx, null);
    }

    static public byte[] readBytes(ResultSet rs, String columnName) throws SQLException {
	// Index 0 makes readBytesOrString use the column name instead.
	return readBytes(rs, 0, columnName);
    }
    
    static private byte[] readBytes(ResultSet rs, int idx, String columnName) throws SQLException {
	byte[] bytes = null;
	Object result = readBytesOrString(rs, idx, columnName);
	if (result == null) {
	    return null;
	}

	// String columns are converted to US-ASCII bytes, and LOB and binary values come back as
	// bytes.
	if (result instanceof String) {
	    try {
		bytes = encodeDbString((String)result);
	    } catch (UnsupportedEncodingException e) {
		// US-ASCII is always supported
	    }
	} else {
	    bytes = ((byte[])result);
	}

	return bytes;

    }

    /*
     * Read String from field. First index is 1.
     */
    static public String readString(ResultSet rs, int idx) throws SQLException {
	if (idx < 1) {
	    // Index 0 or below is rejected because this method has no name-based form.
	    throw new IllegalArgumentException("Column index must be 1 or higher (\""+idx+"\")");
	}
	Object result = readBytesOrString(rs, idx, null);
	if (result == null) {
	    return null;
	}
	if (result instanceof String) {
	    return (String)result;
	}
	try {
	    // Binary values are decoded as ASCII.
	    return new String((byte[])result, "ASCII");
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	    return null;
	}
    }
    

    static public Object readBytesOrString(ResultSet rs, int idx, String columnName) throws SQLException {

	Object o = null;
	// A positive index reads by position; otherwise the column name is used.
	if (idx > 0) {
	    o = rs.getObject(idx);
	} else {
	    o = rs.getObject(columnName);
	}

	if (o == null) {
	    return null;
	}

	if (o instanceof Blob) {
	    Blob blob = (Blob)o;
	    // LOBs are read in full into memory, from position 1 as the JDBC LOB API requires.
	    return blob.getBytes(1, (int)blob.length());
	}

	if (o instanceof Clob) {
	    Clob clob = (Clob)o;
	    return clob.getSubString(1, (int)clob.length());
	}

	if (o instanceof byte[]) {
	    return o;
	}
	if (o instanceof String) {
	    return o;
	}

	String fName = null;
	if (idx > 0) {
	    fName = rs.getMetaData().getColumnName(idx);
	} else {
	    fName = columnName;
	}
	// Any other column type is rejected, naming the column from metadata or from the name given.
	throw new SQLException("Cannot handle type in field \"" + fName + "\": "
			       + o.getClass().getName());
    }


    public static int translateBitCountToIntCount(int bitCount) {
	// Rounds up to whole 32-bit ints: 64 bits give 2, 65 give 3, 0 gives 0.
	return (bitCount % 32 == 0) ? (bitCount / 32) : (bitCount / 32 + 1);
    }


    public static int getFingerprintInInt(byte[] fingerprint, int position) {
        int part = 0;

        int m = 1;

        // Reads four bytes starting at 4*position in big-endian order, the last byte weighted 1
        // and the first 256^3.
        for (int j = 3; j >= 0; j--) {
            byte b = fingerprint[4 * position + j];
	    // The three lower bytes are made unsigned; the first stays signed so its sign carries into
	    // the result, e.g. FF 00 01 02 gives -16776958.
	    int i = (b < 0 && j > 0) ? b+256 : (int) b;

            part += i * m;
            m *= 256;
        }
        return part;
    }

    public static void main(String[] args) throws Exception {
    }

    public static boolean mayBeLobSeed(String str) {
	if (str == null) {
	    return false;
	} else {
	    // Only an empty, non-null string is true.
	    return str.length() == 0;
	}
    }

    public static boolean isEmptyMol(String str) {
	if (str == null) {
	    return true;
	} else {
	    // Null, empty, "null" and a single space all count as no molecule.
	    return str.length() == 0
                || str.equals("null") || str.equals(" ");
	}
    }

    public static JCCartResultSet sendSearchInfo(SearchInfo searchInfo, String usrOpId) throws Exception {
        // Overload without a deadline, Long.MAX_VALUE standing for no limit.
        return sendSearchInfo(searchInfo, Long.MAX_VALUE, usrOpId);
    }

    public static String getStringResult(
            Connection connection, String sql) 
            throws SQLException {

        String retval = null;

        PreparedStatement pstmt = connection.prepareStatement(sql);
        try {
            
            ResultSet rs = pstmt.executeQuery();
            // Exactly one row is required; zero rows or a second row throw
            // IllegalArgumentException.
            if(! rs.next()) {
                throw new IllegalArgumentException("SQL return no result: " + sql);
            }

            Object obj = readBytesOrString(rs, 1, null);
            if(obj instanceof String) {
                retval = (String)obj;
            } else {
                // Binary or LOB results are decoded with the platform default charset.
                retval = new String((byte[])obj);
            }

            if(rs.next()) {
                throw new IllegalArgumentException("SQL returns more than " +
                        "one result: " + sql);
            }
            
            return retval;

        } finally {
            pstmt.close();
        }
    }

    public static String toString(int[] a) {
        if (a == null)
            return "null";
        // Joins with bare commas and no brackets, e.g. {1,2,3} gives "1,2,3" and an empty array
        // "".
        StringBuffer sb = new StringBuffer();

        for(int ix = 0; ix < a.length; ++ix) {
            if(sb.length() > 0) {
                sb.append(",");
            }

            sb.append(a[ix]);
        }

        return sb.toString();
    }

    public static String toString(String[] a) {
        return InteropUtil.flattenStringArray(a);
    }
}
