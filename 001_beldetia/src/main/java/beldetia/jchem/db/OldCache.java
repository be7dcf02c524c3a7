package beldetia.jchem.db;

import beldetia.agent.NoSize;
import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.DefaultMarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.BinaryDataUtil;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.SmilesCompressor;

import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

/**
 * In-memory cache of one structure table. Each row's fingerprint ints and its SMILES bytes are
 * packed into fixed-size int blocks. Per-row arrays are indexed by row position, parallel to
 * cd_id, and are sorted by ascending cd_id at the end of every completed load.
 */
final class OldCache extends JChemCache {

  /**
   * A block holds 32768 ints, which is 131072 bytes. Offsets inside a block are therefore 0..32767
   * and fit into the short array positionInBlock.
   */
  private static final int BLOCK_SIZE = 32768;

  int initialCapacity;

  final float capacityIncrementRatio = 1.5f;
  final float dataIncrementRatio = 1.25f;


// for every Fingerprint, Index and its Smiles is stored here
  private int[][] data = null;
  /**
   * block is the index of the block being written; pos is the next free slot in it.
   */
  int block;
  int pos;
  private BitSet noRingInfoInFP;
  private byte[][] markushColumn;
  private byte[][][] markushMD;  // rows: structures, columns: markush descriptor content
  /**
   * Entry i describes row i. Its fingerprint starts at data[blockIndex[i]][positionInBlock[i]] and
   * its SMILES bytes follow directly after it. Every per-row array must be grown in
   * ensureCapacity, reallocated in resetCache and exchanged in swap.
   */
  private int[] blockIndex;
  private short[] positionInBlock;
  private short[] smilesLength;

  /**
   * fpColumnCount is the number of fingerprint ints per row. cfpColumnCount is how many of them
   * are chemical fingerprint columns; the rest are structural key columns.
   */
  int fpColumnCount;
  int cfpColumnCount;

  private boolean compressSmiles = true;
  @NoSize
  private SmilesCompressor smilesCompressor = null;


  boolean reactionTable = false;
  boolean markushTable = false;
  boolean queryTable = false;
  boolean indexTable = false;

  String[] markushDescriptorNames = new String[]{"MSCR"}; // it is now hard coded
  String[] markushDescriptorTables;


  private boolean isRegistered = false; // is this cache already registered?
  private long registrationTime = 0; // The time when this cache has been registered (System.currentTimeMillis() is used)
  private boolean readOnlyDatabase = false;  // true if the database is read-only

  private final JChemObserverImpl obs = JChemObserverImpl.create(null);

  // ***** CONSTRUCTORS *****

  /**
   * Creates a new OldCache object.
   *
   * @param conh ConnectionHandler to use to connect to the database
   * @param tableName Name of the table
   * @param cacheHashKey The hash key for the cache
   * @param columnsToCache Number of molecule-dependent fingerprint columns used in total (WITHOUT id) or 0 if autodetection is needed
   * @param initialCapacity Starting size of the cache
   * @param indexTable True if the index table must be treated, false if data table
   * @param cachePool Reference to the cache pool managing this cache.
   * @param timeStamp The timestamp of the load.
   * @param jcoImpl The observer object to use
   * @throws SQLException If there is an error in communicating with the database
   * @throws DatabaseSearchException If no fingerprint information is available for the table
   */
  public OldCache(ConnectionHandler conh, String tableName, String cacheHashKey, int columnsToCache, int initialCapacity,
                  boolean indexTable, CachePool cachePool, String timeStamp, JChemObserverImpl jcoImpl) throws SQLException, DatabaseSearchException {
    super(conh, tableName, cacheHashKey, TableInfo.getLogTableName(tableName), CacheRegistrationUtil.getCacheID(), 1000, cachePool, timeStamp, indexTable, jcoImpl);
    this.initialCapacity = initialCapacity;
    this.cachePool = cachePool;
    dbProp = new DatabaseProperties(conh, indexTable);
    con = conh.getConnection();
    dbProp.setConnectionHandler(conh);

    if (compressSmiles) {
      smilesCompressor = new SmilesCompressor();
    }

    // cfpColumnCount is read here only when columnsToCache is 0; for reaction tables with an
    // explicit count it is derived once the table type is known.
    fpColumnCount = columnsToCache;
    if (fpColumnCount == 0) {
      int numberOfBits = 0;
      // columnsToCache of 0 means the column count is read from the database
      numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName, indexTable);
      // Integer.MIN_VALUE from getNumberOfBits is treated as missing fingerprint information.
      if (numberOfBits == Integer.MIN_VALUE) {
        throw new DatabaseSearchException("No fingerprint information for "+tableName+"\n"+
            " Run \"jcman -t\" or check the JChemProperties table for structure tables");
      }
      cfpColumnCount = BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
      fpColumnCount = cfpColumnCount + FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, indexTable);
    }
    this.cacheHashKey = cacheHashKey;
    rdbms = DatabaseOptions.getDBMSType(con);

    int tableType = dbProp.getTableType(tableName);
    // Table types from the properties: 1 marks a reaction table, 3 a Markush table, 4 a query
    // table.
    reactionTable = (tableType == 1);
    markushTable = (tableType == 3);
    queryTable = (tableType == 4);
    if (reactionTable && columnsToCache != 0) {
      cfpColumnCount = fpColumnCount - FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, indexTable);
    }

    if (markushTable) {
      int descLength = markushDescriptorNames.length;
      markushDescriptorTables = new String[descLength];
      for (int descIndex = 0; descIndex < descLength; descIndex++) {
        markushDescriptorTables[descIndex] = MDTableHandler.getMDTableName(tableName, markushDescriptorNames[descIndex]);
        // let check if this table exists at all
        try {
          Statement stmt = con.createStatement();
          try {
            // The condition matches no rows, so the statement only fails when the descriptor table
            // does not exist.
            stmt.execute("SELECT * FROM "+ markushDescriptorTables[0]+" WHERE 1 = 0");
          } finally {
            stmt.close();
          }
        } catch (Exception e) {
          if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, e.getMessage());

          // On failure every descriptor is dropped, so no joins are built and Markush screening
          // has no descriptors. Setting descLength to 0 ends the loop.
          markushDescriptorTables = new String[0];
          markushDescriptorNames = new String[0];
          descLength = 0;
        }
      }
    } else {
      markushDescriptorTables = new String[0];
    }

    if (queryTable) {
      // Query tables store SMARTS, and it is kept uncompressed.
      compressSmiles = false;
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, "\nStructure cache created."+
          "\n** Cache ID: "+ cacheID+
          "\n** Table name: "+ tableName+
          "\n** Logtable name: "+ logTableName+
          "\n** Cache hash key: "+ cacheHashKey+
          "\n** FP columns: "+ fpColumnCount);
    }
  } // constructor


  /**
   * Creates the SQL statement needed to load all the FPs/DFPs and SMILES from a table.
   * @param idNeeded whether the cd_id column is selected first
   * @return select SQL String
   */
  private String getQueryString(boolean idNeeded) {
    StringBuffer sb = new StringBuffer("SELECT ");
    if (idNeeded) {
      sb.append("a.");
      sb.append("cd_id");
      sb.append(",");
    }
    for (int i = 0; i < fpColumnCount; i++) {
      sb.append(" a.");
      sb.append("cd_fp");
      sb.append(i+1);
      sb.append(",");
    }
    if (queryTable) {
      sb.append(" a.");
      sb.append("cd_smarts");
    } else {
      sb.append(" a.");
      sb.append("cd_smiles");
    }
    sb.append(",");
    sb.append(" a.");
    sb.append("cd_flags");
    // Example with fpColumnCount 2 and one descriptor table M: "SELECT a.cd_id, a.cd_fp1,
    // a.cd_fp2, a.cd_smiles, a.cd_flags, a.cd_markush, a0.md_data FROM (T a LEFT OUTER JOIN M a0
    // ON a.cd_id = a0.cd_id)".
    int mdLength = markushDescriptorTables.length;
    if (markushTable) {
      sb.append(",");
      sb.append(" a.");
      sb.append("cd_markush");
      for (int i = 0; i < mdLength; i++) {
        sb.append(", a"+i+"."+"md_data");
      }
    }
    sb.append(" FROM ");
    if (markushTable) {
      for (int i = 0; i < mdLength; i++) {
        sb.append("(");
      }
    }
    sb.append(tableName);
    sb.append(" a");
    if (markushTable) {
      for (int i = 0; i < mdLength; i++) {
        // The outer join keeps structures that have no descriptor row; their md_data is read as
        // null.
        sb.append(" LEFT OUTER JOIN ");
        sb.append(markushDescriptorTables[i]);
        sb.append(" a"+i);
        sb.append(" ON a.cd_id");
        sb.append(" = a"+i+".cd_id");
        sb.append(")");
      }
    }
    return sb.toString();
  }


/** Loads the cache from the database depending on the state of the
   *  logtable and cache status.
   *
   *  <p> Cache starts from an empty state where loaded and isRegistered are false.
   *
   * @param conh ConnectionHandler
   * @return The status of loading as a bitwise OR of status flags.
   */
  private synchronized int load(ConnectionHandler conh) throws SQLException {
    // Status bits: 1 means a full reload, 2 a refresh driven by the log table, and 4 together with
    // 8 a load aborted because the pool could not free memory.
    int status = 0;
    con = conh.getConnection();
    final boolean finerLogEnabled = logger.isLoggable(Level.FINER);

    if (!loaded || !(isRegistered || readOnlyDatabase)) { // if not registered the cache does not process the log
      // LOADS THE WHOLE TABLE as the cache is not registered
      // All the corresponding cache caused log records will be deleted
      ArrayList<String> al = new ArrayList<String>();
      // This cache's log records are removed first, because the full load below already contains
      // those changes.
      al.add(cacheID);
      Vector<String> table = new Vector<String>(1, 0);
      table.add(tableName);
      CachePool.removeLogsForExpiredCaches(conh, al, table, obs);
      if (finerLogEnabled) {
        logger.log(Level.FINER, "\nTotal loading of cache for table "+ tableName);
      }
      status |= STATUS_LOADED;
      status |= load((IntVector)null);
    } else {
      if (!readOnlyDatabase) { // a read-only database is not refreshed from the log
        status |= STATUS_UPDATED;



      IntVector updates = new IntVector();
      IntVector inserts = new IntVector();
      IntVector deletes = new IntVector();
      boolean loadByComparingIDList = false;
      boolean loadAll = false;
      // A fresh marker tags this cache's log records. Only the tagged records are read and later
      // deleted, so records written in the meantime stay for the next refresh.
      String cacheMarker = CacheRegistrationUtil.generateRandomID();
      CachePool.markLogRecords(cacheID, logTableName, cacheMarker, conh, obs);
      String sql = "SELECT " + "update_info" + " FROM " + logTableName +
          " WHERE "+"cache_id"+"='"+cacheMarker+"'";
      if (finerLogEnabled) {
        logger.log(Level.FINER, "\nSQL for marking log records:\n  "+sql);
      }
      PreparedStatement pstmt = con.prepareStatement(sql);
      try {
        ResultSet rs = pstmt.executeQuery();
        try {
          while (rs.next()) {
            String change = rs.getString(1);
            // A null entry or "Updates" carries no ids, so the whole table is reloaded.
            if (change == null || change.equals("Updates")) {
              loadAll = true;
              break;
            }
            if (change.startsWith("Update:")) {
              // "Update:" and "Insert:" are 7 characters long and "Deleted:" is 8. For example,
              // "Insert:12;15" yields ids 12 and 15.
              String num = change.substring(7);
              updates.addElement(Integer.parseInt(num));
            } else if (change.startsWith("Insert:")) {
              String ids = change.substring(7);
              String[] nums = ids.split(";");
              for (int i = 0; i < nums.length; i++) {
                inserts.addElement(Integer.parseInt(nums[i]));
              }
            } else if (change.startsWith("Deleted:")) {
              String num = change.substring(8);
              deletes.addElement(Integer.parseInt(num));
            } else if (change.equals("Inserts") || change.equals("Deletes")) {
              // "Inserts" or "Deletes" without ids force the table's whole id column to be
              // compared with the cache.
              loadByComparingIDList = true;
            }
          }
        } finally {
          rs.close();
        }
      } finally {
        pstmt.close();
      }

      if (loadAll) {
        if (finerLogEnabled) {
          logger.log(Level.FINER, "Total reload of cache " +tableName+"!");
        }
        status |= load((IntVector)null);
        status |= STATUS_LOADED;
      } else {
        if (loadByComparingIDList) {
          if (finerLogEnabled) {
            logger.log(Level.FINER, "Load of cache "+tableName+ " by comparing ID list");
          }
          // Updated ids are excluded here because they are invalidated and reloaded further down.
          IntVector idList = getMissingMarkDeleted(updates);
          status |= load(idList);   // insert
        } else {
          if (finerLogEnabled) {
            logger.log(Level.FINER, "Loading inserted structures only into "+tableName);
          }
          markAsInvalid(deletes);   // delete
          status |= load(inserts);  // insert
        }
        // An aborted load returns at once, before the marked records are deleted and before
        // sorting; loaded keeps its previous value.
        if ((status & STATUS_UNSUCCESFUL) > 0) {
          return status;
        }
        // Updated rows are invalidated before they are reloaded, so the old copy stops counting as
        // a valid row.
        markAsInvalid(updates);   // update - mark as invalid and load later
        // More than 10% invalid rows forces a full reload; for example, 101 invalid rows out of
        // 1000.
        if (10*invalidItems > itemCount) {
          if (finerLogEnabled) {
            logger.log(Level.FINER, "Total reload of "+tableName+", number of invalid cache rows is greater than 10%!"+
                "\nInvalid rows: "+ invalidItems+"\nRow count: "+itemCount);
          }
          status |= load((IntVector)null);
          status |= STATUS_LOADED;
        } else {
          if (finerLogEnabled) {
            logger.log(Level.FINER, "Loading updated structures only in "+ tableName);
          }
          status |= load(updates);  // update - load
        }
      }
      CachePool.deleteMarkedLogRecords(logTableName, cacheMarker, conh, obs);
     }
    }

    if ((status & STATUS_UNSUCCESFUL) > 0) {
      return status;
    }

    // New rows are appended unsorted. Sorting restores the ascending cd_id order that findID's
    // binary search requires.
    sort();

    loaded = true;
    return status;
  }


  /**
   * An invalid row keeps its slot with cd_id -1. getAllIDs and getAllIndices skip such rows, and
   * invalidItems counts them. Ids that are not cached are ignored.
   */
  private void markAsInvalid(IntVector idList){
    sort();
    IntVector foundIdx = new IntVector();
    for(int x=0;x<idList.size();x++){
      int idx = findID(idList.elementAt(x));
      if(idx != -1){
        foundIdx.addElement(idx);
      }
    }
    for(int x=0;x<foundIdx.size();x++){
      int idx = foundIdx.elementAt(x);
      if(cd_id[idx] != -1){
        fails.remove(Integer.valueOf(cd_id[idx]));
        cd_id[idx]=-1;
        invalidItems++;
      }
    }
  } //markAsInvalid

  /**
   * Returns the table ids that are neither cached nor in exclude. Cached rows whose id no longer
   * exists in the table are invalidated.
   */
  private IntVector getMissingMarkDeleted(IntVector exclude)throws SQLException {
    IntVector newList = new IntVector();
    boolean[] found = new boolean[cd_id.length];
    Statement stmt = con.createStatement();
    try {
      DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
      // exclude is sorted because indexOfWithBinarySearch needs ascending order.
      exclude.sort();
      String sql = "SELECT cd_id FROM "+tableName;
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "\nSQL for selecting cd_ids:\n  "+sql);
      }
      ResultSet rs = stmt.executeQuery(sql);
      try {
        while (rs.next()) {
          int id = rs.getInt(1);
          int idx = findID(id);
          if (idx == -1) {
            if (exclude.indexOfWithBinarySearch(id) == -1) {
              newList.addElement(id);
            }
          } else {
            found[idx] = true;
          }
        }
      } finally {
        rs.close();
      }
    } finally {
      stmt.close();
    }
    // A cached row whose id was not seen in the table was deleted there.
    for (int x=0;x<itemCount;x++) {
      if (!found[x]) {
        cd_id[x] = -1;
        invalidItems++;
      }
    }
    return newList;
  } // getMissingMarkDeleted

  /** Loads the cache from the database.
   * @param idList List of CD_ID-s to load, or null to reload the whole table
   * @return Status as a bitwise OR of status flags
   * @throws SQLException
   */
  private synchronized int load(IntVector idList) throws SQLException {
    int status = 0;
    // A null list means a reset followed by a full load. An empty list loads nothing and returns
    // 0.
    if (idList == null) {
      resetCache();
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "Cache "+tableName+" is reset");
      }
    } else if (idList.size() == 0) {
      return status;
    }

    // DBMS type 8 uses the row-limited loaders. Type 3 uses id ranges, but only for a full load.
    // All other cases take the general path below.
    if(DatabaseOptions.getDBMSType(con) == 8){
      if(idList == null)
        return loadHSQLDB();
      else
        return loadHSQLDBList(idList);
    }

    if(DatabaseOptions.getDBMSType(con) == 3 && idList == null){
      String qstring = getQueryString(true); //in the very beginning, whole table is cached, the ID is needed
      return loadMySQL(qstring);
    }
    boolean prevAutoCommit = false;
    // For DBMS type 7, autocommit is off while reading and is switched back on only if it was on
    // before.
    if (rdbms == 7) {
      prevAutoCommit = con.getAutoCommit();
      if (prevAutoCommit) {
        con.setAutoCommit(false);
      }
    }

    boolean moreBatchToRead = false;
    int bpos = 0;
    try {
    do {
      String qstring = getQueryString(true);
      if (idList != null) {
        // the IDs are loaded in batches
        StringBuffer sb = new StringBuffer(" WHERE a.cd_id IN (");
        // Ids go into IN lists of at most 1000. For example, 2500 ids give the batches 0-999,
        // 1000-1999 and 2000-2499.
        int endPos = bpos + 1000;
        if (endPos > idList.size()-1) {
          endPos = idList.size();
          moreBatchToRead = false;
        } else {
          moreBatchToRead = true;
        }
        for (int x = bpos; x < endPos; x++) {
          int cd_id = idList.elementAt(x);
          if (x != bpos) {
            sb.append(",");
          }
          sb.append(cd_id);
        }
        sb.append(")");
        qstring = qstring+sb;
        bpos = endPos;
      }
      Statement stmt = con.createStatement();
      try {
        DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
        if (logger.isLoggable(Level.FINER)) {
          logger.log(Level.FINER, "\nSQL for cache "+tableName+" loading in load() (general case): \n  "+qstring);
        }
        ResultSet rs = stmt.executeQuery(qstring);
        try {
          int[] intFP = new int[fpColumnCount];
          while (rs.next()) {
            // Column layout: 1 is cd_id, 2..fp+1 are fingerprints, fp+2 is SMILES, fp+3 is flags, fp+4
            // is the Markush data, and fp+5 onward are the descriptors.
            int cd_id = rs.getInt(1);
            try {
              for (int i = 0; i < fpColumnCount; i++) {
                intFP[i] = rs.getInt(i+2);
              }
              String smiles = DatabaseTools.readString(rs, fpColumnCount+2);
              String flags = rs.getString(fpColumnCount+3);
              byte[] markush = null;
              byte[][] markushMD = null;
              if (markushTable) {
                markush = DatabaseTools.readBytes(rs, fpColumnCount+4);
                markushMD = new byte[markushDescriptorTables.length][];
                for (int i = 0; i < markushDescriptorTables.length; i++) {
                  markushMD[i] = rs.getBytes(fpColumnCount+5+i);
                }
              }
              boolean noRingInFP = UpdateHandler.flagsIndicateNoRingInfoInFP(flags);
              // false means the pool refused memory. Loading stops and the status gets bits 4 and 8.
              if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush, markushMD)) {
                status |= STATUS_UNSUCCESFUL;
                status |= STATUS_OUT_OF_MEMORY;
                rs.close();
                stmt.close();
                return status;
              }
            } catch (Exception e) {
              // A row that fails to read is recorded in fails and skipped, and loading continues.
              fails.put(cd_id,e);
            }
          }
        } finally {
          rs.close();
        }
      } finally {
        stmt.close();
      }
    } while(moreBatchToRead);
    } finally {
    if (rdbms == 7) {
      if (prevAutoCommit) {
        con.setAutoCommit(true);
      }
    }
    }
    if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "\nCache "+tableName+" loading is ended in load() (general case)."+
          "\nCache status: "+status);
      logCachedTables();
    }
    return status;
  } // load(IntVector idList)


  /**
   * Loads the whole cache from an HSQLDB database in blocks.
   *
   * @return Status as a bitwise OR of status flags
   */
  private synchronized int loadHSQLDB() throws SQLException {
    int status = 0;

    int blockSize = 1024;
    String sql = getQueryString(true)+" WHERE cd_id>?";
    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, "\nSQL for cache "+tableName+" loading in loadHSQLDB(): \n  "+sql);
    }
    PreparedStatement pstmt = con.prepareStatement(sql);
    try {
      DatabaseOptions.setFetchSize(pstmt, blockSize, rdbms);
      // Each query returns at most 1024 rows with cd_id above the largest id seen so far, and an
      // empty page ends the loop. Because the start value is 0, only positive ids are read.
      pstmt.setMaxRows(blockSize);
      int[] intFP = new int[fpColumnCount];
      int maxId = 0;
      boolean success;
      do {
        int cd_id = 0;
        pstmt.setInt(1, maxId);
        ResultSet rs = pstmt.executeQuery();
        try {
          success = false;
          while (rs.next()) {
            success = true;
            cd_id = rs.getInt(1);
            if (cd_id > maxId) {
              maxId = cd_id;
            }
            for (int i = 0; i < fpColumnCount; i++) {
              intFP[i] = rs.getInt(i+2);
            }
            String smiles = DatabaseTools.readString(rs, fpColumnCount+2);
            String flags = rs.getString(fpColumnCount+3);
            byte[] markush = null;
            byte[][] markushMD = null;
            if (markushTable) {
              markush = DatabaseTools.readBytes(rs, fpColumnCount+4);
              markushMD = new byte[markushDescriptorTables.length][];
              for (int i = 0; i < markushDescriptorTables.length; i++) {
                markushMD[i] = rs.getBytes(fpColumnCount+5+i);
              }
            }
            boolean noRingInFP = UpdateHandler.flagsIndicateNoRingInfoInFP(flags);
            if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush, markushMD)) {
              status |= STATUS_UNSUCCESFUL;
              status |= STATUS_OUT_OF_MEMORY;
              success = false;
              break;
             }
          }
        } finally {
          rs.close();
        }
      } while (success);
    } finally {
      pstmt.close();
    }

    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("\nCache "+tableName+" loading is ended in loadHSQLDB()."+
          "\nCache status: "+status);
      logCachedTables();
    }

    return status;
  } /* loadHSQLDB() */

  /**
   * loadHSQLDB variation for a given list of ids
   * @param idList containing the id's for which data needs to be fetched
   * @return loading status
   */
  private synchronized int loadHSQLDBList(IntVector idList) throws SQLException {
    int status = 0;

    // The id column is not selected, so every column index is one lower than in load(IntVector).
    String sql = getQueryString(false)+" WHERE a.cd_id=?";
    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, "\nSQL for cache "+tableName+" loading in loadHSQLDBList(): \n  "+sql);
    }
    PreparedStatement pstmt = con.prepareStatement(sql);
    try {
      int[] intFP = new int[fpColumnCount];
      for (int x = 0; x < idList.size(); x++) {
        int cd_id = 0;
        cd_id = idList.elementAt(x);
        pstmt.setInt(1, cd_id);
        ResultSet rs = pstmt.executeQuery();
        try {
          // An id with no row in the table is skipped.
          if (rs.next()) {
            for (int i = 0; i < fpColumnCount; i++) {
              intFP[i] = rs.getInt(i+1);
            }
            String smiles = DatabaseTools.readString(rs, fpColumnCount+1);
            String flags = rs.getString(fpColumnCount+2);
            byte[] markush = null;
            byte[][] markushMD = null;
            if (markushTable) {
              markush = DatabaseTools.readBytes(rs, fpColumnCount+3);
              markushMD = new byte[markushDescriptorTables.length][];
              for (int i = 0; i < markushDescriptorTables.length; i++) {
                markushMD[i] = rs.getBytes(fpColumnCount+4+i);
              }
            }
            boolean noRingInFP = UpdateHandler.flagsIndicateNoRingInfoInFP(flags);
            if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush, markushMD)) {
              status |= STATUS_UNSUCCESFUL;
              status |= STATUS_OUT_OF_MEMORY;
              break;
            }
          }
        } finally {
          rs.close();
        }
      }
    } finally {
      pstmt.close();
    }
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("\nCache "+tableName+" loading is ended in loadHSQLDBList()."+
          "\nCache status: "+status);
      logCachedTables();
    }

    return status;
  } /* loadHSQLDBList(IntVector idList) */


  private boolean addStructure(int id, String smiles, int[] intFP, boolean noRingsInFP, byte[] markush, byte[][] markushMD) {
    // Memory is checked on every 1000th row, including the first one. A refusal makes the calling
    // load abort.
    if (itemCount%1000 == 0) {
      if (!cachePool.freeMemoryIfNecessary(this)) {
        return false;
      }
    }

    ensureCapacity(itemCount + 1);

    cd_id[itemCount] = id;
    noRingInfoInFP.set(itemCount, noRingsInFP);

    if (markushTable) {
      markushColumn[itemCount] = markush;
      this.markushMD[itemCount] = markushMD;
    }

    // The fingerprint never crosses a block boundary, so readers index it within a single block.
    addData(intFP, false);
    blockIndex[itemCount] = block;
    // pos now points past the fingerprint, so subtracting its length gives the start offset.
    positionInBlock[itemCount] = (short)(pos - intFP.length);

    int length = 0;
    try {
      byte[] bytes = null;
      if (smiles != null) {
        // SMILES is stored as ASCII bytes, compressed unless compression is off. The bytes follow
        // the fingerprint and may continue into the next block.
        bytes = smiles.getBytes("ASCII");
        if (compressSmiles) {
          bytes = smilesCompressor.compress(bytes);
        }
        addData(bytes);
        length = bytes.length;
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Error while compressing id="+id+
          ", smiles="+smiles+
          ", intFP="+Arrays.toString(intFP)+
          ", noRingsInFP="+noRingsInFP+
          ", markush="+Arrays.toString(markush), e);
    }
    if (length > Short.MAX_VALUE) {
      // lengths are stored as short
      throw new RuntimeException("ERROR: compressed smiles exceeded maximum length");
    }
    // A length of 0 means the row has no SMILES; getStructureStringInBytes then returns null.
    smilesLength[itemCount] = (short) length;

    itemCount++;
    return true;
  } // addStructure


  /**
   * Adds data to the cache (data field of the cache),
   * fills the gaps in appropriate rows,
   * if needed, creates new block.
   * @param bytes byte[] to be added to the cache
   */
  private void addData(byte[] bytes) {
    // The byte count becomes a bit count (10 bytes give 80 bits) and then an int count. The last
    // int may be only partly used.
    int size = BinaryDataUtil.translateBitCountToIntCount(bytes.length << 3);
    int[] ints = BinaryDataUtil.getBytesInInts(bytes, 0, size);
    addData(ints, true);
  } // addData


  /**
   * Starts over with one empty block and per-row arrays of initialCapacity. Invalid rows and
   * recorded failures are discarded.
   */
  protected void resetCache() {
    super.resetCache();
    itemCount = 0;
    invalidItems= 0;
    data = new int[1][];
    data[0] = new int[BLOCK_SIZE];
    cd_id = new int[initialCapacity];
    noRingInfoInFP = new BitSet(initialCapacity);
    if (markushTable) {
      markushColumn = new byte[initialCapacity][];
      markushMD = new byte[initialCapacity][][];
    }
    blockIndex = new int[initialCapacity];
    positionInBlock = new short[initialCapacity];
    smilesLength = new short[initialCapacity];
    pos = 0;
    block = 0;
    fails.clear();
  } // resetCache


  // add data to the cache (data field of the cache),
  // fill the gaps in apropriate rows,
  // if needed, creates new block.
  private void addData(int[] ints, boolean canCrossBoundary) {
    int size = ints.length;
    int x = 0;
    // A new block is opened when the data would reach the block end, even on an exact fit. This
    // keeps pos below BLOCK_SIZE, so start offsets fit in a short.
    if (pos+size >= BLOCK_SIZE) {
      addBlock();
      // When crossing is allowed, the tail of the previous block is filled first so the data stays
      // contiguous. Otherwise that tail is left unused.
      if (canCrossBoundary) {
        // put some of the ints at the end of the previous block
        while (pos < BLOCK_SIZE) {
          data[block-1][pos++] = ints[x++];
        }
      }
      pos = 0;
    }
    for (int i = x; i < size; i++) {
      data[block][pos++] = ints[i];
    }
  } // addData for ints


  private void addBlock() {
    block++;
    // we need to increase the size of data
    if (block >= data.length) {
      // The block table grows by a factor of 1.25 plus one; for example, 4 becomes 6 and 1 becomes
      // 2.
      int[][] newData = new int[(int)(data.length * dataIncrementRatio)+1][];
      System.arraycopy(data, 0, newData, 0, data.length);
      data = newData;
    }
    data[block] = new int[BLOCK_SIZE];
  } // addBlock


  /**
   * Loads the whole cache from a MySQL database in cd_id ranges.
   * @param statement the select statement without WHERE clause
   * @return loading status
   * @throws SQLException if the id range cannot be determined or a database error occurs
   */
  private synchronized int loadMySQL(String statement) throws SQLException {
    int status = 0;
    int blockSize = 1000;

    int minid = -1;
    int maxid = -1;

    Statement stmt = con.createStatement();
    try {
      ResultSet rs = stmt.executeQuery("SELECT MIN(CD_ID) FROM "+tableName);
      try {
        if (rs.next()) {
          minid = rs.getInt(1);
        } else {
          throw new SQLException("Can't get lowest CD_ID");
        }
      } finally {
        rs.close();
      }
      rs = stmt.executeQuery("SELECT MAX(CD_ID) FROM "+tableName);
      try {
        if (rs.next()) {
          maxid = rs.getInt(1);
        } else {
          throw new SQLException("Can't get highest CD_ID");
        }
      } finally {
        rs.close();
      }
    } finally {
      stmt.close();
    }
    if (minid == -1 || maxid == -1) {
      throw new SQLException("Can't get lowest or highest CD_ID");
    }
    int current_id = minid;

    // The ranges are half-open and 1000 ids wide. For example, minid 5 and maxid 2300 query
    // [5,1005), [1005,2005) and [2005,3005).
    statement = statement + " WHERE a.CD_ID>=? AND a.CD_ID<?";
    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, "\nSQL for cache "+tableName+" loading in loadMySQL(): \n  "+statement);
    }
    PreparedStatement pstmt = con.prepareStatement(statement);
    try {
      DatabaseOptions.setFetchSize(pstmt, 2000, rdbms);
      int[] intFP = new int[fpColumnCount];
      while (current_id <= maxid) {
        pstmt.setInt(1, current_id);
        pstmt.setInt(2, current_id+blockSize);
        ResultSet rs = pstmt.executeQuery();
        try {
          while (rs.next()) {
            int cd_id = rs.getInt(1);
            for (int i = 0; i < fpColumnCount; i++) {
              intFP[i] = rs.getInt(i+2);
            }
            String smiles = DatabaseTools.readString(rs, fpColumnCount+2);
            String flags = rs.getString(fpColumnCount+3);
            byte[] markush = null;
            byte[][] markushMD = null;
            if (markushTable) {
              markush = DatabaseTools.readBytes(rs, fpColumnCount+4);
              markushMD = new byte[markushDescriptorTables.length][];
              for (int i = 0; i < markushDescriptorTables.length; i++) {
                markushMD[i] = rs.getBytes(fpColumnCount+5+i);
              }
            }
            boolean noRingInFP = UpdateHandler.flagsIndicateNoRingInfoInFP(flags);
            if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush, markushMD)) {
              status |= STATUS_UNSUCCESFUL;
              status |= STATUS_OUT_OF_MEMORY;
              return status;
            }
          }
        } finally {
          rs.close();
        }
        current_id += blockSize;
      }
    } finally {
      pstmt.close();
    }
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("\nCache "+tableName+" loading is ended in loadMySQL()."+
          "\nCache status: "+status);
      logCachedTables();
    }

    return status;
  } /* loadMySQL(String statement) */

  private void logCachedTables() {
    logger.log(Level.FINEST,"\nLoaded caches:");
    Hashtable<String, Long> cachedTables = cachePool.getCachedTables(false);
    for (Map.Entry<String, Long> element : cachedTables.entrySet()) {
      logger.log(Level.FINEST,"** Hash key: "+ element.getKey()+", estimated size: "+element.getValue());
    }
  } // logCachedTables

  /**
   * Increase the size of the local arrays if necessary.
   * @param newCapacity The required capacity for the cache
   */

  protected void ensureCapacity(int newCapacity) {
    // The superclass grows cd_id. The other per-row arrays then follow its length so that indices
    // stay aligned.
    super.ensureCapacity(newCapacity);
    // Checks only blockIndex because the arrays are extended together
    if (blockIndex.length < cd_id.length) {
      int newSize = (cd_id.length);
      blockIndex = ArrayTools.extendArray(blockIndex, newSize);
      positionInBlock = ArrayTools.extendArray(positionInBlock, newSize);
      smilesLength = ArrayTools.extendArray(smilesLength, newSize);
      noRingInfoInFP.or(new BitSet(newSize));
      if (markushTable) {
        byte[][] newMarkushColumn = new byte[cd_id.length][];
        System.arraycopy(markushColumn, 0, newMarkushColumn, 0, markushColumn.length);
        markushColumn = newMarkushColumn;
        byte[][][] newMarkushMD = new byte[cd_id.length][][];
        System.arraycopy(markushMD, 0, newMarkushMD, 0, markushMD.length);
        markushMD = newMarkushMD;
      }
    }
  } // ensureCapacity

  public synchronized int loadCache(ConnectionHandler conh, boolean registerCache) throws SQLException {

    int status = 0;
    // Administration runs once the timeout has passed since the last registration.
    // registrationTime starts at 0, so the first call always runs it.
    boolean cacheAdministration =
        ((System.currentTimeMillis() - CachePool.cacheAdministrationTimeout) > registrationTime);

    // drop caches of tables that no longer exist
    if (cacheAdministration) {
      cachePool.purgeExpiredTables(tableName, cacheHashKey, DatabaseProperties.getExistingTables(conh));
    }

    // A read-only database is not registered and its log is not processed.
    DatabaseProperties dp = new DatabaseProperties(conh, indexTable);
    readOnlyDatabase = dp.isDatabaseReadonly();
    if (!readOnlyDatabase && registerCache) {
      if (cacheAdministration) {
        boolean permanentCache = CacheRegistrationUtil.isPermanent();
        isRegistered = false;
        CachePool.deleteExpiredCacheRegistrationsAndLogs(cacheID, conh, obs);
        registrationTime = System.currentTimeMillis();
        CachePool.manageRegistration(cacheID, permanentCache, registrationTime, conh, observer);
        String timestamp = new Timestamp(System.currentTimeMillis()).toString();
        CacheRegistrationUtil cru = new CacheRegistrationUtil(conh);
        cru.updateValidityTimestamp(timestamp);
        isRegistered = true;
      }
    }
    // The cache is reloaded when it is not registered or when the log table holds records for it.
    if (!isRegistered || !isValid(conh)) {
      // Loading runs under the pool's monitor, so it is serialized with any other code that locks
      // the pool.
      synchronized(cachePool) {
        // A pool that allows no memory is treated like an aborted load.
        if (cachePool.maxCacheMemory == 0) {
          status |= STATUS_UNSUCCESFUL;
          status |= STATUS_OUT_OF_MEMORY;
        } else {
          status |= load(conh);
        }
        if ((status & STATUS_UNSUCCESFUL) > 0) {
          // A cache whose load was aborted is dropped from the pool.
          cachePool.cacheHash.remove(cacheHashKey);
          if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nCache "+tableName+" load was unsuccesful, "+
                "(hash key: "+cacheHashKey+") has been removed from cache pool.");
          }
          if (logger.isLoggable(Level.FINEST)) {
            logCachedTables();
          }
        }
      }
    }

    return status;
  } // loadCache


  public int getFPColumnCount() {
    if (markushTable) {
      return 0; // only MSCR descriptor is valid so it is not needed now
    } else {
      return fpColumnCount;
    }
  }

  /**
   * Returns the CD_ID at the specified position in this list.
   *
   * @param index index of element to return.
   * @return cd_id at the specified position in this list.
   */
  public final int getID(int index) {
    return cd_id[index];
  }


  /**
   * Returns similarity descriptors of molecule specified by index.
   *
   * @param index Index of structure for which we request contents in cache.
   * @param fp    Target container which will be filled by descriptor contents
   */
  public final void getSimilarityDescriptor(int index, int[] fp) {

    // fp must hold fpColumnCount ints. The fingerprint lies inside a single block, so one block is
    // read.
    int size = fpColumnCount;
    int block = blockIndex[index];
    int p = positionInBlock[index];

    for(int x=0; x < size; x++) {
      fp[x] = data[block][p];
      p++;
    }
  } // getSimilarityDescriptor


  /**
   * Screens candidates by fingerprint. Hits go to sqh; rejected ids go to nonHits only when it is
   * not null. Candidates with no cached row are skipped.
   */
  private final void putScreenedToQueue(int[]fp, int[] fp_noRing, boolean forSuperstructure, boolean forFullSearch,
                                        IntVector candidates, boolean isIndices, IntVector nonHits, ScreenedQueueHandler sqh) {


    if(reactionTable){
      putScreenedReactionToQueue(fp, fp_noRing, forSuperstructure, forFullSearch, candidates, isIndices, nonHits, sqh);
      return;
    }

    boolean notScreenedIsNeeded = nonHits != null;
    boolean match;
    int index;
    int size = candidates.size();

    for(int i=0; i<size; i++) {
      if ((index = getIndex(candidates.get(i), isIndices)) == -1) {
        // NOTE: if an error occurs in the reading process of the structure, it is not used in screening
        continue;
      }
      boolean noRingInfo = noRingInfoInFP.get(index);
      int block = blockIndex[index];
      int p = positionInBlock[index];

      int[] d = data[block];
      match = true;
      int x = 0;
      while(x < fpColumnCount && match) {
        // A target stored without ring information is compared with the ring-free query
        // fingerprint.
        int query = noRingInfo ? fp_noRing[x] : fp[x];

        // A full search needs exact equality. Superstructure needs the target's bits within the
        // query; otherwise the query's bits must be within the target. For example, query 0101 and
        // target 0111 pass the substructure test but fail the superstructure test.
        if (forFullSearch && !noRingInfo) {
          match = query == d[p];
        } else if (forSuperstructure) {
          match = ((d[p] & query) == d[p]);
        } else {
          match = ((d[p] & query) == query);
        }
        x++;
        p++;
      }

      if (!match) {
        if(notScreenedIsNeeded){
          nonHits.addElement(cd_id[index]);
        }
      } else {
        sqh.put(cd_id[index], index, false);
      }
    }
  } //putScreenedToQueue

  private final void putScreenedReactionToQueue(int[]fp, int[] fp_noRing, boolean forSuperstructure, boolean forFullSearch,
                                        IntVector candidates, boolean isIndices, IntVector nonHits, ScreenedQueueHandler sqh) {


    boolean notScreenedIsNeeded = nonHits != null;
    boolean match;
    int index;
    int size = candidates.size();

    for(int i=0; i<size; i++) {
      if ((index = getIndex(candidates.get(i), isIndices)) == -1) {
        // NOTE: if an error occurs in the reading process of the structure, it is not used in screening
        continue;
      }
      boolean noRingInfo = noRingInfoInFP.get(index);
      int block = blockIndex[index];

      int[] d = data[block];
      int p = positionInBlock[index];

      // For reaction searching the target fingerprint has to be copied and,
      // replaced with concatenated hash super fingerprint (rfp)

      int totalCols = fpColumnCount;

      int[] t_fp = new int[fpColumnCount];
      System.arraycopy(d, p, t_fp, 0, fpColumnCount);

      if(reactionTable){
        // The chemical columns are replaced by the hashed fingerprint and the structural key
        // columns are appended. For example, 20 columns with 16 chemical ones and a 4-int hash
        // give 4 + 4 = 8 compared columns. The query arrays must be at least that long.
        int[] r_fp = ReactionFingerprint.getChemicalHashedFingerprint(t_fp, cfpColumnCount);
        int structuralKeyColumns = fpColumnCount - cfpColumnCount;
        totalCols = r_fp.length + structuralKeyColumns;
        int[] fp_new = new int[totalCols];
        System.arraycopy(r_fp, 0, fp_new, 0, r_fp.length);
        System.arraycopy(t_fp, cfpColumnCount, fp_new, r_fp.length, structuralKeyColumns);
        t_fp = fp_new;

      }

      match = true;

      for(int x=0; x<totalCols && match; x++) {
        int query = noRingInfo ? fp_noRing[x] : fp[x];
        int target = t_fp[x];

        if (forFullSearch && !noRingInfo) {
          match = query == target;
        } else if (forSuperstructure) {
          match = ((target & query) == target);
        } else {
          match = ((target & query) == query);
        }
      }

      if (!match) {
        if(notScreenedIsNeeded){
          nonHits.addElement(cd_id[index]);
        }
      } else {
        sqh.put(cd_id[index], index, false);
      }
    }
  } //putScreenedReactionToQueue

  private void putScreenedToQueue(Molecule query, JChemSearchOptions searchOptions, IntVector candidates, boolean isIndices,
                                  IntVector nonHits, ScreenedQueueHandler sqh) {

    // With Markush screening disabled, every candidate is accepted.
    if (!searchOptions.isMarkushScreeningEnabled()) {
      acceptAllScreenCandidates(candidates, isIndices, sqh, false);
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Markush screening finished");
      }
      return;
    }

    int descLength = markushDescriptorNames.length;
    MarkushDescriptor[] queryDesc = new MarkushDescriptor[descLength];
    // descIndex advances only after success. Any failure accepts all candidates and returns.
    for (int descIndex = 0; descIndex < descLength; ) {
      try {
        queryDesc[descIndex] = createMarkushDescriptor(markushDescriptorNames[descIndex]);
        MarkushScreenOptions screenOptions = new DefaultMarkushScreenOptions(searchOptions);
        queryDesc[descIndex].generateQueryDescriptor(query, screenOptions);
        descIndex++;
      } catch (Exception e) {
        if (logger.isLoggable(Level.FINE)) {
          logger.fine("Error in first phase of Markush screening: "+e.getMessage());
        }
        acceptAllScreenCandidates(candidates, isIndices, sqh, false);
        if (logger.isLoggable(Level.FINE)) {
          logger.fine("Markush screening finished");
        }
        return;
      }
    }
    boolean notScreenedIsNeeded = nonHits != null;
    boolean match;
    int index;
    int size = candidates.size();

    for(int i=0; i<size; i++) {
      if ((index = getIndex(candidates.get(i), isIndices)) == -1) {
        // NOTE: if an error occurs in the reading process of the structure, it is not used in screening
        continue;
      }
      match = true;
      for (int descIndex = 0; descIndex < descLength && match; descIndex++) {
        // A row without descriptor data is not tested and remains a hit. An SQLException while
        // reading the target also leaves it a hit.
        if (markushMD[index][descIndex] != null) {
          try {
            MarkushDescriptor targetDesc = createMarkushDescriptor(markushDescriptorNames[descIndex]);
            targetDesc.fromData(markushMD[index][descIndex]);
            match = queryDesc[descIndex].acceptTarget(targetDesc);
          } catch (SQLException e) {
            if (logger.isLoggable(Level.FINE)) {
              logger.fine("Error while creating "+markushDescriptorNames[descIndex]+
                  "markush descriptor for target: "+ e.getMessage());
            }
          }
        }
      }
      if (!match) {
        if(notScreenedIsNeeded){
          nonHits.addElement(cd_id[index]);
        }
      } else {
        sqh.put(cd_id[index], index, false);
      }
    }

  } // putScreenedToQueue(Molecule query, JChemSearchOptions searchOptions, ...)

  public IntVector getBeforeEnumScreened(int[] fp, int[] fpNoRing, byte[] queryDescr, JChemSearchOptions searchOptions,
                                         IntVector candidates, boolean isIndices, IntVector nonHits) {
    // No screening happens here; a copy is returned so the caller's list is not changed.
    return candidates.cloneIntVector();
  }

  /**
   * The descriptor type and its settings come from the descriptor table's properties.
   */
  private MarkushDescriptor createMarkushDescriptor(String descName) throws SQLException {
    String type = dbProp.getMDTableProperty(tableName, descName, "Type");
    String settings = dbProp.getMDTableProperty(tableName, descName, "Settings");
    MarkushDescriptor desc = (MarkushDescriptor) MolecularDescriptor.newInstance(type);
    desc.setParameters(settings);
    return desc;
  } // createMarkushDescriptor

  private void acceptAllScreenCandidates(ScreenedQueueHandler sqh, boolean checkDuplicates) {
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Cache screening accepts all candidates ...");
    }
    IntVector indices = getAllIndices();
    // Ids are made from a copy because convertIndicesToID works in place.
    IntVector ids = indices.cloneIntVector();
    convertIndicesToID(ids);
    sqh.put(ids, indices, checkDuplicates);
  }


  /**
   * Returns byte array representation of the similarity descriptor
   * of molecule specified by index.
   * There are fpColumnCount*4 bytes in the return array.
   *
   * @param index Index of molecule.
   * @param fp    Byte array buffer to contain similarity descriptor.
   *              Array length must be at least fpColumnCount*4.
   */
  public final void getSimilarityDescritporInBytes(int index, byte[] fp) {

    // Output is big-endian; for example, 0x12345678 becomes the bytes 12 34 56 78. fp must hold at
    // least 4*fpColumnCount bytes.
    int size = fpColumnCount;
    int block = blockIndex[index];
    int p = positionInBlock[index];
    int[] d = data[block];
    int j = 0;

    for(int x=0; x < size; x++){
      int i = d[p];
      fp[j++] = (byte)((i>>>24)&0xFF);
      fp[j++] = (byte)((i>>>16)&0xFF);
      fp[j++] = (byte)((i>>>8)&0xFF);
      fp[j++] = (byte)(i&0xFF);
      p++;
      if(p >= BLOCK_SIZE){
        p = 0;
        block++;
        d = data[block];
      }
    }
  } // getSimilarityDescritporInBytes


  /**
   * Returns the Smiles from this position in database as bytes.
   * If structure is in a Markush cache, the stored Markush data is returned.
   *
   * @param index The position of the Smiles.
   * @return The Smiles bytes, or null if there is no Smiles
   */
  public final byte[] getStructureStringInBytes(int index){

    // For Markush tables, the stored Markush bytes are returned instead of SMILES.
    if (markushTable) {
      return markushColumn[index];
    }
    int length = smilesLength[index];
    if ( length == 0){
      return null;
    }
    byte[] result = new byte[length];
    int block = blockIndex[index];
    // SMILES bytes start right after the fingerprint and may continue in the next block. Each int
    // yields 4 bytes and reading stops at length; for example, 10 bytes read 3 ints and use 2
    // bytes of the last one.
    int p = positionInBlock[index] + fpColumnCount;
    int x = 0;
    boolean endOfString = false;
    while (!endOfString) {
      if(p >= BLOCK_SIZE){
        p = 0;
        block++;
      }
      // splits the int into 4 bytes
      int i = data[block][p];
      for (int y = 0; y < 4 && !endOfString; y++) {
        result[x] = BinaryDataUtil.getByte(i, 3-y);
        x++;
        if(x == length){
          endOfString = true;
        }
      }
      p++;
    }
    // Decompression mirrors the compression done in addStructure.
    if(compressSmiles){
      result = smilesCompressor.decompress(result);
    }
    return result;
  } // getStructureStringInBytes

  /** Returns the Smiles String from this position in database.
   * If structure is in a Markush cache, empty String is returned.
   *
   * @param index The position of the Smiles.
   * @return The Smiles
   */
  public final String getStructureString(int index){

    if (markushTable) {
      return "";
    }
    byte[] bytes = getStructureStringInBytes(index);
    if (bytes == null) {
      return null;
    }
    try {
      return new String(bytes, "ASCII");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return null;
  } // getStructureString

  public int getStructureCount(){
    return itemCount;
  }

  public ScreenHandler getScreenHandler() {
    return null;
  }

  private boolean isValid(ConnectionHandler conh) throws SQLException {
    con = conh.getConnection();
    if (!loaded) {
      return false;
    }

    boolean ret = false;
    Statement stmt = con.createStatement();
    try {
      String sql = "SELECT " +"cache_id"+ " FROM "+
          logTableName+" WHERE "+"cache_id"+"='"+cacheID+"'";
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "\nSQL for checking new log records for this cache: \n"+sql);
      }
      ResultSet rs = stmt.executeQuery(sql);
      try {
        // The cache is valid only when it is loaded and no log record carries its cache id.
        ret = !rs.next();
      } finally {
        rs.close();
      }
    } finally {
      stmt.close();
    }
    return ret;
  } // isValid

  public IntVector getAllIDs() {
    IntVector result = new IntVector(itemCount);
    for(int x=0; x< itemCount; x++){
      int id = cd_id[x];
      if(id != -1) {
        result.addElement(id);
      }
    }
    return result;
  }

  public IntVector getAllIndices() {
    IntVector result = new IntVector(itemCount);
    for(int x=0; x< itemCount; x++){
      if (cd_id[x] != -1) {
        result.add(x);
      }
    }
    return result;
  }

  public IntVector convertIndicesToID(IntVector list){
    int size = list.size();
    for (int i = 0; i < size; i++) {
      // Converts in place and returns the same list.
      list.set(i, cd_id[list.get(i)]);
    }
    return list;
  }

  public IntVector convertIDsToIndices(IntVector list){
    int j = 0;
    int index = -1;
    for(int i = 0; i < list.size(); i++){
      // Compacts in place and drops ids that are not cached. For example, [7, 99, 3] with 99
      // missing becomes two indices.
      if((index = findID(list.get(i))) != -1) {
        list.set(j, index);
        j++;
      }
    }
    list.setSize(j);
    return list;
  }

  /**
   * Sort the cache based CD_ID.
   */
  private void sort() {
    sort1(0,itemCount);
  }

  /**
   * Returns true if cd_id at the position i is above the one at the position j.
   * @param i The position of the first value
   * @param j The position of the second value
   * @return true if cd_id at the position i is above the one at the position j, false otherwise
   */
  private boolean compare(int i, int j) {
    return cd_id[i]>cd_id[j];
  }

  /**
   * Returns the position of the CD_ID belonging to the key.
   * @param key The key to find
   * @return The index of that value or -1 if not found.
   */

  public int findID(int key) {
    // Binary search over the first itemCount rows, which must be in ascending cd_id order. Returns
    // -1 when the id is absent.
    int pos = Arrays.binarySearch(cd_id, 0, itemCount, key);
    return pos>=0 ? pos : -1;
  }

  /**
   * Returns the current estimated memory consumption of the cache
   *
   * @return The current memory consumption in Byte
   */
  public long getSize() {
    // Rough estimate assuming 4-byte references and 16-byte headers. Each full block counts 131072
    // bytes.
    long POINTER_SIZE_IN_BYTES = 4;
    long HEADER_SIZE_IN_BYTES = 16;
    long BYTES_IN_INT = 4;
    long memoryPerBlock = BLOCK_SIZE*BYTES_IN_INT;
    long acc = block*memoryPerBlock;
    acc += HEADER_SIZE_IN_BYTES; // data

    if (data != null) {
      acc += (data.length*POINTER_SIZE_IN_BYTES + HEADER_SIZE_IN_BYTES); // data
    }

    if (cd_id != null) {
      acc += (cd_id.length*BYTES_IN_INT + HEADER_SIZE_IN_BYTES); // cd_id
    }

    if (noRingInfoInFP != null) {
      acc += (noRingInfoInFP.size()/8 + 8); // noRingInfoInFP
    }

    if (blockIndex != null) {
      acc += (blockIndex.length*BYTES_IN_INT + HEADER_SIZE_IN_BYTES); // blockIndex
    }

    if (positionInBlock != null) {
      acc += (positionInBlock.length*2L + HEADER_SIZE_IN_BYTES); // positionInBlock
    }

    if (smilesLength != null) {
      acc += (smilesLength.length*2L + HEADER_SIZE_IN_BYTES); // smilesLength
    }

    if (markushTable) {
      acc += (markushColumn.length*POINTER_SIZE_IN_BYTES + HEADER_SIZE_IN_BYTES); // markushColumn
      for (int x = 0; x < markushColumn.length; x++) {
        byte[] markush = markushColumn[x];
        if (markush != null) {
          acc += (markush.length + HEADER_SIZE_IN_BYTES);
        }
      }
      acc += (markushMD.length*POINTER_SIZE_IN_BYTES + HEADER_SIZE_IN_BYTES); // markushMD
      for (int i = 0; i < itemCount; i++) {
        acc += (markushMD[i].length*POINTER_SIZE_IN_BYTES + HEADER_SIZE_IN_BYTES); // markushMD[i]
        for (int j = 0; j < markushMD[i].length; j++) {
          if (markushMD[i][j] != null) {
            acc += (markushMD[i][j].length + HEADER_SIZE_IN_BYTES);
          }
        }
      }
    }

    return acc;
  } //getSize

  /**
   * Quicksorts a subrange of the cache by cd_id.
   *
   * @param off Starting point of subset
   * @param len The length of subset of elements to sort.
   */
  private void sort1(int off, int len) {
    // Three-way quicksort that moves every element through swap, so all per-row arrays move
    // together. It uses insertion sort below 7 elements, a median of three up to 40, and a
    // pseudomedian of nine above that.
    if (len < 7) {
      for (int i=off; i<len+off; i++)
        for (int j=i; j>off && compare(j-1,j); j--)
          swap(j, j-1);
      return;
    }
    int m = off + (len >> 1);       // Small arrays, middle element
    if (len > 7) {
      int l = off;
      int n = off + len - 1;
      if (len > 40) {        // Big arrays, pseudomedian of 9
        int s = len/8;
        l = med3(l, l + s, l + 2*s);
        m = med3(m - s,  m, m + s);
        n = med3(n - 2*s, n - s, n);
      }
      m = med3(l, m, n); // Mid-size, med of 3
    }
    int v = cd_id[m];
    int a = off, b = a, c = off + len - 1, d = c;
    while(true) {
      // Keys equal to the pivot are parked at both ends and later swapped into the middle, so they
      // are excluded from recursion.
      while (b <= c && cd_id[b] <= v) {
        if (cd_id[b] == v)
          swap(a++, b);
        b++;
      }
      while (c >= b && cd_id[c] >= v) {
        if (cd_id[c] == v)
          swap(c, d--);
        c--;
      }
      if (b > c)
        break;
      swap(b++, c--);
    }
    int n = off + len;
    int s = Math.min(a-off, b-a  );
    vecswap(off, b-s, s);
    s = Math.min(d-c, n-d-1);
    vecswap(b, n-s, s);
    if ((s = b-a) > 1)
      sort1(off, s);
    if ((s = d-c) > 1)
      sort1(n-s, s);
  }

  /**
   * Returns the index of the median of the three indexed integers.
   */
  private int med3(int a, int b, int c) {
    int av = cd_id[a];
    int bv = cd_id[b];
    int cv = cd_id[c];
    return (av < bv ?
            (bv < cv ? b : av < cv ? c : a) :
            (bv > cv ? b : av > cv ? c : a));
  }

  /**
   * Swaps x[a .. a+n-1] with x[b .. b+n-1].
   */
  private void vecswap(int a, int b, int n) {
    for (int i=0; i<n; i++, a++, b++)
      swap(a, b);
  }
  /**
   * Exchanges two values specified by their position
   * @param i The position of the first value
   * @param j The position of the second value.
   */

  protected void swap(int i, int j) {
    // Must exchange every per-row array, or rows would lose their data when sorted.
    super.swap(i, j);
    int tmp2;
    tmp2 = blockIndex[i];
    blockIndex[i] = blockIndex[j];
    blockIndex[j] = tmp2;
    short tmp3;
    tmp3 = positionInBlock[i];
    positionInBlock[i] = positionInBlock[j];
    positionInBlock[j] = tmp3;
    short tmp4;
    tmp4 = smilesLength[i];
    smilesLength[i] = smilesLength[j];
    smilesLength[j] = tmp4;
    boolean tmp5;
    tmp5 = noRingInfoInFP.get(i);
    noRingInfoInFP.set(i, noRingInfoInFP.get(j));
    noRingInfoInFP.set(j, tmp5);
    if (markushTable) {
      byte[] tmp6 = markushColumn[i];
      markushColumn[i] = markushColumn[j];
      markushColumn[j] = tmp6;
      byte[][] markushDesc = markushMD[i];
      markushMD[i] = markushMD[j];
      markushMD[j] = markushDesc;
    }
  } // swap
  protected String getSQLSelectionString(){
    return "";
  }

  protected void putScreenedToQueue0(int[] fp, int[] fp_noRing, Molecule query, JChemSearchOptions searchOptions,
                                     boolean forFullSearch, IntVector candidates, boolean isIndices, ScreenedQueueHandler sqh,
                                     IntVector nonHits) {
    // Markush tables are screened only by descriptors.
    if (markushTable) {
      putScreenedToQueue(query, searchOptions, candidates, isIndices, nonHits, sqh);
    } else {
      // Search type 6 selects the superstructure test.
      putScreenedToQueue(fp, fp_noRing, searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE,
          forFullSearch, candidates, isIndices, nonHits, sqh);
    }
  }

  protected boolean processResultSet(ResultSet rs) {
    return true;
  }

}
