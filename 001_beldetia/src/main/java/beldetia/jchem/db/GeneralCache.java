package beldetia.jchem.db;

import beldetia.agent.NoSize;
import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.handler.AfterEnumSHCreator;
import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.screen.util.ServiceUtil;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.BinaryDataUtil;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.SmilesCompressor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.logging.Level;

/**
 * Cache containing the structures/reactions and the calculated or translated
 * fingerprints. Structures/reactions are stored as (optionally compressed) SMILES.
 */
final class GeneralCache extends JChemCache {

    /** Size of one block of the data field. */
    private static final int BLOCK_SIZE = 32768;

    /**
     * The fingerprints and the SMILES bytes, packed into blocks of ints.
     */
    private int[][] data = null;

    /** Temporary memory for the fingerprint data. */
    private int[] intFP;

    /** Index of the current block. */
    private int block;

    /** Position within the current block. */
    private int pos;

    /**
     * For each structure the information whether its fingerprint contains ring information or not.
     */
    private BitSet noRingInfoInFP;

    /**
     * Stores the index of blocks where the fingerprint informations for each
     * structure begins.
     */
    private int[] blockIndex;

    /**
     * Stores the position of the beginning of the fingerprint informations for
     * each structure compared to the beginning of the block.
     * blockIndex[i] and positionInBlock[i] are used together to retrieve the
     * common fingerprint.
     */
    private short[] positionInBlock;

    /** Stores the length of the compressed SMILES for each structure. */
    private short[] smilesLength;

    /** Number of columns representing the fingerprint. */
    private int fpColumnCount;

    /** Number of chemical fingerprint columns. */
    private int cfpColumnCount;

    /** Structure screen info bytes after enumeration */
    private byte[][] screenBytesAfter;
    /**
     * Both are loaded once in the constructor through ServiceUtil. shb produces and compares the
     * screen descriptors.
     */
    private ScreenHandler sh;
    private ScreenHandlerBytes shb;

    /** Shows whether the SMILES in the cache should be compressed. */
    private boolean compressSmiles = true;

    /** Compresses and decompresses the SMILES in the cache. */
    @NoSize private SmilesCompressor smilesCompressor = null;
    /**
     * This is created in initImporter and parses each stored SMILES when screen descriptors are
     * built.
     */
    CxsmilesImport cxsmilesImport;

    /** 
     * This value determines how often we check for available memory. 
     */
    private static final int MEMORY_CHECK_SAMPLING = 10000;

    /**
     * Creates a structure cache.
     * @exception DatabaseSearchException if no fingerprint information is available for the table.
     */
    public GeneralCache(ConnectionHandler conh, String tableName,
                        String cacheHashKey, int columnsToCache,
                        int initialCapacity, boolean indexTable,
                        CachePool cachePool, String timeStamp, JChemObserverImpl jcoImpl)
            throws SQLException, DatabaseSearchException {

        super(conh, tableName, cacheHashKey, TableInfo.getLogTableName(tableName),
                CacheRegistrationUtil.getCacheID(), initialCapacity, cachePool, timeStamp, indexTable, jcoImpl);
        if (compressSmiles) {
            smilesCompressor = new SmilesCompressor();
        }

        // A columnsToCache of 0 means the column counts are read from the table. Otherwise
        // cfpColumnCount stays 0.
        fpColumnCount = columnsToCache;
        if (fpColumnCount == 0) {
            int numberOfBits = 0;
            numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName, indexTable);
            // Integer.MIN_VALUE is the value that signals that the table has no fingerprint
            // information.
            if (numberOfBits == Integer.MIN_VALUE) {
                throw new DatabaseSearchException(
                        "No fingerprint information for " + tableName + "\n" +
                        " Run \"jcman -t\" or check the JChemProperties table for structure tables");
            }
            // The chemical fingerprint bit count is converted to int columns, and the structural
            // fingerprint columns are added after them.
            cfpColumnCount = BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
            fpColumnCount = cfpColumnCount +
                FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, indexTable);
        }
        intFP = new int[fpColumnCount];

        int tableType = dbProp.getTableType(tableName);
        // The table type code selects the cache type. Any other code is rejected.
        switch (tableType) {
            case 0:
                cacheType = CacheType.STRUCTURE;
                break;
            case 1:
                cacheType = CacheType.REACTION;
                break;
            case 2:
                cacheType = CacheType.ANY;
                break;
            case 3:
                cacheType = CacheType.MARKUSH;
                break;
            case 4:
                cacheType = CacheType.QUERY;
                break;
            default:
                throw new IllegalArgumentException("Unsupported table type of code: " + tableType);
        }
        if (cacheType.isQuery()) {
            // Query tables keep SMARTS uncompressed. From here on, reads skip decompression for
            // them.
            compressSmiles = false;
        }
        AfterEnumSHCreator shcAfter = ServiceUtil.loadService(AfterEnumSHCreator.class);
        sh = shcAfter.constructScreenHandler();
        shb = sh.getBytesHandler();
        resetCache();
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nStructure cache created.\n" +
                    "** Cache ID: " + cacheID +
                    "\n** Table name: " + tableName +
                    "\n** Logtable name: " + logTableName +
                    "\n** Cache hash key: " + cacheHashKey +
                    "\n** FP columns: " + fpColumnCount);
        }
    }

    /**
     * Returns the SQL selection string used by the cache to be filled.
     * @return the SQL selection string
     */
    @Override
    protected String getSQLSelectionString() {
        StringBuffer sb = new StringBuffer("SELECT ");

        sb.append("a.");
        sb.append("cd_id");
        sb.append(",");
        // For example, with two fingerprint columns this builds "SELECT a.cd_id, a.cd_fp1,
        // a.cd_fp2, a.cd_smiles, a.cd_flags FROM <table> a".
        for (int i = 0; i < fpColumnCount; i++) {
            sb.append(" a.");
            sb.append("cd_fp");
            sb.append((i + 1));
            sb.append(",");
        }

        if (cacheType.isQuery()) {
            sb.append(" a.");
            sb.append("cd_smarts");
        } else {
            sb.append(" a.");
            sb.append("cd_smiles");
        }
        sb.append(",");

        sb.append(" a.");
        sb.append("cd_flags");
        sb.append(" FROM ");
        sb.append(tableName);
        sb.append(" a");
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(sb.toString());
        }
        return sb.toString();
    }

    /**
     * Processes the current row from the result set. The cache accepts the current row from the
     * ResultSet positioned to this row.
     * @param rs a ResultSet object positioned to a row to be processed
     * @return true if the cache accepted it and continues processing data, false if no more data should be added.
     */
    @Override
    protected final boolean processResultSet(ResultSet rs) throws SQLException {

        // Columns are read in the order getSQLSelectionString selects them: cd_id, cd_fp1..cd_fpN,
        // the SMILES or SMARTS column, then cd_flags.
        int columnIndex = 1;
        int cd_id = -1;
        try {
            cd_id = rs.getInt(columnIndex++);
            for (int i = 0; i < fpColumnCount; i++) {
                // intFP is a shared buffer reused for every row. addData copies its values into
                // the blocks, so reusing it is harmless.
                intFP[i] = rs.getInt(columnIndex++);
            }
            String smiles = DatabaseTools.readString(rs, columnIndex++);
            String flags = rs.getString(columnIndex++);
            boolean noRingInFP = UpdateHandler.flagsIndicateNoRingInfoInFP(flags);
            return addStructure(cd_id, smiles, intFP, noRingInFP);
        } catch (Exception e) {
            if (cd_id != -1) {
                fails.put(cd_id, e);
            }
            return true;
        }
    }

    @Override
    void initImporter() {
        cxsmilesImport = new CxsmilesImport();
        cxsmilesImport.setOptions("c");
    }

    /**
     * Adds the structure identified by smiles and fingerprint to the cache.
     * @param cd_id structure id
     * @param smiles the structure to be put in the cache
     * @param intFP the fingerprint of the structure
     * @return true if adding has succeeded
     */
    private final boolean addStructure(int cd_id, String smiles, int[] intFP, boolean noRingsInFP) {

        // Free memory is checked only every MEMORY_CHECK_SAMPLING items, including the first. A
        // false result stops filling the cache.
        if((itemCount % MEMORY_CHECK_SAMPLING) == 0)
            if (!cachePool.freeMemoryIfNecessary(this))
                return false;
        
        // ensureCapacity grows every per-item array before anything is written at itemCount.
        ensureCapacity( itemCount + 1 );
        this.cd_id[itemCount] = cd_id;
        noRingInfoInFP.set(itemCount, noRingsInFP);
        addData(intFP, false);
        // This must follow addData, which may have moved on to a new block.
        blockIndex[itemCount] = block;
        // This is computed after addData, so pos is the end of the fingerprint in the current
        // block. Because a fingerprint never crosses blocks and always ends below BLOCK_SIZE, its
        // start fits in a short. For example, pos 16 with 16 columns gives start 0.
        positionInBlock[itemCount] = (short) (this.pos - intFP.length);

        int length = 0;
        byte[] bytes = null;
        if (smiles != null) {
            try {
                bytes = smiles.getBytes("ASCII");
                if (compressSmiles) {
                    bytes = smilesCompressor.compress(bytes);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(
                    "Error while compressing id=" + cd_id +
                    ", smiles=" + smiles + ", intFP=" + Arrays.toString(intFP) +
                    ", noRingsInFP=" + noRingsInFP,
                    e);
            }
            addData(bytes);
            length = bytes.length;

            if (cacheType.isStructure()) {
                Molecule mol = new Molecule();
                // Valence checking is off so that structures with unusual valences can still be
                // imported for descriptor generation.
                mol.setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);
                // The entry is cleared first so that a failed import or descriptor leaves null.
                // getHandlerMatch lets a null target pass the screen rather than drop it.
                screenBytesAfter[itemCount] = null;
                try {
                    // cxsmilesImport is created in initImporter, which must have run before
                    // structures are added.
                    cxsmilesImport.readMol(smiles, mol);
                    Molecule generalRepresentation = PolymerMatcher.getGeneralRepresentation(mol);
                    screenBytesAfter[itemCount] = shb.generateTargetDescriptor(generalRepresentation);
                } catch (IOException e) {
                    logger.log(Level.FINER, "Unable to load structure with cd_id: " + cd_id + " structure '" + smiles + "'");
                } catch (UnsupportedMoleculeException e) {
                    logger.log(Level.FINER, "Can't generate descriptor for structure with cd_id: " + cd_id + " structure '" + smiles + "'");
                }
            }
        }
        // The length is stored as a short, so a longer compressed SMILES cannot be recorded and is
        // rejected.
        if (length > Short.MAX_VALUE) {
            throw new RuntimeException("ERROR: compressed smiles exceeded maximum length");
        }
        // A length of 0 marks a row whose SMILES was null. getStructureStringInBytes returns null
        // for it.
        smilesLength[itemCount] = (short) length;
        ++itemCount;
        return true;
    }

    /**
     * Adds bytes to the byte storage by translating them into ints.
     * @param bytes an array of the bytes to be added
     */
    private final void addData(byte[] bytes) {
        // The byte count is turned into bits and then into whole ints. The last int may hold
        // padding, which the reader skips by using smilesLength.
        int size = BinaryDataUtil.translateBitCountToIntCount(bytes.length << 3);
        int[] ints = BinaryDataUtil.getBytesInInts(bytes, 0, size);

        addData(ints, true);
    }

    /**
     * Removes all elements from the cache.
     */
    @Override
    protected void resetCache() {
        // This starts again with a single empty block at position 0, and per-item arrays sized to
        // initialCapacity.
        super.resetCache();
        data = new int[1][];
        data[0] = new int[BLOCK_SIZE];
        noRingInfoInFP = new BitSet(initialCapacity);
        blockIndex = new int[initialCapacity];
        positionInBlock = new short[initialCapacity];
        smilesLength = new short[initialCapacity];
        screenBytesAfter = new byte[initialCapacity][];
        pos = 0;
        block = 0;
    }

    /**
     * Adds int containers to the data array in the order they are passed. If
     * they do not fit into the current block, a new block is added. If
     * canCrossBoundary is true, then the first containers are added into the
     * current block until it is filled, and the rest is added into the new
     * block. If canCrossBoundary is false, then all the containers are added
     * into the new block. As a result, when canCrossBoundary is false, the
     * rest of the current block may be left unused.
     *
     * @param ints an array of the containers to be added
     * @param canCrossBoundary determines whether the containers can be crossing
     * blocks or not
     */
    private final void addData(int[] ints, boolean canCrossBoundary) {
        // A fingerprint is added with canCrossBoundary false, so it always lies whole in one block
        // and readers can copy fpColumnCount ints from one offset. SMILES ints may continue into
        // the next block. The test uses >=, so a fingerprint never ends exactly at BLOCK_SIZE. For
        // example, with pos 32760 and 16 ints, 32776 >= 32768, so the fingerprint starts at 0 in a
        // new block.
        int size = ints.length;
        int x = 0;
        if (this.pos + size >= BLOCK_SIZE) {
            addBlock();
            if (canCrossBoundary) {
                while (this.pos < BLOCK_SIZE) {
                    data[block - 1][this.pos++] = ints[x++];
                }
            }
            this.pos = 0;
        }
        for(int i=x; i<size; i++) {
            data[block][this.pos++] = ints[i];
        }
    }

    /**
     * Increases the number of blocks by one, growing the block array if
     * necessary and allocating the new block.
     */
    private void addBlock() {
        block++;
        if (block >= data.length) {
            // The block array grows by about a quarter plus one. For example, 1 becomes 2 and 4
            // becomes 6.
            int[][] newData = new int[(int)(1.25f * data.length) + 1][];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        data[block] = new int[BLOCK_SIZE];
    }

    /**
     * Ensures the storage capacity is capable of holding the demand number of items.
     */
    @Override
    protected final void ensureCapacity(int newCapacity) {
        super.ensureCapacity(newCapacity);
        // The per-item arrays follow the length of cd_id as grown by the superclass.
        if (blockIndex.length < cd_id.length) {
            int newSize = cd_id.length;
            blockIndex = ArrayTools.extendArray(blockIndex, newSize);
            positionInBlock = ArrayTools.extendArray(positionInBlock, newSize);
            smilesLength = ArrayTools.extendArray(smilesLength, newSize);
            noRingInfoInFP.or(new BitSet(newSize));
            byte[][] newBytes = new byte[newSize][];
            System.arraycopy(screenBytesAfter, 0, newBytes, 0, screenBytesAfter.length);
            screenBytesAfter = newBytes;
        }
    }

    @Override
    public int getFPColumnCount() {
        return fpColumnCount;
    }

    /**
     * Returns the int fingerprint arrays from the internal storage back as if
     * they come from the cache.
     *
     * @param index index of the structure
     * @param fp fingerprint
     */
    @Override
    public final void getSimilarityDescriptor(int index, int[] fp) {
        // The fingerprint is contiguous within one block, so a single copy is enough. fp must hold
        // at least fpColumnCount ints.
        System.arraycopy(data[blockIndex[index]], positionInBlock[index], fp, 0, fpColumnCount);
    }

    @Override
    protected final void putScreenedToQueue0(
            int[] fp, int[] fp_noRing,
            Molecule query, JChemSearchOptions searchOptions, boolean isFPEquivalenceRequired,
            IntVector candidates, boolean isIndices,
            ScreenedQueueHandler sqh, IntVector nonHits)
            throws DatabaseSearchException {

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Start screening structures");
        }
        assert !cacheType.isMarkush();
        // This is checked explicitly as well as asserted, so it still holds when assertions are
        // disabled.
        if (cacheType.isMarkush()) {
            throw new DatabaseSearchException("Unable to handle markush tables with this cache implementation!");
        }
        boolean useScreenHandler = true;
        // The screen handler is used only for structure caches and search type 2.
        if (!cacheType.isStructure() || searchOptions.getSearchType() != SearchConstants.SUBSTRUCTURE) {
            useScreenHandler = false;
        }
        putScreenedToQueueStructure(fp, fp_noRing, query, searchOptions, useScreenHandler, isFPEquivalenceRequired, candidates, isIndices, nonHits, sqh);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(sqh.getScreenedCount() + " structures passed the screening process");
            logger.finer("Finished screening structures");
        }
    }

    private final void putScreenedToQueueStructure(
            int[] fp, int[] fp_noRing,
            Molecule query, JChemSearchOptions searchOptions, boolean useScreenHandler, boolean isFPEquivalenceRequired,
            IntVector candidates, boolean isIndices,
            IntVector nonHits, ScreenedQueueHandler sqh) {
        boolean isSuperstructure = (searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE);

        if (cacheType.isReaction()) {
            putScreenedReactionToQueue(fp, fp_noRing, isSuperstructure, isFPEquivalenceRequired, candidates, isIndices, nonHits, sqh);
            return;
        }

        boolean notScreenedIsNeeded = (nonHits != null);

        boolean useHandler = useScreenHandler && cacheType.isStructure();
        ScreenOptions screenOptions = null;
        byte[] queryDescr = null;
        if (useHandler) {
            try {
                screenOptions = new DefaultScreenOptions(searchOptions);
                Molecule generalRepresentation = PolymerMatcher.getGeneralRepresentation(query);
                queryDescr = shb.generateQueryDescriptor(generalRepresentation, screenOptions);
                useHandler = true;
            } catch (Exception e) {
                useHandler = false;
                if (logger.isLoggable(Level.FINER)) {
                    String screenName = (shb != null ? shb.getClass().getCanonicalName() : "null");
                    logger.log(Level.FINER, "Descriptor generation failed for query structure (screen method: " + screenName + ")");
                }
            }
        }

        for (int x, p, block, index, size = candidates.size(), z = 0; z < size; ++z) {
            if ((index = getIndex(candidates.get(z), isIndices)) == -1) {
                continue;
            }
            boolean match = useHandler ? getHandlerMatch(shb, queryDescr, screenOptions, screenBytesAfter[index])
                    : true;
            if (match) {
                // Targets whose fingerprint lacks ring information are compared with the query
                // fingerprint built without ring information.
                int[] fpQuery = noRingInfoInFP.get(index) ? fp_noRing : fp;
                boolean noRingInfo = noRingInfoInFP.get(index);
                block = blockIndex[index];
                p = positionInBlock[index];

                int[] d = data[block];
                // Equivalence is required only for targets whose fingerprint carries ring
                // information. Others fall through to the containment tests.
                if (isFPEquivalenceRequired && !noRingInfo) {
                    for (x = 0; x < fpColumnCount && match; ++x, ++p) {
                        match = fpQuery[x] == d[p];
                    }
                } else if (isSuperstructure) {
                    for (x = 0; x < fpColumnCount && match; ++x, ++p) {
                        // For a superstructure search, every bit of the target must also be set in
                        // the query.
                        match = (d[p] & fpQuery[x]) == d[p];
                    }
                } else {
                    for (x = 0; x < fpColumnCount && match; ++x, ++p) {
                        // For the other search types, every query bit must be set in the target.
                        match = (d[p] & fpQuery[x]) == fpQuery[x];
                    }
                }
            }
            if (!match) {
                if (notScreenedIsNeeded) {
                    nonHits.addElement(cd_id[index]);
                    sqh.put(cd_id[index], index, false);
                }
            } else {
                sqh.put(cd_id[index], index, false);
            }
        }
    }

    private final void putScreenedReactionToQueue(
            int[] fp, int[] fp_noRing,
            boolean forSuperstructure, boolean isFPEquivalnceRequired,
            IntVector candidates, boolean isIndices,
            IntVector nonHits, ScreenedQueueHandler sqh) {
        int p, block, index;
        int[] d;
        boolean match;
        boolean notScreenedIsNeeded = (nonHits != null);
        for (int size = candidates.size(), z = 0; z < size; ++z) {
            if ((index = getIndex(candidates.get(z), isIndices)) == -1) {
                continue;
            }
            boolean noRingInfo = noRingInfoInFP.get(index);
            block = blockIndex[index];
            d = data[block];
            p = positionInBlock[index];

            // create reaction fingerprint from fp
            int totalCols = fpColumnCount;
            // The stored fingerprint is rebuilt in reaction form. The chemical part, the first
            // cfpColumnCount ints, goes through ReactionFingerprint, and the structural key
            // columns are appended unchanged. For example, with 18 columns and cfpColumnCount 16,
            // the result is r_fp.length + 2 ints. fp and fp_noRing must use this same layout and
            // length.
            int[] t_fp = new int[fpColumnCount];
            System.arraycopy(d, p, t_fp, 0, fpColumnCount);
            int[] r_fp = ReactionFingerprint.getChemicalHashedFingerprint(t_fp, cfpColumnCount);
            int structuralKeyColumns = fpColumnCount - cfpColumnCount;
            totalCols = r_fp.length + structuralKeyColumns;
            int[] fp_new = new int[totalCols];
            System.arraycopy(r_fp, 0, fp_new, 0, r_fp.length);
            System.arraycopy(t_fp, cfpColumnCount, fp_new, r_fp.length, structuralKeyColumns);
            t_fp = fp_new;

            match = true;
            for (int query, target, x = 0; x < totalCols && match; ++x) {
                query = noRingInfo ? fp_noRing[x] : fp[x];
                target = t_fp[x];

                if (isFPEquivalnceRequired && !noRingInfo) {
                    match = query == target;
                } else if (forSuperstructure) {
                    // every bit of the target must be set in the query
                    match = (target & query) == target;
                } else {
                    match = (target & query) == query;
                }
            }
            if (!match) {
                if (notScreenedIsNeeded) {
                    nonHits.addElement(cd_id[index]);
                    sqh.put(cd_id[index], index, false);
                }
            } else {
                sqh.put(cd_id[index], index, false);
            }
        }
    }

    @Override
    public IntVector getBeforeEnumScreened(int[] fp, int[] fpNoRing, byte[] queryDescr, JChemSearchOptions searchOptions, IntVector candidates, boolean isIndices, IntVector nonHits) {
        int searchType = searchOptions.getSearchType();
        // This returns null, not an empty vector, when this screening does not apply:
        // non-structure caches or search types other than 2, 4 and 7.
        if ( !cacheType.isStructure() ||
                (searchType != SearchConstants.SUBSTRUCTURE &&
                 searchType != SearchConstants.FULL &&
                 searchType != SearchConstants.FULL_FRAGMENT)) {
            return null;
        }
        IntVector screened = new IntVector();
        boolean notScreenedIsNeeded = (nonHits != null);

        boolean useHandler = false;
        ScreenOptions screenOptions = null;
        if (queryDescr != null) {
            try {
                screenOptions = new DefaultScreenOptions(searchOptions);
                useHandler = true;
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "Unsupported search options: " + searchOptions);
                }
                useHandler = false;
            }
        }

        for (int x, p, block, index, size = candidates.size(), z = 0; z < size; ++z) {
            if ((index = getIndex(candidates.get(z), isIndices)) == -1) {
                continue;
            }
            boolean match = true;
            if (useHandler) {
                match = getHandlerMatch(shb, queryDescr, screenOptions, screenBytesAfter[index]);
            }

            int[] fpQuery = noRingInfoInFP.get(index) ? fpNoRing : fp;
            block = blockIndex[index];
            p = positionInBlock[index];

            int[] d = data[block];
            // Only the containment test applies here: every query bit must be set in the target.
            for (x = 0; x < fpColumnCount && match; ++x, ++p) {
                match = (d[p] & fpQuery[x]) == fpQuery[x];
            }
            if (!match) {
                if (notScreenedIsNeeded) {
                    nonHits.addElement(cd_id[index]);
                }
            } else {
                // Hits are collected as cache indices, while nonHits receives cd_id values.
                screened.add(index);
            }
        }
        return screened;
    }

    private boolean getHandlerMatch(ScreenHandlerBytes shb, byte[] queryDescr, ScreenOptions screenOptions, byte[] targetDescr) {
        // A target without a descriptor cannot be ruled out, so it passes.
        return targetDescr != null
                ? shb.accept(queryDescr, targetDescr, screenOptions) : true;
    }

    /**
     * Returns the common fingerprint in bits represented in bytes from internal storage.
     *
     * @param index the index of the fingerprints
     * @param fp the common fingerprint in bits represented in bytes
     */
    @Override
    public final void getSimilarityDescritporInBytes(int index, byte[] fp) {
        int size = fpColumnCount;
        int i = 0;
        int p = 0;
        int j = 0;
        int block = blockIndex[index];
        p = positionInBlock[index];
        int[] d = data[block];
        // Each int is written as four bytes, most significant first, so fp needs 4 * fpColumnCount
        // bytes. For example, 0x01020304 becomes 01 02 03 04.
        for (int x = 0; x < size; x++) {
            i = d[p];
            fp[j++] = (byte) ((i >>> 24) & 0xFF);
            fp[j++] = (byte) ((i >>> 16) & 0xFF);
            fp[j++] = (byte) ((i >>> 8) & 0xFF);
            fp[j++] = (byte) (i & 0xFF);
            p++;
        }
    }

    /**
     * Returns the SMILES String in bytes from the cache directly.
     * @param index the index of the SMILES String
     * @return the SMILES String in bytes
     */
    @Override
    public final byte[] getStructureStringInBytes(int index) {
        int length = smilesLength[index];
        if (length == 0) {
            return null;
        }
        byte[] result = new byte[length];
        int x = 0;

        // the SMILES bytes follow the fingerprint and may continue in the next block
        int block = blockIndex[index];
        // The SMILES ints start right after the fingerprint. Once p reaches BLOCK_SIZE, reading
        // continues at position 0 of the next block, mirroring the crossing write in addData.
        int p = positionInBlock[index] + fpColumnCount;
        int i = 0;

        boolean endOfString = false;
        while (!endOfString) {
            if (p >= BLOCK_SIZE) {
                p = 0;
                block++;
            }
            i = data[block][p];
            // Bytes are taken from the high end of each int down. Reading stops at the stored
            // length, so the padding in the last int is never copied.
            for (int y = 0; y < 4 && !endOfString; ++y) {
                result[x] = BinaryDataUtil.getByte(i, 3 - y);
                if (++x == length) {
                    endOfString = true;
                }
            }
            p++;
        }
        // Stored bytes are compressed unless compressSmiles was off when they were added.
        if (compressSmiles) {
            result = smilesCompressor.decompress(result);
        }
        return result;
    }

    /**
     * Returns the SMILES string from the internal storage
     * back as if they come from the cache.
     *
     * @param index the index of the SMILES String
     * @return the SMILES string from the internal storage
     * back as if they come from the cache
     */
    @Override
    public final String getStructureString(int index) {
        if (cacheType.isMarkush()) {
            return null;
        }
        byte[] bytes = getStructureStringInBytes(index);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ScreenHandler getScreenHandler() {
        return null;
    }

    @Override
    public long getSize() {
        long result = 0;

        // This is an estimate with 4 bytes per int and 16 bytes of array overhead. For example,
        // one full block counts 4 * 32768 = 131072 bytes.
        result += 4L * (block + 1) * BLOCK_SIZE + 16L;

        if (data != null) {
            result += data.length * 4L + 16L;
        }

        if (cd_id != null) {
            result += cd_id.length * 4L + 16L;
        }

        if (noRingInfoInFP != null) {
            result += noRingInfoInFP.size() / 8 + 8;
        }

        if (blockIndex != null) {
            result += blockIndex.length * 4L + 16L;
        }

        if (positionInBlock != null) {
            result += positionInBlock.length * 2L + 16L;
        }

        if (smilesLength != null) {
            result += smilesLength.length * 2L + 16L;
        }

        if (screenBytesAfter != null) {
            // Each slot is counted at 16 bytes, plus the length of any descriptor it holds.
            result += screenBytesAfter.length * 16;
            for (int i = 0; i < screenBytesAfter.length; i++) {
                if (screenBytesAfter[i] != null) {
                    result += screenBytesAfter[i].length;
                }
            }
        }

        return result;
    }

    @Override
    protected void swap(int index1, int index2) {
        // Every per-item array must be swapped together with cd_id, or a structure would lose its
        // fingerprint, SMILES and flags. The data blocks stay in place, and only their locations
        // are exchanged.
        super.swap(index1, index2);
        int tmpBlock = blockIndex[index1];
        blockIndex[index1] = blockIndex[index2];
        blockIndex[index2] = tmpBlock;

        short tmpPosition = positionInBlock[index1];
        positionInBlock[index1] = positionInBlock[index2];
        positionInBlock[index2] = tmpPosition;

        short tmpLength = smilesLength[index1];
        smilesLength[index1] = smilesLength[index2];
        smilesLength[index2] = tmpLength;

        boolean tmpNoRingInfo = noRingInfoInFP.get(index1);
        noRingInfoInFP.set(index1, noRingInfoInFP.get(index2));
        noRingInfoInFP.set(index2, tmpNoRingInfo);

        byte[] bytes = screenBytesAfter[index1];
        screenBytesAfter[index1] = screenBytesAfter[index2];
        screenBytesAfter[index2] = bytes;
    }
}
