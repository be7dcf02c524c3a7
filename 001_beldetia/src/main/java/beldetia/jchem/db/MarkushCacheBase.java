/*
 * Adds Markush-specific state to the generic structure cache: the raw cd_markush bytes of each
 * row, and for each Markush descriptor its table name and parameters. The constructor resolves
 * each descriptor's table and settings and probes the table with a query that returns no rows; if
 * any probe fails, all descriptors are dropped. Screening enters through putScreenedToQueue0,
 * which either hands off to the subclass's putMarkushScreenedToQueue or accepts every candidate.
 * ensureCapacity, resetCache and swap extend the parent versions so that markushData keeps the
 * length of cd_id and stays aligned with it row by row.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

/**
 * Cache implementation for storing Markush structure information.
 */
abstract class MarkushCacheBase extends JChemCache {

    protected byte[][] markushData;        // cd_markush column
    /**
     * Initialized before the constructor body runs; the constructor replaces it with an empty
     * array when any descriptor table cannot be queried, so later code must read its length rather
     * than assume the full list.
     */
    String[] markushDescriptorNames = MarkushTableInfo.getMarkushDescriptorNames();
    /**
     * Element i is the table of descriptor i in markushDescriptorNames, and
     * markushDescriptorParameters follows the same order.
     */
    String[] markushDescriptorTables;
    MarkushDescriptorParameters[] markushDescriptorParameters;

    public MarkushCacheBase(ConnectionHandler conh,
                            String tableName,
                            String cacheHashKey,
                            int initialCapacity,
                            boolean indexTable,
                            CachePool cachePool,
                            String timeStamp,
                            JChemObserverImpl jcoImpl) throws SQLException {
        super(conh, tableName, cacheHashKey, TableInfo.getLogTableName(tableName), CacheRegistrationUtil.getCacheID(), initialCapacity, cachePool, timeStamp, indexTable, jcoImpl);

        cacheType = CacheType.MARKUSH;

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache "+ tableName +" start gathering Markush descriptor information");
        }

        // descLength is also the loop bound, so setting it to 0 in the catch block ends the loop
        // after the first failed probe.
        int descLength = markushDescriptorNames.length;
        markushDescriptorTables = new String[descLength];
        markushDescriptorParameters = new MarkushDescriptorParameters[descLength];

        for (int descIndex = 0; descIndex < descLength; descIndex++) {
            markushDescriptorTables[descIndex] = MDTableHandler.getMDTableName(tableName, markushDescriptorNames[descIndex]);
            markushDescriptorParameters[descIndex] = new MarkushDescriptorParameters(dbProp.getMDTableProperty(tableName, markushDescriptorNames[descIndex], "Settings"));
            Statement stmt = null;
            try {
                stmt = con.createStatement();
                // The WHERE 1 = 0 condition returns no rows; the statement only checks that the
                // descriptor table exists and can be read.
                stmt.execute("SELECT * FROM " + markushDescriptorTables[descIndex]+" WHERE 1 = 0");
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, e.getMessage());
                }
                // One failing table disables every descriptor, not just the failing one, so the
                // selection SQL and the screening then work with no descriptor columns.
                markushDescriptorTables = new String[0];
                markushDescriptorNames = new String[0];
                descLength = 0;
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache "+ tableName +" finished gathering Markush descriptor information");
        }
    }

    @Override
    protected final void putScreenedToQueue0(
            int[] fp,
            int[] fp_noRing,
            Molecule query,
            JChemSearchOptions searchOptions,
            boolean forFullSearch,
            IntVector candidates,
            boolean isIndices,
            ScreenedQueueHandler sqh,
            IntVector nonHits) throws DatabaseSearchException {

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache "+ tableName +" start screening Markush structures");
        }

        // Markush screening runs only when it is enabled and the search type is neither EXACT nor
        // SIMILARITY; the superstructure flag is derived here because the fingerprint subset test
        // is reversed for that search type.
        if (searchOptions.isMarkushScreeningEnabled() && searchOptions.getSearchType() != SearchConstants.EXACT && searchOptions.getSearchType() != SearchConstants.SIMILARITY) {
            putMarkushScreenedToQueue(fp, fp_noRing, query, searchOptions, searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE, forFullSearch, candidates, isIndices, sqh, nonHits);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Cache "+ tableName +" finished screening Markush structures");
                logger.finer("Cache "+ tableName +" "+ sqh.getScreenedCount() +" structures passed the screening process");
            }
            return;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Markush screening disabled");
        }
        // In every other case the candidates go to the queue unscreened.
        acceptAllScreenCandidates(candidates, isIndices, sqh, false);
    }

    @Override
    public IntVector getBeforeEnumScreened(
            int[] fp,
            int[] fp_noRing,
            byte[] queryDescr,
            JChemSearchOptions searchOptions,
            IntVector candidates,
            boolean isIndices,
            IntVector nonHits) {
        // No pre-enumeration screening is done for this cache type, so callers get null rather
        // than a vector.
        return null;
    }

    protected abstract void putMarkushScreenedToQueue(
            int[] fp,
            final int[] fp_noRing,
            Molecule query,
            JChemSearchOptions searchOptions,
            boolean isSuperstructure,
            boolean isFullSearch,
            IntVector candidates,
            boolean isIndices,
            ScreenedQueueHandler sqh,
            IntVector nonHits) throws DatabaseSearchException;

    @Override
    public String getStructureString(int index) {
        return "";
    }

    @Override
    public byte[] getStructureStringInBytes(int index) {
        // Structure data is available only as the raw cd_markush bytes of the row;
        // getStructureString gives an empty string.
        return markushData[index];
    }

    @Override
    public ScreenHandler getScreenHandler() {
        return null;
    }

    @Override
    protected void ensureCapacity(int newCapacity) {
        super.ensureCapacity(newCapacity);

        // super.ensureCapacity has already grown cd_id, so its new length is the target here;
        // existing row references are copied and the new slots stay null.
        if (markushData.length < cd_id.length) {
            byte[][] newMarkushData = new byte[cd_id.length][];
            System.arraycopy(markushData, 0, newMarkushData, 0, markushData.length);
            markushData = newMarkushData;
        }
    }

    @Override
    protected void resetCache() {
        super.resetCache();
        // Drops all stored cd_markush data and restarts at initialCapacity slots.
        markushData = new byte[initialCapacity][];
    }

    protected MarkushDescriptor createMarkushDescriptor(int descIndex) {
        return new MarkushDescriptor(markushDescriptorParameters[descIndex]);
    }

    @Override
    protected void swap(int index1, int index2) {
        // Each level swaps its own per-row arrays after the parent has swapped its own, which
        // keeps all of them aligned with cd_id by row index.
        super.swap(index1, index2);
        byte[] mtmp;
        mtmp = markushData[index1];
        markushData[index1] = markushData[index2];
        markushData[index2] = mtmp;
    }
}
