package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.descriptors.MarkushDescriptor;
import beldetia.sss.screen.DefaultMarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Cache for Markush structures without using fingerprints and using raw
 * Markush descriptor data for screening.
 *
 */
final class MarkushNoFPDataCache extends MarkushNoFPCacheBase{

    /**
     * Cached raw Markush descriptor data, indexed by the position of the
     * cached item.
     */
    private byte[][][] markushDescriptorData;

    public MarkushNoFPDataCache(ConnectionHandler conh, String tableName,
            String cacheHashKey, int initialCapacity, boolean indexTable,
            CachePool cachePool, String timeStamp, JChemObserverImpl jcoImpl)
            throws SQLException {

        super(conh, tableName, cacheHashKey, initialCapacity, indexTable, cachePool,
                timeStamp, jcoImpl);

        // Allocates the raw data array after the superclass is built, since ensureCapacity reads
        // its length.
        resetCache();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nMarkush(no fingerprint, raw data) cache created.\n"
                    + "** Cache ID: " + cacheID + "\n"
                    + "** Table name: " + tableName + "\n"
                    + "** Logtable name: " + logTableName + "\n"
                    + "** Cache hash key: " + cacheHashKey);
        }
    }

    @Override
    protected void ensureCapacity(final int newCapacity) {
        super.ensureCapacity(newCapacity);

        // Keeps the raw data array at least as long as cd_id, copying existing rows.
        if (markushDescriptorData.length < cd_id.length) {
            byte[][][] newMarkushDescriptorData = new byte[cd_id.length][][];
            System.arraycopy(markushDescriptorData, 0, newMarkushDescriptorData, 0, markushDescriptorData.length);
            markushDescriptorData = newMarkushDescriptorData;
        }
    }

    @Override
    protected boolean addStructure(final int cd_id, final byte[] markushData,
            final byte[][] markushDescriptorData){

        // Memory is checked only on every 2000th addition, including the first. false means the
        // structure was not stored.
        if (itemCount % 2000 == 0 && !cachePool.freeMemoryIfNecessary(this)) {
            return false;
        }

        ensureCapacity(itemCount+1);

        this.cd_id[itemCount] = cd_id;
        this.markushData[itemCount] = markushData;
        // Raw bytes are stored as read and are parsed only during screening, once for each
        // candidate and descriptor type.
        this.markushDescriptorData[itemCount] = markushDescriptorData;

        itemCount++;
        return true;
    }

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
    @Override
    public final void putMarkushScreenedToQueue(final Molecule query,
            final JChemSearchOptions searchOptions, final IntVector candidates, final boolean isIndices,
            final IntVector nonHits, final ScreenedQueueHandler sqh) throws DatabaseSearchException {

        final int descLength = markushDescriptorNames.length;

        // first step: generate descriptors of the query structure

        MarkushDescriptor[] queryDesc = new MarkushDescriptor[descLength];
        // All query descriptors must be built first. On failure every candidate is handed on
        // unscreened, and the cause is then thrown.
        int descIndex = 0;
        while (descIndex < descLength) {
            try {
                queryDesc[descIndex] = createMarkushDescriptor(descIndex);
                final MarkushScreenOptions screenOptions = new DefaultMarkushScreenOptions(searchOptions);
                queryDesc[descIndex].generateQueryDescriptor(query, screenOptions);

                descIndex++;

            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Error in first phase of Markush screening: "
                            + e.getMessage());
                }
                acceptAllScreenCandidates(candidates, isIndices, sqh, false);
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Markush screening finished");
                }
                throw new DatabaseSearchException(e);
            }
        }

        // second step: accept/reject candidates and add them to screened queue

        final boolean notScreenedIsNeeded = nonHits != null;

        // One target descriptor per type is created up front and refilled for each candidate,
        // instead of building new objects per candidate.
        MarkushDescriptor[] targetDescriptors = new MarkushDescriptor[descLength];
        descIndex = 0;
        while (descIndex < descLength) {
            try {
                targetDescriptors[descIndex] = createMarkushDescriptor(descIndex);
                descIndex++;
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Error while creating "
                            + markushDescriptorNames[descIndex]
                            + "markush descriptor for target: "
                            + e.getMessage());
                }
                acceptAllScreenCandidates(candidates, isIndices, sqh, false);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Markush screening finished");
                }
                return;
            }
        }

        int index;
        int size = candidates.size();
        for (int i = 0; i < size; i++){
            // Candidates with no cached position (-1) are skipped. They are neither queued nor
            // added to nonHits.
            if ((index = getIndex(candidates.get(i), isIndices)) != -1) {
                boolean match = true;
                for (int descIndex1 = 0; descIndex1 < descLength && match; descIndex1++) {
                    if (markushDescriptorData[index][descIndex1] != null) {
                        // fromData overwrites the shared descriptor, so it must be loaded just
                        // before acceptTarget for the same candidate.
                        targetDescriptors[descIndex1].fromData(markushDescriptorData[index][descIndex1]);
                        match = queryDesc[descIndex1].acceptTarget(targetDescriptors[descIndex1]);
                    }
                }

                if (!match){

                    // did not pass screening

                    if (notScreenedIsNeeded) {
                        nonHits.addElement(cd_id[index]);
                    }
                } else {

                    // passed screening, add it to cache own queue
                    sqh.put(cd_id[index], index, false);
                }
            }
        }
    }

    @Override
    protected void resetCache(){

        super.resetCache();

        markushDescriptorData = new byte[initialCapacity][][];
    }

    /**
     * Returns the size of the internal arrays
     * @return the size of the enclosed arrays in bytes
     */
    @Override
    public long getSize() {
        long result = 0L;

        if (cd_id != null) {
            result += cd_id.length * 4L + 16L;
        }

        if (markushData != null) {

            // markushData array
            result += markushData.length * 4L + 16L;

            // markushData elements
            for (int x = 0; x < markushData.length; x++) {
                byte[] markush = markushData[x];
                if (markush != null) {
                    result += markush.length + 16;
                }
            }
        }

        if (markushDescriptorData != null) {

            // descriptors
            result += markushDescriptorData.length * 4L + 16L;

            // Only filled rows are visited; each inner array and each non-null byte array adds a
            // 16 byte header.
            for (int i = 0; i < itemCount; i++) {
                // descriptor types
                result += markushDescriptorData[i].length * 4 + 16;
                // raw descriptor data
                for (int j = 0; j < markushDescriptorData[i].length; j++) {
                    if (markushDescriptorData[i][j] != null) {
                        result += markushDescriptorData[i][j].length + 16;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Raw data rows move together with the superclass arrays, so every index keeps describing the
     * same item.
     */
    @Override
    protected void swap(final int i1, final int i2){
        super.swap(i1, i2);

        byte[][] dtmp = markushDescriptorData[i1];
        markushDescriptorData[i1] = markushDescriptorData[i2];
        markushDescriptorData[i2] = dtmp;
    }
}
