package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class regenerates all records in a table, using several worker threads.
 */
public class Regenerator {
    private String tableName            = null;
    private String tempTableName        = null; //name of the temporary table, optionally used for regeneration
    private boolean changeStandardization = false;
    private String standardizerConfig   = null;
    private Map chemTermColCfg          = null;
    /**
     * Null leaves the stored tautomer duplicate filtering option unchanged.
     */
    private Boolean tautomerDuplicateFiltering = null;
    private ProgressWriter pw           = null;
    private ConnectionHandler ch        = null;
    private ConnectionHandler[] connections = null;
    private RegenThread[] regenThreads  = null;
    private static final int MAX_AUTO_THREADS = 8;
    private static final int DEFAULT_THREADS = 2;
    private int threadCount             = DEFAULT_THREADS;
    private ResultSet idResultSet        = null;
    private PreparedStatement readerStatement = null;
    private Statement idReaderStmt      = null;

    /**
     * Read by the monitor loop in run() while the workers update it.
     */
    private volatile int counter = 0;

    private static final int COMMIT_INTERVAL = 1000;
    private boolean autoCommit = false;
    private boolean chemTermCalcNeeded = true;
    /**
     * 0 regenerates all rows, 1 writes into a temp table, 2 processes only rows with
     * cd_pre_calculated = 0.
     */
    private int regenMode = 0;

    /**
     * this field contains whether an error occurred during regeneration
     */
    public boolean wasError = false;

    /**
     * A worker that pulls ids from the shared cursor and rewrites each record through its own
     * UpdateHandler and connection.
     */
    private class RegenThread extends Thread   {
        public RegenThread(ConnectionHandler ch0)    {
            this.ch = ch0;
        }
        private ConnectionHandler ch = null;
        private UpdateHandler uh = null;
        private int processed = 0;
        public Throwable error = null;
        /**
		 * while true, the thread keeps processing molecules
		 */
        public volatile boolean canRun = true;
        /**
		 * true while the thread is working
		 */
        public volatile boolean isRunning = false;

        public void run()   {
            try {
                uh = new UpdateHandler(ch, UpdateHandler.UPDATE, tableName, "", true, null, null);
                uh.setChemTermCalc(chemTermCalcNeeded);
                uh.setEmptyStructuresAllowed(true);
                uh.setIgnoreChemicalTermsExceptions(true);
                if (tempTableName != null) {
                    uh.setTempTableToWrite(tempTableName);
                    DatabaseProperties dbp = new DatabaseProperties(ch); 
                    // For dbmsType 2, explicit values may be inserted into the temp table's
                    // identity column while this worker writes. It is switched off again after the
                    // loop.
                    if (dbp.dbmsType == 2) {
                        Statement stmt = ch.getConnection().createStatement();
                        try {
                            String sql = "SET IDENTITY_INSERT "+tempTableName+" ON";
                            stmt.execute(sql);
                        } finally {
                            stmt.close();
                        }
                    }
                }
                MolData md = null;
                int firstId = -1;
                // A worker stops as soon as the id it first received comes back to it.
                while (canRun && (md = getNextMolData())!=null)   {                    
                    if (firstId == -1)   {
                        firstId = md.id; //remember first id
                    } else if (md.id == firstId)   {
                        // the same id came back again, stop
                        break;
                    }
                    try   {
                        uh.setSetChiralFlag(md.chiralFlag);
                        uh.setID(md.id);
                        uh.setStructure(md.molString);
                        uh.execute();
                        // The post-increment tests the old value, so with an interval of 1000 a
                        // commit follows molecules 1, 1001, 2001 and so on. Failed molecules never
                        // reach this line, and when autoCommit is true the count is not advanced
                        // at all.
                        if (!autoCommit &&  processed++ % COMMIT_INTERVAL == 0) ch.getConnection().commit();
                    } catch (Throwable t)    {
                        String message = "Error at molecule with cd_id: " + md.id;
                        pw.log(0, message, t); 
                        wasError = true;
                    }
                    // Incrementing a volatile is not atomic, so the shared counter is guarded by
                    // the pw lock. Failed molecules are counted too, so progress tracks rows read,
                    // not rows stored.
                    synchronized(pw)    {
                        counter++;
                    }
                }
                if (tempTableName != null) {
                    DatabaseProperties dbp = new DatabaseProperties(ch); 
                    if (dbp.dbmsType == 2) {
                        Statement stmt = ch.getConnection().createStatement();
                        try {
                            String sql = "SET IDENTITY_INSERT "+tempTableName+" OFF";
                            stmt.execute(sql);
                        } finally {
                            stmt.close();
                        }
                    }
                }
            }catch (Throwable t)  {
                if (log.isErrorEnabled()) log.error(t);
                this.error = t;
                wasError = true;
            } finally   {
                try   {
                    if (uh!=null) uh.close();
                    if (!autoCommit) ch.getConnection().commit();
                } catch (SQLException sqle)    {
                    if (log.isErrorEnabled()) log.error(sqle);
                }
                canRun = false;
                isRunning = false;
            }
        }
    }

    private class MolData   {
        public int id = 0;
        public byte[] molString = null;
        public boolean chiralFlag = false;
    }

    /**
     * Workers share one id cursor and one prepared reader statement, so this must stay
     * synchronized. Each call advances the cursor to the next id that still has a non-null
     * cd_structure; ids with no matching row or a null structure are skipped. It returns null once
     * the cursor is exhausted or the ProgressWriter is cancelled, which ends every worker's loop.
     */
    private synchronized MolData getNextMolData() throws SQLException  {
        MolData result = null;
         while (!pw.isCanceled() && idResultSet.next())   {
            int id = idResultSet.getInt(1);
            byte[] molfile = null;
            boolean chiralFlag = false;
            readerStatement.setInt(1, id);
            ResultSet rs = readerStatement.executeQuery();
            try   {
                if (rs.next())    {
                    molfile = DatabaseTools.readBytes(rs, 1);
                    String flags = rs.getString(2);
                    // A 'c' anywhere in cd_flags means the chiral flag is set.
                    if (flags != null && flags.indexOf('c')!=-1)  {
                        chiralFlag = true;
                    }
                }
            } finally   {
                rs.close();
            }
            if (molfile != null)  {
                result = new MolData();
                result.molString = molfile;
                result.chiralFlag = chiralFlag;
                result.id = id;
                return result;
            }
        }
        return result;
    }

    /**
     * Constructor of the Regenerator class. Initialize the necessary objects to regenerate in this
     * object. This constructor excludes tautomer duplication filter.
     * @param connection The connection to the database.
     * @param tableName The name of the table, that needs to be regenerated. This table must hold the required structure
     * of JChem tables.
     * @param changeStandardization - if true, the standardization will be overwritten.
     * @param standardizerConfig if changeStandardization is true, then this is used as the new standardization
     * configuration.
     * @param chemTermColCfg the chemical terms column configuration. If null, the stored configuration stays unchanged.
     * @param pw The process of the recalculation (actually the progress of the molecule reading) can be observed using
     * this ProgressWriter.
     * @param threadCount how many threads to use. A value of 0 or less means automatic.
     * @throws SQLException if database access fails.
     * @throws RecalculationException if the table needs a structural upgrade.
     */
    public Regenerator(ConnectionHandler connection, String tableName, 
            boolean changeStandardization, String standardizerConfig, Map chemTermColCfg, 
            ProgressWriter pw, int threadCount) 
        throws SQLException, RecalculationException  {
        // No change to tautomer filtering, chemical terms calculated, and regeneration mode 0.
        this(connection, tableName, changeStandardization, standardizerConfig, chemTermColCfg, null, pw, threadCount, true, 0);
    }

    /**
     * Constructor of the Regenerator class. Initialize the necessary objects to regenerate in this object.
     * @param connection The Connection to the database.
     * @param tableName The name of the table, that needs to be regenerated. This table must hold the required structure
     * of JChem tables.
     * @param changeStandardization - if true, the standardization will be overwritten.
     * @param standardizerConfig if changeStandardization is true, then this is used as the new standardization
     * configuration.
     */
    public Regenerator(ConnectionHandler connection, String tableName,
                       boolean changeStandardization, String standardizerConfig,
                       Map chemTermColCfg, Boolean tautomerDuplicateFiltering,
                       ProgressWriter pw, int threadCount)
        throws SQLException, RecalculationException  {
        this(connection, tableName, changeStandardization, standardizerConfig, chemTermColCfg, tautomerDuplicateFiltering,
             pw, threadCount, true, 0);
    }
    
    /**
     * Constructor of the Regenerator class. Initialize the necessary objects to
     * regenerate in this object.
     * @param connection The Connection to the database.
     * @param tableName The name of the table, that needs to be regenerated. This table must hold the required structure
     * of JChem tables.
     * @param changeStandardization - if true, the standardization will be overwritten.
     * @param standardizerConfig if changeStandardization is true, then this is used as the new standardization
     * configuration.
     * @param chemTermColCfg the chemical terms column configuration. If null, the stored configuration stays unchanged.
     * @param tautomerDuplicateFiltering  the new tautomer duplicate filtering option, or null to leave it unchanged
     * @param pw The process of the recalculation (actually the progress of
     * the molecule reading) can be observed using this ProgressWriter
     * @param threadCount how many threads to use. A value of 0 or less means automatic.
     * @param chemTermCalcNeeded if false, chemical terms are not calculated
     * @param regenerationMode the regeneration mode
     * @throws SQLException if database access fails.
     * @throws RecalculationException if the table needs a structural upgrade.
     */
    public Regenerator(ConnectionHandler connection, String tableName,
                       boolean changeStandardization, String standardizerConfig,
                       Map chemTermColCfg, Boolean tautomerDuplicateFiltering,
                       ProgressWriter pw, int threadCount,
                       boolean chemTermCalcNeeded, int regenerationMode) 
    throws SQLException, RecalculationException  {
        // By default one thread per processor, capped at 8; e.g. 16 processors give 8 threads. If
        // the call is unavailable, DEFAULT_THREADS stays.
        try   {        
            this.threadCount = Runtime.getRuntime().availableProcessors();
        }catch (NoSuchMethodError nsme)   {
            // keep the default thread count
        }
        if (this.threadCount>MAX_AUTO_THREADS)   {
            this.threadCount = MAX_AUTO_THREADS;
        }
        Updater u = new Updater(connection);
        // Checked before any field is set, so an outdated table is rejected up front.
        if (u.isUpdateNeededForTable(tableName))   {
            throw new RecalculationException("Table '"+tableName+"' needs an important structural change in the database. "+
                    "Use 'jcman u' in command line, or JCman GUI to upgrade your JChem.");
        }
        this.tableName = tableName;
        this.changeStandardization = changeStandardization;
        this.standardizerConfig = standardizerConfig;
        this.chemTermColCfg = chemTermColCfg;
        this.tautomerDuplicateFiltering = tautomerDuplicateFiltering;
        
        this.pw = pw;
        this.chemTermCalcNeeded = chemTermCalcNeeded;
        this.regenMode = regenerationMode;
        
        // An explicit count is applied after the cap, so 12 gives 12 threads.
        if (threadCount > 0)   {
            this.threadCount = threadCount;
        }
        // Without a driver or URL, only one thread is used, even if more were requested.
        if (connection.getDriver()==null || connection.getUrl()==null)    {
            this.threadCount = 1;
        }
        this.ch = connection;
    }

    /**
     * The regeneration of the table starts. During the regeneration, the ProgressWriter shows the
     * state of the reading molecule, so the total completion of the regeneration (based on the number
     * of rows in the table).
     * @throws SQLException if database access fails.
     * @throws PropertyNotSetException when regenerate a table without required fields or with wrong datatypes
     * of its fields.
     */
    public void run() throws SQLException, PropertyNotSetException  {
        DatabaseProperties prop = new DatabaseProperties(ch);
        // Mode 1 writes into a freshly created temp table. Any leftover temp table is dropped
        // first, and failures while dropping are ignored.
        if (regenMode == 1) {
            PreRegeneration pr = new PreRegeneration(ch);
            // if a temp table already exists, delete it
            try {
                pr.removeTempTable(tableName);
            } catch (Exception e) {
                // ignore
            }
            pr.createTempTable(tableName, (chemTermCalcNeeded ? 0 : 2));
            tempTableName = PreRegeneration.getTempTableName(tableName);
            UpdateHandler.resetPreCalculatedValues(ch, tableName);
        }
        wasError = false;
        Connection con = ch.getConnection();
        // The schema-qualified name is used from here on, including in the SQL built below. The
        // temp table above was created with the name as given.
        tableName = TableInfo.getTableNameWithSchema(con,tableName);
        // Without a caller's ProgressWriter, a dummy one is created and no row count is queried.
        // Workers still need it for logging, locking and the cancel check.
        if (pw != null)   {
            int rowCount = DBUtil.getRowCount(con, tableName);
            pw.setMaximum(rowCount);
        }   else   {
            pw = new ProgressWriter("",0,1);
        }
        if (chemTermColCfg != null) {
            TableInfo.saveChemTermColNamesAndExprs(ch, new DatabaseProperties(ch), tableName, chemTermColCfg);
        }
       	String sql = "SELECT cd_id FROM "+tableName;
        // only recalculate the rows which have not yet been processed
        if (regenMode == 2) {
            sql += " WHERE cd_pre_calculated = 0";
        }
        idReaderStmt = con.createStatement();
        try   {
        idResultSet = idReaderStmt.executeQuery(sql);
        sql = "SELECT cd_structure, cd_flags FROM "+tableName+" WHERE cd_id=?";
        readerStatement = con.prepareStatement(sql);
        // For these two dbmsType values, the workers never commit themselves and their connections
        // keep autocommit on.
        autoCommit = (prop.dbmsType==7
                      || prop.dbmsType==2);
        if(changeStandardization){
            prop.setStandardizerConfigOption(tableName, standardizerConfig);
        }
        if(tautomerDuplicateFiltering != null) {
            prop.setTautomerDuplicateFilteringOption(tableName, tautomerDuplicateFiltering);
        }
        // Each worker gets its own connection, derived from the main handler. A connect failure is
        // rethrown as SQLException.
        connections = new ConnectionHandler[threadCount];
        for (int x=0;x<threadCount;x++)    {
            connections[x] = new ConnectionHandler(ch);
            try {
                connections[x].connect();
                if (!autoCommit) connections[x].getConnection().setAutoCommit(false);
            } catch(Exception e) {
            	throw new SQLException(e);
            }
        }
        regenThreads = new RegenThread[threadCount];
        for (int x=0;x<threadCount;x++)    {
            regenThreads[x] = new RegenThread(connections[x]);
        }
        // isRunning is set before start(), so the monitor loop below cannot see every thread as
        // finished before the threads have begun.
        for (int x=0;x<threadCount;x++)    {
            regenThreads[x].isRunning = true;
            regenThreads[x].start();
        }
        String notePrefix = "Molecule count: ";
        // Polls every 100 ms and copies the shared counter into the progress display until no
        // worker reports isRunning.
        while (true)    {
            boolean finished = true;
            for (int x=0;x<threadCount;x++)    {
                if (regenThreads[x].isRunning)   {
                    finished = false;
                    break;
                }
            }
            if (finished) break;
            try {
                pw.setProgress(counter);
                pw.setNote(notePrefix + counter);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                if (log.isErrorEnabled()) log.error(e);
            }

        }
            // Table properties are updated only if the run was not cancelled. Errors on single
            // molecules do not prevent this.
            if (!pw.isCanceled())   {

                if (log.isTraceEnabled()) log.trace(TableInfo.stackTraceToString(new Throwable()));
                
                if (regenMode == 0 || regenMode == 2) {
                    int version = RegenerationChecker.deduceTableVersion(tableName, prop,
                                        (chemTermCalcNeeded ? 0 : 2));
                    prop.setTableProperty(tableName, "version", Integer.toString(version));
                    prop.setTableProperty(tableName, "JChemVersion", VersionInfo.JCHEM_VERSION);
                    TableInfo.resetTableValidityTimestamp(prop, tableName);
                } else if (regenMode == 1) {
                    prop.setTableProperty(tableName, "preregen.status", "1");
                }
            }
        }   finally  {
            // Worker connections and both statements are closed whether or not the property update
            // succeeded.
            for (int x=0;connections!=null && x<connections.length;x++)    {
                if (connections[x] != null) connections[x].close();
            }
            if (readerStatement != null) readerStatement.close();
            idReaderStmt.close();
        }
    }

    private static final Log log = LogFactory.getLog(Regenerator.class);

}
