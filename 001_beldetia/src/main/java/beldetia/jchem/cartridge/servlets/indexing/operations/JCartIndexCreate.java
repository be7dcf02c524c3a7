/*
 * Creates and fills a chemical structure index for one base table, or one partition of it, and
 * reports progress while doing so. executePayLoad runs the steps in a fixed order. First it
 * creates the property table if needed and registers cache ids. Next it creates the index table,
 * its stored properties, an update log table and a log sequence. Then it reads every row of the
 * base table with concurrent structure handlers and creates a sequence that continues the cd_id
 * numbering, then completes the table and commits. One shared atomic counter hands out cd_id
 * values during the build, and it also feeds the progress figure.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.ColumnDescriptor;
import beldetia.jchem.cartridge.IndexTableStruct;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.servlets.indexing.CtColDefList;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.CalculateInsertHandler;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.CalculateOnlyHandler;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.ExtFpColumnHandler;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.IndexDataQueueProcessor;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.index.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TableStatistics;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JCartIndexCreate extends JCartIndexBaseAsync {


  public static final boolean IDXTBL_XTENDS_IDXNAME = true;

  private static final Logger logger = Logger.getLogger(JCartIndexCreate.class.getName());
  
  public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Created fresh in buildIndexConcurrently; its queue decides which structure handler each worker
   * gets.
   */
  private IndexDataQueueProcessor rdqProcessor;
  /**
   * Shared by every handler and the queue processor, so cd_id values stay distinct across threads;
   * the sequence start and the progress figure are both read from it.
   */
  private AtomicInteger cdIdCounter = new AtomicInteger();
  /**
   * Switches getSofar's arithmetic once recreateSequence has bumped the counter one past the last
   * used cd_id.
   */
  private boolean beforeRecreation = true;

  public JCartIndexCreate(IndexingInfo ii) throws IOException {
    super(ii);
  }

  /**
   * The order matters: the table must exist and its name must be stored in ii before the build,
   * and the build must finish before completeIndexTable. The final commit makes the whole result
   * visible at once.
   */
  protected void executePayLoad() throws Exception {
    initIndex(dbSession, ch);
    buildIndex(ch);
    Indexing.completeIndexTable(metaData, (IndexCreateInfo)ii);
    // Only for table type code 3 is a default molecular descriptor entry registered, passing the
    // caller's thread count and user-assigned id.
    if (RmiTunnelImpl.tableTypeStringToInt(ii.getTableType()) == 3) {
      MdDescManager.addDefaultMd(new CreateMolDescInfo(JCartIndexDescriptor.get(dbSession, ii),
        ii.getSessionInfo(), ii.getUserAssignedId(), ii.getThreadCount(), 1, "MSCR"));
    }
    ch.getConnection().commit();
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Indexing completed, returning...");
    }
  }



  /**
   * Creates the index table and stores its initial properties.
   */
  private String createInitIndexTable(DbSession dbSession) throws Exception {
    IndexCreateInfo indexCreateInfo = (IndexCreateInfo) ii;
    String idxSchema = ii.getIndexSchemaName();
    String idxName   = ii.getIndexName();
    String idxPartition = ii.getIndexPartition();

    String idxTblQName = generateIdxTableQName(dbSession, idxSchema, idxName, idxPartition);

    int tableType = RmiTunnelImpl.tableTypeStringToInt(ii.getTableType());
    int[] fp_props = indexCreateInfo.getFpProperties();

    // Defaults are looked up by table type code, then overridden by the caller's fingerprint
    // properties if they are given.
    int fp_bit = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
    int pat_length = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
    int fp_size = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
    if (fp_props != null) {
      // fp_props[0] is a bit count turned into 32-bit ints by integer division: 1024 gives 32,
      // while 1000 gives 31 and drops the remainder.
      fp_size = fp_props[0] / 32;
      // A value of -1 in slot 1 or 2 keeps the table-type default; for example {1024, -1, 7} keeps
      // the default bits per pattern but sets pattern length to 7.
      if (fp_props[1] != -1) {
       fp_bit = fp_props[1];
      }
      if (fp_props[2] != -1) {
        pat_length = fp_props[2];
      }
    }

    // Each structure returned by the configuration query becomes one bit of structural
    // fingerprint.
    ArrayList structFpConfigList = createStructFpConfigList(dbSession,
                                       indexCreateInfo.getStructFpConfig());
    // One extra int column per 32 structures, rounded up: 33 structures give 2 columns, and an
    // empty list gives 0.
    int structFpColCount = (int) Math.ceil(structFpConfigList.size() / 32.0);
    StrucFPConfig strucFpConfig = new StrucFPConfig();
    strucFpConfig.setMolStrings(structFpConfigList, true);
    String structFpConfigString = strucFpConfig.getConfig();

    // For example 32 plain fingerprint ints plus 2 structural ones yield columns cd_fp1 through
    // cd_fp34.
    int totalFpColCount = fp_size + structFpColCount;

    String idxQName = metaData.getIdxQName(idxSchema, idxName, idxPartition);
    metaData.setMasterProperty(idxSchema, idxQName + ".JChemProperties",
                 ii.getJcpropTableName() );
    metaData.setMasterProperty(idxSchema, idxQName + ".idxTable",
                 idxTblQName);
    if (indexCreateInfo.getStndzerConfig() != null) {
      metaData.setJChemPropertyForIndex(ii.getJcpropTableName(), idxTblQName, false,
         "standardizerConfig", indexCreateInfo.getStndzerConfig());
    }
    // The DDL is assembled in a fixed column order: cd_id and rid first, then the table-type
    // columns, fingerprint columns and chemical term columns, then the primary key.
    StringBuffer stmt_buf = new StringBuffer();
    stmt_buf.append("CREATE TABLE ").append(idxTblQName).append("(");
    stmt_buf.append("cd_id").append(" NUMBER(10,0) NOT NULL UNIQUE,");
    stmt_buf.append("rid").append(" ROWID NOT NULL UNIQUE,");

    ColumnDescriptor[] colDefs = IndexTableStruct.getMiscColumnDefs(tableType);
    for (int i = 0; i < colDefs.length; i++) {
      ColumnDescriptor columnDescriptor = colDefs[i];
      // Each column definition here carries its own trailing comma, so the first fingerprint
      // column follows without a separator.
      stmt_buf.append(columnDescriptor.toString()).append(",");
    }

    for (int i = 0; i < totalFpColCount; i++) {
      if (i > 0) {
        stmt_buf.append(",");
      }
      stmt_buf.append(
          "cd_fp" +
          (i + 1) + " NUMBER(10,0) NOT NULL");
    }

    CtColDefList ctColDefList = new CtColDefList();
    // The definition strings with the true flag are added before those without it, which fixes
    // their column order in the table.
    ctColDefList.addDefListStrings(indexCreateInfo.getAutoCalcCtsWcn(), true);
    ctColDefList.addDefListStrings(indexCreateInfo.getAutoCalcCts(), false);
    
    CtColDefList.CtColDef[] ctColDefArray = ctColDefList.toArray();
    for (int i = 0; i < ctColDefArray.length; i++) {
      CtColDefList.CtColDef ctColDef = ctColDefArray[i];
      // Chemical term columns are prefixed with ", " because they follow the last fingerprint
      // column.
      stmt_buf.append(", ").append(ctColDef.getColName()).append(" ").append(ctColDef.getColType());
    }
    stmt_buf.append(", CONSTRAINT ");
    // The constraint name is the unqualified table name plus "_jcp", so it stays unique per index
    // table.
    stmt_buf.append(JFunctions.oracleObjectBaseName(idxTblQName));
    stmt_buf.append("_jcp PRIMARY KEY ( cd_id, rid )");
    stmt_buf.append(")");


    if (indexCreateInfo.getTablespaceName() != null) {
      stmt_buf.append(" TABLESPACE ").append(indexCreateInfo.getTablespaceName());
    }

    if (indexCreateInfo.getStorageClose() != null) {
      stmt_buf.append(" STORAGE (").append(indexCreateInfo.getStorageClose() + ")");
    }

    // DDL runs through metaData.
    metaData.execDDLStatement(stmt_buf.toString());
    
    if (ctColDefList != null) {
      JCartIndexCreate.setCtColumns(dbSession, ii.getJcpropTableName(),
          idxTblQName, ctColDefList);
    }

    boolean dupfilt = ii.isDuplicateFiltering();
    boolean tautDupfilt = ii.isTautomerDuplicateFiltering();

    boolean uniqueLikeDupfilt = ii.isUniqueLikeDuplicateFiltering();

    boolean switchOffAllProtectionsTdf = ii.isSwitchOffAllProtectionsTdf();

    // Initialize the properties
    String[][] initProperties = {
        { "creationTime", new SimpleDateFormat(sdf.toPattern()).format(new java.util.Date()) },
        { "updateCounter", "1" },
        { "version", "" +
          VersionInfo.JCHEM_TABLE_VERSION },
        { "ctVersion", "" +
          VersionInfo.JCHEM_TABLE_VERSION },
        { "mdVersion", "" +
          VersionInfo.JCHEM_TABLE_VERSION },
        { "absoluteStereo", String.valueOf(indexCreateInfo.isAbsoluteStereo()) },
        { "fingerprint.numberOfBits", "" + (fp_size * 32) },
        { "fingerprint.numberOfOnes", "" + fp_bit },
        { "fingerprint.numberOfEdges", "" + pat_length },
        { "fingerprint.numberOfStrucFPCols", "" + structFpColCount },
        { "fingerprint.structuralKeys", structFpConfigString },
        { "haltOnBadFormat", ii.getErrorHandlingMode() },
        { "tableType", String.valueOf(tableType) },
        { "idxSubType", String.valueOf(ii.getIndexSubType()) },
        { "JChemVersion", VersionInfo.JCHEM_VERSION },
        { "duplicateFiltering", String.valueOf(dupfilt) },
        { "tautomerDuplicateFiltering", String.valueOf(tautDupfilt) },
        { "switchOffAllProtections", String.valueOf(switchOffAllProtectionsTdf) },
        { "exclusiveDuplicateFiltering", String.valueOf(uniqueLikeDupfilt) },
        
       };

    // Every property is written under the index table's name in the JChem property table.
    for (int i = 0; i < initProperties.length; i++) {
      metaData.setJChemPropertyForIndex(ii.getJcpropTableName(), idxTblQName, false,
                      initProperties[i][0], initProperties[i][1]);
    }

    ConnectionHandler ch = new ConnectionHandler();
    ch.setPropertyTable(ii.getJcpropTableName());
    ch.setConnection(dbSession.getConnection());
    DatabaseProperties dbProp = new DatabaseProperties(ch, true);
    // The upper-cased name is used so the validity entry matches how setCtColumns records it.
    TableInfo.resetTableValidityTimestamp(dbProp, idxTblQName.toUpperCase());

    // create an update log table
    createUpdateLogTable(idxTblQName, indexCreateInfo.getTablespaceName());
    Indexing.createUpdateLogSequence(metaData, idxTblQName);
    
    // Commits the table, the properties and the log objects before the build starts.
    ch.getConnection().commit();
    return idxTblQName;
  }

  /**
   * The name is schema.index, then _partition if present, then _JCX; for example schema S, index
   * IDX and partition P1 give S.IDX_P1_JCX.
   */
  private String generateIdxTableQName(DbSession dbSession, String idxSchema, String idxName,
                                       String idxPartition) throws Exception {
    int indexNo = -1;
    String idxTblQName = idxSchema + "." + idxName;
    if (idxPartition != null) {
      idxTblQName += "_" + idxPartition;
    }
    idxTblQName += "_JCX";
    return idxTblQName;
  }

  private String  initIndex(DbSession dbSession, ConnectionHandler ch) throws Exception {
    Connection conn = ch.getConnection();
    // Autocommit is off, so each step becomes durable only at the explicit commits.
    conn.setAutoCommit(false);

    if (!metaData.tableExists(ii.getJcpropTableName())) {
      DatabaseProperties.createPropertyTable(ch);
    }

    CacheIdManagement cim = new CacheIdManagement();
    // Cache ids are registered for the session's owner against the property table, which must
    // exist first.
    cim.registerCacheIdsForJcb(ch, dbSession.getJccOwner(), ii.getJcpropTableName());

    String idxTblQName = createInitIndexTable(dbSession);
    conn.commit();

    // Stored in ii so recreateSequence can name the sequence after the index table.
    ii.setIndexTableQName(idxTblQName);
    return idxTblQName;
  }

  protected void buildIndex(ConnectionHandler ch) throws Exception {
    if (logger.isLoggable(Level.FINER)) {
      logger.finer("BEGIN");
    }

    // SQL tracing covers only the build, and the finally block turns it off even when the build or
    // the sequence creation throws.
    JCartConnectionManager.setSqlTrace(ch.getConnection(), true);
    try {
      buildIndexConcurrently(ch);
      // The sequence is created only after the build has succeeded, because its start value
      // depends on the final counter.
      recreateSequence();
      
    } finally {
      JCartConnectionManager.setSqlTrace(ch.getConnection(), false);
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.finer("END");
    }
  }

  private void buildIndexConcurrently(ConnectionHandler ch) throws Exception {
    // Each worker asks for its own handler. The fingerprint subtype gets ExtFpColumnHandler.
    // Without a data queue, workers calculate and insert rows themselves, taking ids from the
    // shared counter. With a queue, they only calculate and pass results to the queue.
    ConcurrentIndexBuilder ciBuilder = new ConcurrentIndexBuilder(
      ii.getSessionInfo().getUserName(), ii.getThreadCount()) {
      protected StructHandler createStructIndexer() throws Exception {
        StructHandler structHandler = null;
        if (JCartIndexCreate.this.ii.getIndexSubType() == Indexing.IDX_SUBTYPE_FINGERPRINT) {
          structHandler = new ExtFpColumnHandler(JCartIndexCreate.this.ii, JCartIndexCreate.this.cdIdCounter);
        } else if (JCartIndexCreate.this.rdqProcessor.getIndexDataQueue() == null) {
          structHandler = new CalculateInsertHandler(JCartIndexCreate.this.ii, JCartIndexCreate.this.cdIdCounter);
        } else {
          structHandler = new CalculateOnlyHandler(JCartIndexCreate.this.ii,
              JCartIndexCreate.this.rdqProcessor.getIndexDataQueue());
        }
        if (JCartIndexCreate.logger.isLoggable(Level.FINER)) {
          JCartIndexCreate.logger.finer("Returning " + structHandler.getClass().getName());
        }
        return structHandler;
      }
    };
    // createStructIndexer reads this field, so it is assigned before build is called.
    rdqProcessor = new IndexDataQueueProcessor(ii, cdIdCounter);    
    // The queue processor is passed only when it actually has a queue; otherwise null is passed.
    ciBuilder.build(ch, getSqlForStructures(), 
       ((rdqProcessor.getIndexDataQueue() == null) ? null : rdqProcessor));
  }

  /**
   * Runs the caller's query and collects one structure string per row; a null or empty query
   * returns an empty list, which leads to zero structural fingerprint columns.
   */
  private ArrayList createStructFpConfigList(DbSession dbSession, String structFpConfig) throws Exception {
    ArrayList list = new ArrayList();

    if (structFpConfig == null || structFpConfig.length() == 0) {
      return list;
    }
    PreparedStatement ps = null;
    ResultSet rset = null;

    // The statement is prepared before the try, so a failed prepare leaves nothing open to close.
    ps = dbSession.prepareStatement(structFpConfig);
    try {
      rset = ps.executeQuery();
    
      ResultSetMetaData metaData = rset.getMetaData();

      String errMsg = "Bad structural fingerprint configuration statement: ";
      // The result must have exactly one column, otherwise the whole configuration is rejected.
      if (metaData.getColumnCount() != 1) {
        errMsg += " must return exactly one column -- containing a structure";
        throw new IllegalArgumentException(errMsg);
      }

      while (rset.next()) {
        byte[] bytes = JFunctions.readBytes(rset, 1);
        // Any row whose value cannot be read as bytes aborts the whole configuration with a
        // message stating the accepted types.
        if (bytes == null) {
          errMsg += "structure should be of dataype char, varchar,varchar2, lob or long and should not be NULL";
          throw new IllegalArgumentException(errMsg);
        }
        // The bytes are decoded with the platform's default charset.
        list.add(new String(bytes));
      }
    } finally {
      dbSession.close(rset, ps);
    }
    return list;
  }

  /**
   * Builds a printable statistics string for the requested table, and the connection handler is
   * closed whether or not that succeeds.
   */
  public static String getIndexStatistics(final FetchIndexStats statsRequest) throws Exception {
    TableStatistics tblStats = new TableStatistics(!statsRequest.isJchemTable());
    ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(statsRequest);
    try {
      String tableName = statsRequest.getIndexTableQName();
      return tblStats.getPrintableStats(ch, tableName);
    } finally {
      ch.close();
    }
  }

  /**
   * incrementAndGet both returns and keeps the next value: if the build left the counter at 500,
   * the sequence starts at 501 and the counter now holds 501.
   */
  protected void recreateSequence() throws Exception {
    beforeRecreation = false;
    // the sequence continues after the last cd_id assigned during the build
    metaData.execDDLStatement("CREATE SEQUENCE " + ii.getIndexTableQName() +
      "_SQ INCREMENT BY 1 START WITH " + cdIdCounter.incrementAndGet()); 
  }

  /**
   * Records each chemical term column's expression against the upper-cased index table name, then
   * resets the table's validity timestamp.
   */
  static void setCtColumns(DbSession dbSession, String jcptName, String idxTblQName,
                           CtColDefList ctColDefList) throws SQLException {

    idxTblQName = idxTblQName.toUpperCase();
    
    ConnectionHandler conh = new ConnectionHandler();
    conh.setPropertyTable(jcptName);
    conh.setConnection(dbSession.getConnection());
    DatabaseProperties dbProperties = new DatabaseProperties(conh, true);
    
    CtColDefList.CtColDef[] ctColDefArray = ctColDefList.toArray();
    for (int i = 0; i < ctColDefArray.length; i++) {
      CtColDefList.CtColDef ctColDef = ctColDefArray[i];
      String columnName = ctColDef.getColName();
      String expression = ctColDef.getExpression();
      dbProperties.setChemTermForColumn(idxTblQName, columnName, expression);  
    }

    TableInfo.resetTableValidityTimestamp(dbProperties, idxTblQName);
  }

  protected String getSqlForStructures() {
    // For example base schema S, table T, column MOL and partition P1 give SELECT rowid, MOL FROM
    // S.T PARTITION (P1).
    String sql = "SELECT rowid, " + ii.getIndexedColumn() +
      " FROM " + ii.getBaseSchemaName() + "." + ii.getBaseTableName();
    String tablePartition = ii.getTablePartition();
    if (tablePartition != null) {
      sql += " PARTITION (" + tablePartition + ")";
    }
    return sql;
  }

  /**
   * The log table has three columns: a numeric primary key update_id, update_info up to 120
   * characters and cache_id up to 32 characters. It goes into the index tablespace when one was
   * given.
   */
  protected void createUpdateLogTable(String idxTableQName, String tablespaceName) throws Exception {
   String sql = "CREATE TABLE " + Indexing.generateUpdateLogTableName(idxTableQName) + " (" +
    "update_id" + 
    " number(10) primary key, "+"update_info"+" varchar2(" + 120 + "), " +
    "cache_id"+" varchar2(" + 32 + "))";
    if (tablespaceName != null) {
      sql += " TABLESPACE " + tablespaceName;
    }
    metaData.execDDLStatement(sql);
  }

  /**
   * The total is the row count of the base table, read on a connection that is closed before
   * returning.
   */
  public int calcTotalWork() throws Exception {
    int totalwork = 0;
    ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(ii);
    try {
      this.dbSession = new ClientSideSession(ch.getConnection());

      // COUNT always returns a single row, so the one next call below is enough.
      String sql = "select count(1) from " + ii.getBaseSchemaName() + "." + ii.getBaseTableName();

      // The index table doesn't exists yet, we're at its creation.
      PreparedStatement psTotalwork = dbSession.getConnection().prepareStatement(sql);
      ResultSet rsTotalwork = null;
      try {
        if (logger.isLoggable(Level.FINE)) {
          logger.fine(sql);
        }
        rsTotalwork = psTotalwork.executeQuery();
        rsTotalwork.next();
        totalwork = rsTotalwork.getInt(1);

        if (logger.isLoggable(Level.FINEST)) {
          logger.finest("Totalwork result: " + totalwork);
        }
        rsTotalwork.close();
      } finally {
        dbSession.close(rsTotalwork, psTotalwork);
      }

    } finally {
      ch.close();
    }
    return totalwork;
  }

  /**
   * Before the sequence exists the counter equals rows assigned so far; afterwards it is one
   * higher, so with 500 rows indexed and a counter of 501 this still reports 500.
   */
  public int getSofar() {
    if (beforeRecreation) {
      return cdIdCounter.get();
    }
    return cdIdCounter.get()-1;
  }

  public String getOpName() {
    return "Creating index " + ii.getIndexName();
  }

  /**
   * Returns the raw counter without the adjustment getSofar applies.
   */
  protected int getCdIdCounter() {
    return cdIdCounter.get();
  }

}
