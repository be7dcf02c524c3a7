/*
 * A concrete Markush cache that keeps, besides fingerprints and cd_markush bytes, the raw
 * descriptor data of each row from the joined descriptor tables. Rows arrive through addStructure,
 * which checks memory every 2000 rows and grows all per-row arrays together. Screening builds one
 * query descriptor per descriptor table. For each candidate it then applies the fingerprint subset
 * test and the atom-statistics descriptor test as the search options allow, sending passing rows
 * to the queue and failing rows to nonHits. getSize estimates the memory footprint of the cache in
 * bytes.
 */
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
 * Cache implementation for storing Markush structure information.
 */
final class MarkushFPDataCache extends MarkushFPCacheBase {

    /**
     * Aligned with cd_id by row: each row holds one blob per descriptor table, in the order of
     * markushDescriptorTables, with null where the join found no row.
     */
    private byte[][][] markushDescriptorData;

    public MarkushFPDataCache(
            ConnectionHandler conh,
            String tableName,
            String cacheHashKey,
            int columnsToCache,
            int initialCapacity,
            boolean indexTable,
            CachePool cachePool,
            String timeStamp,
            JChemObserverImpl jcoImpl) throws SQLException, DatabaseSearchException {
        super(conh, tableName, cacheHashKey, columnsToCache, initialCapacity, indexTable, cachePool, timeStamp, jcoImpl);

        // resetCache allocates the per-row arrays and the first fingerprint block that
        // addStructure writes into.
        resetCache();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nMarkush(fingerprint, raw data) cache created."
                            + "\n** Cache ID: " + cacheID
                            + "\n** Table name: " + tableName
                            + "\n** Logtable name: " + logTableName
                            + "\n** Cache hash key: " + cacheHashKey
            );
        }
    }

    @Override
    protected void putMarkushScreenedToQueue(
            int[] fp,
            final int[] fp_noRing,
            Molecule query,
            JChemSearchOptions searchOptions,
            IntVector candidates,
            boolean isIndices,
            ScreenedQueueHandler sqh,
            IntVector nonHits) throws DatabaseSearchException {

        int descLength = markushDescriptorNames.length;
        MarkushDescriptor queryDesc[] = new MarkushDescriptor[descLength];

        // If a query descriptor cannot be built, every candidate passes through to the queue
        // before the error is rethrown.
        for (int queryIndex = 0; queryIndex< descLength; queryIndex++) {
            try {
                queryDesc[queryIndex] = createMarkushDescriptor(queryIndex);
                MarkushScreenOptions screenOptions = new DefaultMarkushScreenOptions(searchOptions);
                queryDesc[queryIndex].generateQueryDescriptor(query, screenOptions);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Error in first phase of Markush screening: "+ e.getMessage());
                }
                acceptAllScreenCandidates(candidates, isIndices, sqh, false);
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Markush screening finished");
                }
                throw new DatabaseSearchException(e);
            }
        }

        boolean notScreenedIsNeeded = nonHits != null;
        // Fingerprint screening applies only when neither homology translation is set and the
        // FINGERPRINT type is enabled; atom-statistics screening depends only on the ATOMSTAT
        // type.
        boolean useFingerprints = searchOptions.getHomologyBroadTranslation() == HomologyTranslationOption.NONE && searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.NONE;
        useFingerprints &= searchOptions.getMarkushScreeningType(MarkushScreeningType.FINGERPRINT);
        boolean useAtomstat = searchOptions.getMarkushScreeningType(MarkushScreeningType.ATOMSTAT);

        // Target descriptors are created once and refilled for each row with fromData, so one
        // object per descriptor serves all candidates.
        MarkushDescriptor targetDescriptors[] = new MarkushDescriptor[descLength];

        for (int targetIndex=0; targetIndex<descLength; targetIndex++) {
            try {
                targetDescriptors[targetIndex] = createMarkushDescriptor(targetIndex);
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Error while creating "+ markushDescriptorNames[targetIndex] +"markush descriptor for target: "+ e.getMessage());
                }
                // Unlike a failure in the query phase, a failure here accepts all candidates and
                // returns without an exception.
                acceptAllScreenCandidates(candidates, isIndices, sqh, false);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Markush screening finished");
                }
                return;
            }
        }

        int size = candidates.size();
        for (int i=0; i<size; i++) {
            int index;
            // Candidates that getIndex maps to -1 are neither queued nor added to nonHits.
            if ((index = getIndex(candidates.get(i), isIndices)) == -1) {
                continue;
            }
            boolean match = true;
            if (useFingerprints) {
                match = acceptMarkushTarget(index, fp, fp_noRing, searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE);
            }
            if (useAtomstat) {
                for (int descIndex = 0; descIndex< descLength && match; descIndex++) {
                    // A null blob means the row has no data in that descriptor table; that
                    // descriptor is then skipped and cannot reject the row.
                    if (markushDescriptorData[index][descIndex] != null) {
                        targetDescriptors[descIndex].fromData(markushDescriptorData[index][descIndex]);
                        match = queryDesc[descIndex].acceptTarget(targetDescriptors[descIndex]);
                    }
                }
            }
            // When both tests are off, match stays true and every located candidate is queued.
            if (!match) {
                if (notScreenedIsNeeded) {
                    nonHits.addElement(cd_id[index]);
                }
            } else {
                sqh.put(cd_id[index], index, false);
            }
        }
    }

    @Override
    protected boolean addStructure(
            int cd_id,
            int[] intFP,
            boolean noRingsInFP,
            byte[] markushData,
            byte[][] markushDescriptorData) {

        // do not put more items if we are running out of memory
        if ((itemCount%2000 == 0) && !cachePool.freeMemoryIfNecessary(this)) {
            return false;
        }

        // Grows every per-row array at all three class levels to hold at least itemCount + 1 rows.
        ensureCapacity(itemCount + 1);

        this.cd_id[itemCount] = cd_id;
        noRingInfoInFP.set(itemCount, noRingsInFP);
        // addData may open a new block, so block and the start offset are read only after it; pos
        // minus fpColumnCount is where the fingerprint of this row begins.
        addData(intFP);
        blockIndex[itemCount] = block;
        positionInBlock[itemCount] = (short) (pos - fpColumnCount);
        this.markushData[itemCount] = markushData;
        this.markushDescriptorData[itemCount] = markushDescriptorData;
        itemCount++;
        return true;
    }

    @Override
    protected void ensureCapacity(int newCapacity) {
        super.ensureCapacity(newCapacity);

        if (markushDescriptorData.length < cd_id.length) {
            byte[][][] newMarkushDescriptorData = new byte[cd_id.length][][];
            System.arraycopy(markushDescriptorData, 0, newMarkushDescriptorData, 0, markushDescriptorData.length);
            markushDescriptorData = newMarkushDescriptorData;
        }
    }

    @Override
    protected void resetCache() {
        super.resetCache();
        block = 0;
        pos = 0;
        // block and pos were already reset by the parent; the descriptor array restarts at
        // initialCapacity.
        markushDescriptorData = new byte[initialCapacity][][];
    }

    @Override
    public long getSize() {
        // The result is an estimate: 4 bytes per int or reference, plus about 16 bytes of overhead
        // per array.
        long result = 0;

        //first for the int
        if (cd_id != null) {
            result += 4L * cd_id.length + 16; //cd_id.length * 4 bytes + 16 objects reference
        }
        if (data != null) {
            result += 4L * data.length + 16;
            // Every slot of the block table is counted as a full block, e.g. 3 slots count as 3 *
            // 32768 * 4 bytes plus overhead.
            result += 4L * data.length*BLOCK_SIZE + 16;
        }
        if (noRingInfoInFP != null) {
            // BitSet.size() is in bits, so dividing by 8 gives bytes.
            result += noRingInfoInFP.size()/8 + 8;
        }
        if (blockIndex != null) {
            result += 4L * blockIndex.length + 16;
        }
        if (positionInBlock != null) {
            result += 2L * positionInBlock.length + 16;
        }
        if (markushData != null) {
            result += 4L * markushData.length + 16;
            for (int x = 0; x < markushData.length; x++) {
                byte[] markush = markushData[x];
                if (markush != null) {
                    result += markush.length + 16;
                }
            }
        }
        if (markushDescriptorData != null) {
            result += 4L * markushDescriptorData.length + 16;
            // Only rows below itemCount are visited, because later slots are still null.
            for (int i = 0; i < itemCount; i++) {
                result += 4 * markushDescriptorData[i].length + 16;
                for (int j = 0; j < markushDescriptorData[i].length; j++) {
                    if (markushDescriptorData[i][j] != null) {
                        result += markushDescriptorData[i][j].length + 16;
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected void swap(int index1, int index2) {
        // Keeps the descriptor blobs aligned with the other per-row arrays that the parent classes
        // swap.
        super.swap(index1, index2);
        byte[][] dtmp;
        dtmp = markushDescriptorData[index1];
        markushDescriptorData[index1] = markushDescriptorData[index2];
        markushDescriptorData[index2] = dtmp;
    }
}
