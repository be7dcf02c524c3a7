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
 * Cache for Markush structures without using fingerprints and using Markush
 * descriptor objects for screening.
 *
 */
final class MarkushNoFPObjectCache extends MarkushNoFPCacheBase {

    /**
     * Cached Markush descriptors, indexed by the position of the cached item.
     */
    private MarkushDescriptor[][] markushDescriptors;

    public MarkushNoFPObjectCache(ConnectionHandler conh, String tableName,
            String cacheHashKey, int initialCapacity, boolean indexTable,
            CachePool cachePool, String timeStamp, JChemObserverImpl jcoImpl)
            throws SQLException {

        super(conh, tableName, cacheHashKey, initialCapacity, indexTable, cachePool,
                timeStamp, jcoImpl);

        // Allocates the descriptor array after the superclass is built, since ensureCapacity and
        // addStructure read it.
        resetCache();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nMarkush(no fingerprint, object) cache created.\n"
                    + "** Cache ID: " + cacheID + "\n"
                    + "** Table name: " + tableName + "\n"
                    + "** Logtable name: " + logTableName + "\n"
                    + "** Cache hash key: " + cacheHashKey);
        }
    }

    @Override
    protected void ensureCapacity(final int newCapacity) {
        super.ensureCapacity(newCapacity);

        // Keeps markushDescriptors at least as long as cd_id, which the superclass grows. New rows
        // are null.
        if (markushDescriptors.length < cd_id.length) {
            MarkushDescriptor[][] newMarkushDescriptors = new MarkushDescriptor[cd_id.length][];
            System.arraycopy(markushDescriptors, 0, newMarkushDescriptors, 0, markushDescriptors.length);
            markushDescriptors = newMarkushDescriptors;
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

        // descriptors convert from bytes

        final int descLength = markushDescriptorData.length;
        // Bytes are parsed into descriptor objects once at load time, so screening compares
        // objects directly. A null entry stays null and never rejects.
        MarkushDescriptor[] markushDescriptors = new MarkushDescriptor[descLength];
        for (int descIndex = 0; descIndex< descLength; descIndex++) {

            if (markushDescriptorData[descIndex] != null) {
                markushDescriptors[descIndex] = createMarkushDescriptor(descIndex);
                markushDescriptors[descIndex].fromData(markushDescriptorData[descIndex]);
            } else {
                markushDescriptors[descIndex] = null;
            }

        }

        this.markushDescriptors[itemCount] = markushDescriptors;

        // itemCount is raised last, so a failure while parsing leaves the count unchanged.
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
        int descIndex = 0;
        // All query descriptors must be built first. On failure every candidate is handed on
        // unscreened, and then the cause is thrown.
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

        int index;
        int size = candidates.size();
        for (int i = 0; i < size; i++){
            // Candidates with no cached position (-1) are skipped. They are neither queued nor
            // added to nonHits.
            if ((index = getIndex(candidates.get(i), isIndices)) != -1) {
                boolean match = true;
                // This stops at the first rejecting descriptor. Types with no stored target data
                // do not reject.
                for (int descIndex1 = 0; descIndex1 < descLength && match; descIndex1++) {
                    if (markushDescriptors[index][descIndex1] != null) {
                        match = queryDesc[descIndex1].acceptTarget(markushDescriptors[index][descIndex1]);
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

        markushDescriptors = new MarkushDescriptor[initialCapacity][];
    }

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

        if (markushDescriptors != null) {

            // descriptors
            result += markushDescriptors.length * 4L + 16L;

            // Only the first itemCount rows are filled and visited. Each descriptor object is
            // counted as its data size plus 100 bytes.
            for (int i = 0; i < itemCount; i++) {
                // descriptor types
                result += markushDescriptors[i].length * 4 + 16;
                // descriptor objects, guessed sizes (larger is safer)
                for (int j = 0; j < markushDescriptors[i].length; j++) {
                    if (markushDescriptors[i][j] != null) {
                        result += markushDescriptors[i][j].getDataSize() + 100;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Descriptor rows move together with the superclass arrays, so every index keeps describing
     * the same item.
     */
    @Override
    protected void swap(final int i1, final int i2){
        super.swap(i1, i2);

        MarkushDescriptor[] dtmp = markushDescriptors[i1];
        markushDescriptors[i1] = markushDescriptors[i2];
        markushDescriptors[i2] = dtmp;
    }
}
