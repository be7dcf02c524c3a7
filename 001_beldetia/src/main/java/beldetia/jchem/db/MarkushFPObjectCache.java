package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.descriptors.MarkushDescriptor;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.DefaultMarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Cache for Markush structures using fingerprints and Markush descriptor
 * objects.
 *
 */
final class MarkushFPObjectCache extends MarkushFPCacheBase {

    /**
     * Cached Markush descriptors, indexed by the position of the cached item.
     */
    private MarkushDescriptor[][] markushDescriptors;


    public MarkushFPObjectCache(ConnectionHandler conh, String tableName,
            String cacheHashKey, int columnsToCache, int initialCapacity,
            boolean indexTable, CachePool cachePool, String timeStamp,
            JChemObserverImpl jcoImpl) throws SQLException, DatabaseSearchException {
        super(conh, tableName, cacheHashKey, columnsToCache, initialCapacity,
                indexTable, cachePool, timeStamp, jcoImpl);

        // The descriptor array is allocated only after the superclass is built. ensureCapacity and
        // addStructure read markushDescriptors, so it must exist before any structure is added.
        resetCache();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nMarkush(fingerprint, raw data) cache created.\n"
                    + "** Cache ID: " + cacheID + "\n"
                    + "** Table name: " + tableName + "\n"
                    + "** Logtable name: " + logTableName + "\n"
                    + "** Cache hash key: " + cacheHashKey);
        }
    }

    /**
     * Puts Markush structures that passed Markush screening
     * into a screened queue.
     *
     * @param fp fingerprint of the query
     * @param fp_noRing fingerprint of the query without ring information
     * @param query query Markush structure
     * @param searchOptions chemical search options
     * @param candidates vector containing indices or cached IDs of queried/filtered Markush structures
     * @param isIndices determines if elements in parameter 'candidates' are indices of the structures (true) or their cached IDs (false)
     * @param sqh screened queue handler
     * @param nonHits vector for not screened candidates (must be null if not necessary)
     * @throws beldetia.jchem.db.DatabaseSearchException
     */
    @Override
    protected void putMarkushScreenedToQueue(final int[] fp, final int[] fp_noRing,  final Molecule query,
            final JChemSearchOptions searchOptions, final IntVector candidates, final boolean isIndices,
            final ScreenedQueueHandler sqh, final IntVector nonHits) throws DatabaseSearchException {

        final int descLength = markushDescriptorNames.length;

        // first step: generate descriptors of the query structure

        MarkushDescriptor[] queryDesc = new MarkushDescriptor[descLength];
        // Every query descriptor is built before any candidate is judged. On the first failure all
        // candidates are handed on unscreened, so no possible hit is lost, and then the search
        // fails with the cause.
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
                acceptAllScreenCandidates(candidates, true, sqh, false);
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Markush screening finished");
                }
                throw new DatabaseSearchException(e);
            }
        }

        // second step: accept/reject candidates and add them to screened queue

        final boolean notScreenedIsNeeded = nonHits != null;
        // Fingerprint screening runs only when both homology translations are NONE and fingerprint
        // screening is switched on. Atom statistics screening is decided on its own.
        final boolean useFingerprints
                = searchOptions.getHomologyBroadTranslation() == HomologyTranslationOption.NONE
                && searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.NONE
                && searchOptions.getMarkushScreeningType(MarkushScreeningType.FINGERPRINT);
        final boolean useAtomstat = searchOptions.getMarkushScreeningType(MarkushScreeningType.ATOMSTAT);

        int index;
        int size = candidates.size();
        for (int i = 0; i < size; i++){
            index = getIndex(candidates.get(i), isIndices);
            // A candidate counts as a hit until an enabled screen rejects it. With neither screen
            // enabled, every candidate passes.
            boolean match = true;
            if (useFingerprints) {
                match = acceptMarkushTarget(index, fp, fp_noRing, searchOptions.getSearchType()
                        == SearchConstants.SUPERSTRUCTURE);
            }
            if (useAtomstat) {
                // This stops at the first rejecting descriptor. A null target descriptor means no
                // stored data for that type, and it never rejects.
                for (int descIndex1 = 0; descIndex1 < descLength && match; descIndex1++) {
                    if (markushDescriptors[index][descIndex1] != null) {
                        match = queryDesc[descIndex1].acceptTarget(markushDescriptors[index][descIndex1]);
                    }
                }
            }

            if (!match){

                // did not pass screening

                if (notScreenedIsNeeded) {
                    nonHits.addElement(cd_id[index]);
                    sqh.put(cd_id[index], index, false);
                }
            } else {

                // passed screening, add it to cache own queue
                sqh.put(cd_id[index], index, false);
            }
        }
    }

    /**
     * Adds a structure to the internal arrays.
     *
     * @param cd_id cd_id of the struture to be added
     * @param intFP integer bit representation of the fingerprint
     * @param noRingsInFP true if there is no ring in the current fingerprint
     * @param markushData Markush feature data
     * @param markushDescriptorData Markush descriptor data 1st dimension: descriptors, 2nd dimension: data
     * @return true if the addition was successful
     */
    @Override
    protected boolean addStructure(final int cd_id, final int[] intFP, final boolean noRingsInFP,
            final byte[] markushData, final byte[][] markushDescriptorData) {

        // Memory is checked only on every 2000th addition, starting with the first. If the pool
        // cannot free enough, nothing is stored and false is returned.
        if (itemCount % 2000 == 0 && !cachePool.freeMemoryIfNecessary(this)) {
            // not enough memory
            return false;
        }

        ensureCapacity(itemCount+1);
        this.cd_id[itemCount] = cd_id;
        noRingInfoInFP.set(itemCount, noRingsInFP);
        // Order matters here. block and pos are read after addData, and the position stored is pos
        // minus fpColumnCount, narrowed to short.
        addData(intFP);
        blockIndex[itemCount] = block;
        positionInBlock[itemCount] = (short)(pos - fpColumnCount);

        this.markushData[itemCount] = markushData;

        // descriptors convert from bytes

        final int descLength = markushDescriptorData.length;
        // Raw bytes become descriptor objects once, at load time, so screening does no parsing. A
        // null entry stays null.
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

        // itemCount is raised last. If an exception is thrown above, the count is unchanged and
        // the next addition reuses the slot.
        itemCount++;
        return true;
    }

    /**
     * Keeps markushDescriptors at least as long as cd_id, which the superclass grows. Existing
     * rows are copied and new rows are null.
     */
    @Override
    protected void ensureCapacity(final int newCapacity) {

        super.ensureCapacity(newCapacity);

        // markush descriptors

        if (markushDescriptors.length < cd_id.length) {
            MarkushDescriptor[][] newMarkushDescriptors = new MarkushDescriptor[cd_id.length][];
            System.arraycopy(markushDescriptors, 0, newMarkushDescriptors, 0, markushDescriptors.length);
            markushDescriptors = newMarkushDescriptors;
        }
    }

    @Override
    protected void resetCache(){

        super.resetCache();

        markushDescriptors = new MarkushDescriptor[initialCapacity][];
    }

    /**
     * Returns the size of the internal arrays
     * @return the size of the enclosed arrays in bytes
     */
    @Override
    public long getSize(){

        // This is an estimate in bytes: 4 per int or reference plus 16 per array header. For
        // example, 1000 cd_id slots give 1000*4+16 = 4016 bytes.
        long result = 0L;

        // bit presentation of FPs
        if (data != null) {
            result += data.length*4L+16L;
            result += data.length*(long)32768*4+16;
        }

        if (cd_id != null)
            result += cd_id.length*4L+16L;

        if (noRingInfoInFP != null)
            result += noRingInfoInFP.size()/8+8;

        if (blockIndex != null)
            result += blockIndex.length*4L+16L;

        if (positionInBlock != null)
            result += positionInBlock.length*2L+16L;

        // markush data
        if (markushData != null) {

            // markushData array
            result += markushData.length*4L+16L;

            // markushData elements
            for (int x = 0; x < markushData.length; x++) {
                byte[] markush = markushData[x];
                if (markush != null) {
                    result += markush.length + 16;
                }
            }
        }

        // Markush descriptors

        if (markushDescriptors != null) {

            // descriptors
            result += markushDescriptors.length * 4L + 16L;

            // Only the first itemCount rows are filled. Rows past that are null and are not
            // visited.
            for (int i = 0; i < itemCount; i++) {
                // descriptor types
                result += markushDescriptors[i].length * 4 + 16;
                // descriptor objects, guessed sizes (larger is safer)
                for (int j = 0; j < markushDescriptors[i].length; j++) {
                    if (markushDescriptors[i][j] != null) {
                        // Each descriptor object is counted as its data size plus 100 bytes.
                        result += markushDescriptors[i][j].getDataSize() + 100;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Descriptor rows move together with the superclass arrays, so every array still describes the
     * same item at each index.
     */
    @Override
    protected void swap(final int i1, final int i2){
        super.swap(i1, i2);

        MarkushDescriptor[] dtmp = markushDescriptors[i1];
        markushDescriptors[i1] = markushDescriptors[i2];
        markushDescriptors[i2] = dtmp;
    }
}
