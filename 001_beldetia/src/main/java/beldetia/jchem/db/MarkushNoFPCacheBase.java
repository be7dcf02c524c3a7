package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Base class to cache Markush structures in memory without using
 * fingerprints.
 *
 */
abstract class MarkushNoFPCacheBase extends MarkushCacheBase {

    public MarkushNoFPCacheBase(ConnectionHandler conh, String tableName, String cacheHashKey,
            int initialCapacity, boolean indexTable, CachePool cachePool, String timeStamp,
            JChemObserverImpl jcoImpl) throws SQLException {

        super(conh, tableName, cacheHashKey, initialCapacity,
                indexTable, cachePool, timeStamp, jcoImpl);
    }

    /**
     * Creates a SQL string for selection of the cached structures and
     * their Markush descriptor data.
     * Its format is following:
     *
     * SELECT a.cd_id, a.cd_markush, a0.md_data, ..., aj.md_data
     * FROM (([tableName] a
     * LEFT OUTER JOIN [each_markushDescriptorTable] aj
     * ON a.cd_id = aj.cd_id)
     *
     * @return SQL statement to use it directly with SQL executeQuery function
     */
    @Override
    protected String getSQLSelectionString(){

        // different Markush descriptors in separated tables

        StringBuffer sb = new StringBuffer ("SELECT ");
        sb.append("a.");
        sb.append("cd_id");

        int descLength = markushDescriptorTables.length;

        sb.append(",");
        sb.append(" a.");
        sb.append("cd_markush");

        // Column order must match processResultSet: cd_id, then cd_markush, then one md_data per
        // descriptor table in table order.
        for (int i = 0; i < descLength; i++) {
            sb.append(", a"+i+ ".");
            sb.append("md_data");
        }

        sb.append(" FROM ");

        // There is one opening parenthesis per join, and each is closed after its ON clause. With
        // tables T0 and T1 the text is: SELECT a.cd_id, a.cd_markush, a0.md_data, a1.md_data FROM
        // ((tab a LEFT OUTER JOIN T0 a0 ON a.cd_id = a0.cd_id) LEFT OUTER JOIN T1 a1 ON a.cd_id =
        // a1.cd_id).
        for (int i = 0; i < descLength; i++){
            sb.append("(");
        }

        sb.append(tableName);
        sb.append(" a");

        // Outer joins keep structures that have no row in a descriptor table. Their md_data is
        // read as null, and screening does not reject on it.
        for (int i = 0; i < descLength; i++){
            sb.append(" LEFT OUTER JOIN ");
            sb.append(markushDescriptorTables[i]);
            sb.append(" a"+i);
            sb.append(" ON a.cd_id = a" + i);
            sb.append(".cd_id");
            sb.append(")");
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("SQL selection string: " + sb.toString());
        }

        return sb.toString();
    }

    @Override
    public final void putMarkushScreenedToQueue(final int[] fp, int[] fp_noRing, final Molecule query,
            final JChemSearchOptions searchOptions, boolean isSuperstructure, boolean isFullSearch,
            final IntVector candidates, final boolean isIndices, final ScreenedQueueHandler sqh,
            final IntVector nonHits) throws DatabaseSearchException {

        // Without atom statistics screening this cache has nothing to screen with, so every
        // candidate is accepted. The fingerprint arguments and flags are not used.
        if (searchOptions.getMarkushScreeningType(MarkushScreeningType.ATOMSTAT)) {

            putMarkushScreenedToQueue(query, searchOptions, candidates, isIndices, nonHits, sqh);

        } else {
            acceptAllScreenCandidates(candidates, isIndices, sqh, false);
        }
    }

    @Override
    protected boolean processResultSet(final ResultSet rs) {

        int columnIndex = 1;
        // -1 marks that cd_id has not been read yet, so a failure before that point is not
        // recorded against any structure.
        int cd_id = -1;

        try {
            // 1st column -- cd_id
            cd_id = rs.getInt(columnIndex++);

            // 2nd column - markush data
            byte[] markushData = DatabaseTools.readBytes(rs, columnIndex++);

            // remaining columns - descriptors

            byte[][] markushDescriptorData = new byte[markushDescriptorTables.length][];
            for (int i = 0; i < markushDescriptorTables.length; i++) {
                markushDescriptorData[i] = rs.getBytes(columnIndex++);
            }

            return addStructure(cd_id, markushData, markushDescriptorData);

        } catch (Exception e) {

            if (cd_id != -1) {
                fails.put(cd_id, e);
            }

            // A failing row is recorded in fails (when its cd_id is known) and true is returned,
            // so one bad row does not report the load as failed.
            return true;
        }
    }

    @Override
    public void getSimilarityDescriptor(int index, int[] fp) {

        throw new UnsupportedOperationException("Current Markush cache implementation does not contain similarity descriptor data");
    }

    @Override
    public void getSimilarityDescritporInBytes(int index, byte[] fp) {

        throw new UnsupportedOperationException("Current Markush cache implementation does not contain similarity descriptor data");
    }

    /**
     * This cache stores no fingerprint columns.
     */
    @Override
    public int getFPColumnCount(){
        return 0;
    }

    /**
     *
     * @param cd_id id of structure to be added to the cache
     * @param markushData Markush data
     * @param markushDescriptorData  Markush descriptor data
     * @return true if successfuly added
     */
    protected abstract boolean addStructure(final int cd_id, final byte[] markushData,
            final byte[][] markushDescriptorData) throws SQLException;

    /**
     * Puts Markush structures that passed Markush screening
     * into a screened queue.
     *
     * @param query query Markush structure
     * @param searchOptions chemical search options
     * @param candidates vector containing indices or cached IDs of queried/filtered Markush structures
     * @param isIndices determines if elements in parameter 'candidates' are indices of the structures (true) or their cached IDs (false)
     * @param nonHits vector for not screened candidates (must be null if not necessary)
     * @param sqh screened queue handler
     * @throws beldetia.jchem.db.DatabaseSearchException
     */
    protected abstract void putMarkushScreenedToQueue(final Molecule query,
            final JChemSearchOptions searchOptions, final IntVector candidates, final boolean isIndices,
            final IntVector nonHits, final ScreenedQueueHandler sqh) throws DatabaseSearchException;

}
