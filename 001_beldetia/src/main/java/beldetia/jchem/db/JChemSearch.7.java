package beldetia.jchem.db;
import beldetia.common.util.FloatVector;
import beldetia.common.util.IntVector;
import beldetia.descriptors.MDDBReader;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDReaderException;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.enumeration.SearchEnumerator;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.license.Licensable;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.ErrorHandler;
import beldetia.util.MolHandler;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JChemSearch extends ErrorHandler implements Serializable, SearchConstants, TableTypeConstants, Licensable {
    private static final Log log = LogFactory.getLog(JChemSearch.class);
    /** cached cluster fingerprint */
    int[] fingerprintInInts;

    /** cached cluster fingerprint length */
    int fpCount;

    /** indicates that the query fingerprint is empty */
    boolean emptyQuery = true;

    /** whether hashcode is calculated and used for FULL search, too */
    boolean hashCodeScreeningForFull = false;

    /** do we have BITWISE_AND operator in DB? */
    boolean existsBitwiseANDOperator = true;

    /** the user supplied name of the BITWISE_AND function */
    String nameOfBitwiseANDFunction = null;

    /** are we make filtering? */
    boolean isScreening;

    /**
     * screening in Java or with DB functions, when BITWISE_AND is
     * user supplied and fp divided into less than 16-byte length pieces
     */
    boolean isBitwiseScreeningLocally;

    /** use hashcode? */
    boolean isHashScreening;

    /** the structure Cache */
    JChemCache sCache = null;

    /** this field indicates whether the IDs in SCreenedHandler and its subclasses are indeces of the elements of the sCache or not
    */
    private boolean isScreenedContainsIndices = false;

    /** handler of the screened ids */
    ScreenedHandler screenedHandler;

    // implementation details
    /** current number of hits */
    int hits = 0;
    int currentId = -1; // cd_id of the processed structure
    /** maximum number of results reached? */
    boolean maxResultCountReached = false;
    /** maximum time exceeded? */
    boolean maxTimeReached = false;

    /** signals that threads have to stop execution */
    volatile boolean stopRequested = false;

    /** Stores the ids of the hits. */
    IntVector finalResultVector = null;
    /** Stores dissimilarities/Hamming distances for the retrieved hits. */
    FloatVector dissimVector = null;
    long startTime = 0;

    /**
     * holds current database connection
     */
    private Connection con;

    /**
     * class to hold search options
     */
    private final JChemSearchOptions searchOptions = new JChemSearchOptions(2);

    /**
     * additional where clause
     */
    private String whereClause = null;

    /** type of RDBMS */
    private int rdbms;
    /** is call from cartridge? */
    private boolean cartridgeMode = false;
    /** hash code of query structure */
    private int hash;
    /** Used to store all the IDs during BFS */
    private IntVector allDissimID = null;
    /** Used to store all the dissimilarities during BFS, see allDissimID */
    private FloatVector allDissimDissim = null;

    private PreparedStatement pstmtForSmilesRead;

    /** Is prepared statements used for DB access? */
    private boolean usePreparedStatements;

    /**
     * prepared statement, used for screening purposes
     */
    private PreparedStatement pstmtForScreening;

    /**
     * sql sentence of prepared statement, used for screening purposes
     */
    private String pstmtSQLForScreening;

    /**
     * every target structure is a hit, no screening condition is needed
     */
    private boolean everyTargetIsHit;

    private Molecule queryMol;
    private String structureTable;
    private int tableType;
    private boolean markushTable;
    private int[] filterIDList;

    private ConnectionHandler connectionHandler;

    byte smiles[];

    /**
     * Shared by every instance; the cache is built with synchronized thread safety.
     */
    private static CDMarkushHandlerCache markushHandlerCache = new CDMarkushHandlerCache(CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED,
            CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);

    /**
     * Runs one screening query over the fingerprint piece firstColumn..firstColumn+columnCount-1
     * and appends passing cd_ids to screenedVector. If filterVector is given, only ids in it are
     * kept.
     */
    void getScreenedInBatch(int firstColumn, int columnCount,
                            IntVector oldScreenedVector,
                            int nextIndexInOldVector,
                            int sizeOfNextPiece,
                            IntVector filterVector,
                            IntVector screenedVector)
            throws SQLException, DatabaseSearchException {

        final int searchType = searchOptions.getSearchType();
        final String filterTableName = "" != null && "".length() <= 0 ? null : "";
        final String filterTableLocal = filterTableName;
        final StringBuilder sb = new StringBuilder(64);
        //
        sb.append("SELECT ");
        sb.append(structureTable).append(".").append("cd_id");
        // add fp field columns
        if (isBitwiseScreeningLocally) {
            // SQL fingerprint columns are 1-based while fingerprintInInts is 0-based. firstColumn
            // 2 with columnCount 3 selects cd_fp3, cd_fp4 and cd_fp5.
            for (int i = firstColumn; i < (firstColumn + columnCount); i++) {
                sb.append(", ");
                sb.append(structureTable).append(".").append("cd_fp").append(i + 1);
            }
        }
        sb.append("\nFROM ");
        sb.append(filterTableLocal != null && sCache == null ? filterTableLocal + ", " : "");
        sb.append(structureTable);
        boolean thereIsCondition = false;
        //
        if (!everyTargetIsHit) {
            if (filterTableLocal != null && sCache == null) {
                sb.append(" WHERE\n");
                thereIsCondition = true;
                sb.append(filterTableLocal).append(".").append("cd_id");
                sb.append("=").append(structureTable).append(".").append("cd_id");
            }
            //
            if (isScreening) {
                if (isBitwiseScreeningLocally) {
                    // The first piece (firstColumn 0) reads every row. Later pieces read only the
                    // ids that passed earlier pieces, taken from oldScreenedVector.
                    if (firstColumn > 0) {
                        if (thereIsCondition) {
                            sb.append(" AND\n");
                        } else {
                            sb.append(" WHERE\n");
                        }
                        thereIsCondition = true;
                        sb.append(structureTable).append(".").append("cd_id");
                        sb.append(" IN (").append(oldScreenedVector.get(nextIndexInOldVector));
                        // The IN list holds sizeOfNextPiece ids starting at nextIndexInOldVector.
                        // For example, start 4 and size 3 gives the ids at 4, 5 and 6. The first
                        // id is always appended, so sizeOfNextPiece must be at least 1.
                        for (int i = nextIndexInOldVector + 1, last = nextIndexInOldVector + sizeOfNextPiece - 1; i <= last; i++) {
                            sb.append(",").append(oldScreenedVector.get(i));
                        }
                        sb.append(")");
                    }
                } else {
                    if (thereIsCondition) {
                        sb.append(" AND\n");
                    } else {
                        sb.append(" WHERE\n");
                    }
                    thereIsCondition = true;
                    if (isHashScreening) {
                        sb.append("\n\t").append(structureTable).append(".").append("cd_hash");
                        sb.append("=?");
                    } else {
                        for (int i = 1; i <= fpCount; i++) {
                            if (i > 1) {
                                sb.append(" AND ");
                            }
                            if (existsBitwiseANDOperator) {
                                // For search type 6 this compares (cd_fpN & ?) with the column
                                // itself, so it uses one placeholder per piece. Other types use
                                // two. The binding loop below relies on exactly this count and
                                // order.
                                sb.append("\n\t(").append(structureTable).append(".").append("cd_fp").append(i).append(" & ?) = ");
                                if (rdbms != 3) {
                                    if (searchType == 6) {
                                        sb.append("cd_fp").append(i);
                                    } else {
                                        sb.append("?");
                                    }
                                } else {
                                    if (searchType == 6) {
                                        // On rdbms 3 the right side is ORed with 0, so both sides
                                        // are compared as long values.
                                        sb.append("(").append("cd_fp").append(i).append(" | 0)"); // this compares long with long
                                    } else {
                                        sb.append("(? | 0)"); // this compares long with long
                                    }
                                }
                            } else {
                                // With a named bitwise function, the query piece goes into the SQL
                                // as a literal. No placeholders are created, which is why binding
                                // below requires existsBitwiseANDOperator.
                                int part = fingerprintInInts[i - 1];
                                sb.append("\n\t").append(nameOfBitwiseANDFunction).append("(");
                                sb.append(structureTable).append(".").append("cd_fp").append(i);
                                if (searchType == 6) {
                                    sb.append(",").append(part).append(") = ").append("cd_fp").append(i);
                                } else {
                                    sb.append(",").append(part).append(") = ").append(part);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (whereClause != null && whereClause.length() > 0) {
            if (!thereIsCondition) {
                sb.append(" WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append(whereClause);
        }

        sb.append("\n");

        final String sql = sb.toString();
        if (log.isDebugEnabled()) {
            log.debug("in getScreenedInBatch sql: " + sql);
        }

        PreparedStatement pstmt = null;
        // A cached statement is reused only if its SQL text is identical. Any other text prepares
        // a new statement and replaces the cache.
        if (usePreparedStatements && pstmtForScreening != null && pstmtSQLForScreening.equals(sql)) {
            pstmt = pstmtForScreening;
        } else {
            pstmt = con.prepareStatement(sql);
            // switch on block fetching if number of required rows is not determined
            DatabaseOptions.setFetchSize(pstmt, 2000, rdbms);
            pstmtForScreening = pstmt;
            pstmtSQLForScreening = sql;
        }
        if (!everyTargetIsHit) {
            // Binds only the first placeholder, the cd_hash parameter added when hash screening is
            // on.
            if (searchType == 5 || hashCodeScreeningForFull) {
                pstmt.setInt(1, hash);
            } else if (isScreening && !emptyQuery && !isBitwiseScreeningLocally && existsBitwiseANDOperator) {
                // query parameters
                // structure screens
                int j = 1;
                // Placeholders are bound in the same order the WHERE clause was built: one per
                // piece for type 6, two per piece otherwise. If the clause changes, this loop must
                // change with it.
                for (int i = 0; i < fpCount; i++) {
                    int part = fingerprintInInts[i];
                    pstmt.setInt(j++, part);
                    if (searchType != 6) {
                        pstmt.setInt(j++, part);
                    }
                }
            }
        }
        // Limits rows to the maximum result count; under JDBC, a value of 0 means no limit.
        if (searchType == 1 || emptyQuery) {
            pstmt.setMaxRows(searchOptions.getMaxResultCount());
        }
        ResultSet rs = pstmt.executeQuery();
        try {
            if (filterVector != null) {
                // Sorts the caller's vector in place, because the binary search below needs
                // ascending order.
                filterVector.sort();
            }
            int id;
            if (isBitwiseScreeningLocally) {
                // Column 1 holds cd_id, so the fingerprint pieces start at column 2.
                final int fpStart = 2;
                // stopRequested is volatile, so a stop set by another thread ends the row loop
                // before the next row.
                while (!stopRequested && rs.next()) {
                    id = rs.getInt(1);
                    if (filterVector != null && filterVector.indexOfWithBinarySearch(id) == -1) {
                        continue;
                    }
                    if (dbFPMatchesQueryFP(rs, fpStart, firstColumn, columnCount)) {
                        screenedVector.addElement(id);
                    }
                }
            } else {
                while (!stopRequested && rs.next()) {
                    id = rs.getInt(1);
                    if (filterVector != null && filterVector.indexOfWithBinarySearch(id) == -1) {
                        continue;
                    }
                    screenedVector.addElement(id);
                }
            }
        } finally {
            rs.close();
            // Without statement reuse, each call closes its own statement; otherwise it stays open
            // in pstmtForScreening.
            if (!usePreparedStatements) {
                pstmt.close();
            }
        }
    } // getScreenedInBatch

    /**
     * Checks the fingerprint pieces read in this batch against the matching pieces of the query.
     * Result columns fpStartInRS to fpStartInRS+columnCount-1 pair with
     * fingerprintInInts[firstColumn] onward. For search type 6 every database bit must also be set
     * in the query; otherwise every query bit must be set in the database value. For example,
     * query 0b0110 and database 0b1110 pass the normal test but fail type 6. With columnCount 0
     * this always returns true.
     */
    final boolean dbFPMatchesQueryFP(ResultSet rs, int fpStartInRS, int firstColumn, int columnCount) throws SQLException {
        for (int i = 0; i < columnCount; i++) {
            int dbCol = rs.getInt(fpStartInRS + i);
            int queryCol = fingerprintInInts[firstColumn + i];
            int expectedResult = 0;
            if (searchOptions.getSearchType() == 6) {
                // in case of AND on BCFP part: if the result is not queryCol and db col has more bits, then
                // also more bits are set in result
                expectedResult = dbCol;
            } else {
                expectedResult = queryCol;
            }
            if ((dbCol & queryCol) != expectedResult) {
                return false;
            }
        }
        return true;
    }

    private void screenMD() throws SQLException, DatabaseSearchException {
        try {
            setProgressMessage("Molecular Descriptor screening");
            // Resets the hit count; hits are appended to finalResultVector and dissimVector, which
            // must already exist.
            hits = 0;

            final MDTableHandler mdth = new MDTableHandler(connectionHandler, structureTable, cartridgeMode);
            final MolecularDescriptor queryDesc = mdth.createMD(searchOptions.getDescriptorName());
            if (searchOptions.getDescriptorConfig() != null) {
                queryDesc.setScreeningConfiguration(searchOptions.getDescriptorConfig());
            }
            final Molecule mol = queryMol;
            queryDesc.generate(mol);
            if (log.isDebugEnabled()) {
                final String s = queryDesc.toString();
                log.debug("query " + s + "...");
            }

            final MDDBReader reader = new MDDBReader(structureTable, connectionHandler, new String[]{searchOptions.getDescriptorName()}, /*
             * sqlWhere
             */ searchOptions.getFilterQuery(), filterIDList, cartridgeMode);
            reader.setGenerateId(false);
            reader.setCloneResult(false);

            maxTimeReached = false;

            MDSet mdSet = null;
            float dissim;
            while ((mdSet = reader.next()) != null && !maxTimeReached) {
                dissim = queryDesc.getDissimilarity(mdSet.getDescriptor(0), 0);
                if (log.isTraceEnabled()) {
                    log.trace("dissim= " + dissim + ", sim=" + (1 - dissim));
                }
                // The threshold is inclusive: a dissimilarity equal to it is a hit.
                boolean hit = dissim <= searchOptions.getDissimilarityThreshold();
                final int id = mdSet.getId();
                if (hit && searchOptions.getChemTermsFilter() != null) {
                    hit &= checkFilter(reader.getLastID());
                }
                if (hit) {
                    finalResultVector.addElement(id);
                    dissimVector.addElement(dissim);
                    ++hits;
                    final int maxResultCount = searchOptions.getMaxResultCount();
                    // A maximum of 0 means no limit. When non-hits are returned, the count never
                    // stops the scan, so every dissimilarity gets collected.
                    maxResultCountReached = maxResultCount != 0 && hits >= maxResultCount && !searchOptions.isReturnsNonHits();
                    if (maxResultCountReached) {
                        break;
                    }
                }

                // This runs after the early break, which can only happen when non-hits are not
                // being returned.
                if (searchOptions.isReturnsNonHits()) {
                    allDissimID.addElement(id);
                    allDissimDissim.addElement(dissim);
                }

                final long maxTime = searchOptions.getMaxTime();
                if (maxTime > 0) {
                    long timePassed = System.currentTimeMillis() - startTime;
                    // Elapsed time is measured from startTime. The loop condition reads the flag
                    // only after fetching the next descriptor.
                    maxTimeReached = maxTime != 0 && timePassed >= maxTime;
                }
            } // while

            reader.close();
            setProgressMessage("");
        } catch (MDGeneratorException exc) {
            if (log.isErrorEnabled()) {
                log.error("Error", exc);
            }
            throw new DatabaseSearchException(exc.getMessage(), exc);
        } catch (MDReaderException exc) {
            if (log.isErrorEnabled()) {
                log.error("Error", exc);
            }
            throw new DatabaseSearchException(exc.getMessage(), exc);
        } catch (SearchException exc) {
            if (log.isErrorEnabled()) {
                log.error("Error", exc);
            }
            throw new DatabaseSearchException(exc.getMessage(), exc);
        } finally {
            // checkFilter may have prepared this statement during the scan.
            if (pstmtForSmilesRead != null) {
                pstmtForSmilesRead.close();
            }
        }
    }

    /**
     * Checks whether the structure of a given row in the cd table matches the query.
     *
     * @param id identifier of a given row in the cd table
     * @return <code>true</code> if the stored structure matches; <code>false</code> otherwise
     */
    private boolean checkFilter(final int id) throws SQLException, SearchException, DatabaseSearchException {
        String dbMolString = null;
        boolean isSmiles = true;

        // The structure is looked up in three places in turn: the local cache, the cd_smiles
        // column, then cd_structure. isSmiles becomes false only when cd_structure supplies the
        // data.
        if (sCache != null) { // it means, filtering is made locally
            int idx = sCache.findID(id);
            if (idx != -1) {
                byte[] data = sCache.getStructureStringInBytes(idx);
                if (data != null) {
                    try {
                        dbMolString = new String(data, "ASCII");
                    } catch (UnsupportedEncodingException unsEncExc) {
                        if (log.isDebugEnabled()) {
                            log.debug(unsEncExc);
                        }
                    }
                }
            }
        } else { // try to read the smiles from the cd_smiles field, this way it is faster
            if (pstmtForSmilesRead == null) {
                final String sql = "select " + "cd_smiles" + " from " + structureTable + " where " + "cd_id" + " = ?";
                pstmtForSmilesRead = con.prepareStatement(sql);
            }
            pstmtForSmilesRead.setInt(1, id);

            ResultSet rs = pstmtForSmilesRead.executeQuery();
            try {
                if (rs.next()) {
                    dbMolString = rs.getString(1);
                }
            } finally {
                rs.close();
            }
        }

        // if not found, then read from the molecular column
        if (dbMolString == null) {
            final String sql = "select " + "cd_structure" + " from " + structureTable + " where " + "cd_id" + " = " + id;

            Statement stmt = con.createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);
                try {
                    if (rs.next()) {
                        byte[] data = DatabaseTools.readBytes(rs, 1);
                        if (data != null) {
                            try {
                                dbMolString = new String(data, "ASCII");
                            } catch (UnsupportedEncodingException unsEncExc) { // impossible
                                if (log.isDebugEnabled()) {
                                    log.debug(unsEncExc);
                                }
                            }
                            isSmiles = false;
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }

        // A row with no stored structure counts as no match.
        if (dbMolString == null) {
            return false;
        }

        Molecule mol;
        try {
            mol = MolImporter.importMol(dbMolString);
        } catch (IOException e) {
            // A structure that cannot be parsed counts as no match rather than an error.
            return false;
        }
        return isMatching(mol, 0, isSmiles, id, null);
    }


    private void searchInDB(IntVector screened, IntVector noSmiles, boolean searchUsingOriginalTarget)
            throws SQLException, MolFormatException, IOException, DatabaseSearchException {
        Molecule dbMol = new RgMolecule();
        retrieveBatchAndSearch(searchUsingOriginalTarget, screened, noSmiles, dbMol);
    }

    private void retrieveBatchAndSearch(final boolean searchUsingOriginalTarget,
                                        final IntVector screened,
                                        final IntVector noSmiles,
                                        Molecule dbMol
    ) throws SQLException, UnsupportedEncodingException, DatabaseSearchException {
        final int searchType = searchOptions.getSearchType();
        final String filterExpression = searchOptions.getChemTermsFilter();

        String sql = createSqlForBatchReading(searchUsingOriginalTarget);
        PreparedStatement pstmt = con.prepareStatement(sql);

        CxsmilesImport cxsmi = new CxsmilesImport();
        int count = 0;
        byte[] targetAsBytes = null;

        try {
            final int screenedCountLocal = screened.size();
            // Each screened id runs one query. The loop ends once the result limit or the time
            // limit is reached.
            for (int i = 0; !maxResultCountReached && !maxTimeReached && i < screenedCountLocal; i++) {

                    if (noSmiles != null) {
                        // it means, we are searching using the smiles written into cd_smiles column.
                        screenedHandler.incTotalScreenedCount(1);
                    }
                final int id = screened.elementData[i];

                pstmt.setInt(1, id);
                ResultSet rs = pstmt.executeQuery();
                try {
                    while (!stopRequested && rs.next()) {
                        // currentId is -1 between rows, so it names a structure only while that
                        // structure is being processed.
                        currentId = -1;
                        // Calls checkTimeout on rows 0, 100, 200 and so on, not on every row.
                        if (count++ % 100 == 0) {
                            checkTimeout();
                        }
                        boolean found = true;
                        final int idRs = rs.getInt(1);
                        currentId = idRs;

                        int offset = 1;
                        String chiralFlag = null;

                        // Similarity search (type 3) without a Chemical Terms filter needs no
                        // structure column. In that case offset stays 1 and only the similarity is
                        // read.
                        if (searchType != 3 || filterExpression != null) {

                            targetAsBytes = DatabaseTools.readBytes(rs, 2);

                            // A row with no SMILES is not matched here. Its id goes to noSmiles
                            // instead, so noSmiles must be non-null whenever
                            // searchUsingOriginalTarget is false.
                            if (targetAsBytes == null && !searchUsingOriginalTarget) {
                                noSmiles.addElement(idRs);
                                continue;
                            }

                            // offset is 2 when a SMILES column was read, and 3 when the chiral
                            // flag column follows the original structure. The cartridge query has
                            // no chiral flag to read.
                            if (!searchUsingOriginalTarget) {
                                offset = 2;
                            } else {
                                offset = 3;
                                if (!cartridgeMode) {
                                    chiralFlag = rs.getString(3);
                                } else {
                                    chiralFlag = null;
                                }
                            }
                        }

                        float dissimilarity = 0;
                        if (searchType == 3) {
                            final double similarity = getSimilarityFromRS(rs, offset);
                            // For example, similarity 0.85 gives dissimilarity 0.15. That is a hit
                            // when the threshold is 0.15 or higher.
                            dissimilarity = 1.0f - (float) similarity;

                            boolean hit = dissimilarity <= searchOptions.getDissimilarityThreshold();
                            if (!hit) {
                                found = false;
                            }
                            // Non-hits are recorded too, before the filter result is known.
                            if (searchOptions.isReturnsNonHits()) {
                                allDissimID.addElement(idRs);
                                allDissimDissim.addElement(dissimilarity);
                            }
                        }
                        if (searchType != 3 || filterExpression != null) {
                            try {
                                if (!searchUsingOriginalTarget) {

                                    // For exact search (type 5), a stored SMILES byte-identical to
                                    // the query SMILES is accepted without parsing.
                                    if (searchType == 5 && smiles != null && Arrays.equals(targetAsBytes, smiles)) {
                                        found &= true;
                                    } else {
                                        boolean enumeratedSmarts = false;
                                        if (markushTable) {
                                            // Markush rows are parsed in full for exact search;
                                            // other search types match against the supergraph.
                                            if (searchType == 5) {
                                                dbMol = getMolecule(targetAsBytes, true);
                                            } else {
                                                dbMol = markushHandlerCache.parseWithCompatibleHandler(targetAsBytes).getSupergraph();
                                            }
                                        } else { // standard SMILES
                                            // In table type 4 the column holds several SMARTS
                                            // joined by a separator, so it is matched piece by
                                            // piece instead of as one molecule.
                                            if (tableType == 4) {
                                                enumeratedSmarts = true;
                                            } else {
                                                String strData = new String(targetAsBytes, "ASCII");

                                                cxsmi.readMol(strData, dbMol);

                                            }
                                        }
                                        if (!enumeratedSmarts) {
                                            found &= isMatching(dbMol, 0, true, idRs, null);
                                        } else {
                                            String strData = new String(targetAsBytes, "ASCII");

                                            found &= isMatchingEnumQueryTable(strData, 0, true, idRs, null);
                                        }
                                    }
                                } else {
                                    dbMol = MolImporter.importMol(targetAsBytes);
                                    // A chiral flag containing 'c' marks the target as absolute
                                    // stereo before matching.
                                    if (chiralFlag != null && chiralFlag.indexOf('c') != -1) {
                                        dbMol.setAbsStereo(true);
                                    }
                                    boolean enumerate = tableType == 4;
                                    found &= isMatching(dbMol, 0, false, idRs, null, enumerate);
                                }
                            } catch (Exception e) {
                                try {
                                    handleQTCError(queryMol != null ? exportToMrv(queryMol) : "", e, id, count);
                                    found = false;
                                } catch (Exception ex) {
                                    throw new DatabaseSearchException("An error occured for structure with cd_id: " + id, ex);
                                }
                            }
                        }

                        if (found) {
                            // When screened ids are cache indices, the hit is recorded with its
                            // cache position as well as its cd_id.
                            if (isScreenedContainsIndices) {
                                addHit(sCache.findID(idRs), idRs);
                            } else {
                                addHit(idRs);
                            }
                            if (searchType == 3) {
                                dissimVector.addElement(dissimilarity);
                            }
                        }

                        final long maxTime = searchOptions.getMaxTime();
                        if (maxTime > 0) {
                            long timePassed = System.currentTimeMillis() - startTime;
                            maxTimeReached = maxTime != 0 && timePassed >= maxTime;
                        }

                        // Similarity search does not leave the row loop early, but the outer loop
                        // still stops on either limit.
                        if ((maxResultCountReached || maxTimeReached) && searchType != 3) {
                            break;
                        }
                    } // while
                } catch (SQLException unexpectedException) {
                    try {
                        handleUnexpectedError(unexpectedException);
                    } catch (Exception e) {
                        throw new DatabaseSearchException("An error occured for structure with cd_id: " + id, e);
                    }
                } finally {
                    rs.close();
                }
            } // for i
        } finally {
            pstmt.close();
        }
    }

    private boolean isMatchingEnumQueryTable(String dbString, int threadNumber, boolean standardized, int cd_id, ArrayList<Object> ctData) throws SearchException, MolFormatException, DatabaseSearchException {
        // Each SMARTS piece is matched separately. The first match returns true, and an empty
        // string matches nothing.
        StringTokenizer st = new StringTokenizer(dbString, JChemCache.SMARTS_SEPARATOR);
        String smarts;
        Molecule dbMol;

        while (st.hasMoreTokens()) {
            smarts = st.nextToken();
            dbMol = new MolHandler(smarts, true).getMolecule();
            if (isMatching(dbMol, threadNumber, standardized, cd_id, ctData)) {
                return true;
            }
        }
        return false;
    }

    private boolean isMatching(Molecule dbMol, int threadNumber, boolean standardized, int cd_id, ArrayList<Object> ctData,boolean enumerateDBMol) throws SearchException, DatabaseSearchException {
        // Enumeration applies only when asked for and when the option computed from the search
        // settings is non-zero. Otherwise the molecule is matched as it is.
        int enumerationOption = enumerateDBMol ?
                SearchUtil.getEnumerationOption(
                        searchOptions.isExactQueryAtomMatching(),
                        searchOptions.isExactBondMatching(),
                        searchOptions.getTautomerSearch() == 1,
                        0
                ) :
                0;
        if (enumerationOption == 0) {
            return isMatching(dbMol, threadNumber, standardized, cd_id, ctData);
        }
        SearchEnumerator enumerator = new SearchEnumerator(enumerationOption, dbMol);
        while (enumerator.hasMoreElements()) {
            final Molecule enumeratedQuery = enumerator.nextElement();
            // The first enumerated form that matches decides. If no form matches, the result is
            // false.
            if (isMatching(enumeratedQuery, threadNumber, false /*not standardized (as aromatic bonds are not needed)*/, cd_id, ctData)) {
                return true;
            }
        }
        return false;
    }



}
