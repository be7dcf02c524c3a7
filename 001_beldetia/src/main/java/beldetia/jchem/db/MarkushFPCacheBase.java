/*
 * Stores the fingerprint ints of each row in fixed blocks of 32768 ints, and records for each row
 * the block, the start offset within that block and whether the fingerprint lacks ring info. The
 * SELECT built by getSQLSelectionString fixes the column order that processResultSet reads: cd_id,
 * the fingerprint columns, cd_flags, cd_markush, then one md_data column per descriptor table.
 * Each row is handed to the subclass's addStructure, which copies the fingerprint through addData
 * and records where it landed. acceptMarkushTarget and the similarity accessors read fingerprints
 * back through blockIndex and positionInBlock. resetCache allocates the first block and the
 * per-row pointer arrays.
 */
package beldetia.jchem.db;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.BinaryDataUtil;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.logging.Level;

/**
 * Cache implementation for storing Markush structure information.
 */
abstract class MarkushFPCacheBase extends MarkushCacheBase {

    /**
     * Each block holds 32768 ints; a row never straddles two blocks, so some slots at the end of
     * each block stay unused.
     */
    protected static final int BLOCK_SIZE = 32*1024;
    protected int[][] data;             // fingerprint data: blocks of integers
    protected int block;                // index of current block to write in addData
    /**
     * pos is a short, but addData writes a row only when it ends before BLOCK_SIZE, so pos stays
     * at most 32767.
     */
    protected short pos;                // position to write in data
    protected int fpColumnCount;

    protected final int[] intFP;
    protected BitSet noRingInfoInFP;    // store if there is ring info or not in fp
    protected int[] blockIndex;         // stores the index of block for each structure
    protected short[] positionInBlock;  // stores the position in the specified block

    public MarkushFPCacheBase(
            ConnectionHandler conh,
            String tableName,
            String cacheHashKey,
            int columnsToCache,
            int initialCapacity,
            boolean indexTable,
            CachePool cachePool,
            String timeStamp,
            JChemObserverImpl jcoImpl) throws SQLException, DatabaseSearchException {
        super(conh, tableName, cacheHashKey, initialCapacity, indexTable, cachePool, timeStamp, jcoImpl);
        fpColumnCount = columnsToCache;
        // A columnsToCache of 0 means the column count is derived from the table: the fingerprint
        // bit count converted to ints, plus the structural fingerprint columns.
        if (fpColumnCount == 0) {
            int numberOfBits = 0;
            numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName, indexTable);
            // This value signals that the table has no fingerprint settings.
            if (numberOfBits == Integer.MIN_VALUE) {
                throw new DatabaseSearchException(
                        "No fingerprint information for " + tableName + "\n"
                        + " Run \"jcman -t\" or check the JChemProperties table for structure tables");
            }
            int cfpColumnCount = BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
            fpColumnCount = cfpColumnCount + FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, indexTable);
        }
        // A single buffer is reused for every row: processResultSet overwrites it each time, so
        // addStructure must copy the values (addData does) and not keep the reference.
        intFP = new int[fpColumnCount];
    }

    @Override
    protected boolean processResultSet(ResultSet rs) {
        // Columns are read in exactly the order that getSQLSelectionString produces.
        int columnIndex = 1;
        int cd_id = -1;
        try {
            cd_id = rs.getInt(columnIndex++);

            for (int i=0; i<fpColumnCount; i++) {
                intFP[i] = rs.getInt(columnIndex++);
            }

            String flags = rs.getString(columnIndex++);
            boolean noRingsInFP = UpdateHandler.flagsIndicateNoRingInfoInFP(flags);

            byte[] markushData;
            markushData = DatabaseTools.readBytes(rs, columnIndex++);

            byte[][] markushDescriptorData = new byte[markushDescriptorTables.length][];
            for (int i = 0; i < markushDescriptorTables.length; i++) {
                // md_data comes from a LEFT OUTER JOIN, so a row that has no entry in a descriptor
                // table yields null here.
                markushDescriptorData[i] = rs.getBytes(columnIndex++);
            }

            return addStructure(cd_id, intFP, noRingsInFP, markushData, markushDescriptorData);
        } catch (Exception e) {
            // The error is recorded against cd_id only if that column was read; a failed row still
            // returns true, whereas false comes only from addStructure.
            if (cd_id != -1) {
                fails.put(cd_id, e);
            }
            return true;
        }
    }

    protected void addData(int[] intFP) {
        // With 16 columns, rows start at 0, 16, ..., 32736; at pos 32752 the check 32752 + 16 >=
        // 32768 opens a new block, so each block holds 2047 rows and its last 16 slots stay
        // unused.
        if (pos + fpColumnCount >= BLOCK_SIZE) {
            addBlock();
            pos = 0;
        }

        for (int i=0; i<fpColumnCount; i++) {
            data[block][pos++] = intFP[i];
        }
    }

    protected void addBlock() {
        block++;
        if (block >= data.length) {
            // The block table grows by 25% plus one, e.g. from 4 slots to 6; only the new current
            // block is allocated.
            int[][] newData = new int[(int)(1.25f*data.length)+1][];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        data[block] = new int[BLOCK_SIZE];
    }

    protected abstract boolean addStructure(
            int cd_id,
            int[] intFP,
            boolean noRingsInFP,
            byte[] markushData,
            byte[][] markushDescriptorData) throws SQLException;

    @Override
    protected void putMarkushScreenedToQueue(
            int[] fp,
            final int[] fp_noRing,
            Molecule query,
            JChemSearchOptions searchOptions,
            boolean isSuperstructure,
            boolean isFullSearch,
            IntVector candidates,
            boolean isIndices,
            ScreenedQueueHandler sqh,
            IntVector nonHits) throws DatabaseSearchException {
        putMarkushScreenedToQueue(fp, fp_noRing, query, searchOptions, candidates, isIndices, sqh, nonHits);
    }

    protected final boolean acceptMarkushTarget(int index, int[] fp, int[] fp_noRing, boolean isSuperstructure) {
        boolean match = true;
        // Rows stored without ring info are compared against the query fingerprint that also lacks
        // ring bits.
        boolean noRingInfo = noRingInfoInFP.get(index);
        int block = blockIndex[index];
        int p = positionInBlock[index];
        int[] d = data[block];

        int[] queryFp = noRingInfo ? fp_noRing : fp;

        // A superstructure search needs every target bit set in the query, and other searches need
        // every query bit set in the target; e.g. target 0110 against query 0111 passes the first
        // test and fails the second. The loop stops at the first int that does not match.
        if (isSuperstructure) {
            for (int x=0; x<fpColumnCount && match; x++, p++)
                match = (d[p] & queryFp[x]) == d[p];
        } else {
            for (int x=0; x<fpColumnCount && match; x++, p++)
                match = (d[p] & queryFp[x]) == queryFp[x];
        }
        return match;
    }

    protected abstract void putMarkushScreenedToQueue(
            int[] fp,
            final int[] fp_noRing,
            Molecule query,
            JChemSearchOptions searchOptions,
            IntVector candidates,
            boolean isIndices,
            ScreenedQueueHandler sqh,
            IntVector nonHits) throws DatabaseSearchException;

    @Override
    public final void getSimilarityDescriptor(int index, int[] fp) {
        // fp must hold at least fpColumnCount ints.
        System.arraycopy(data[blockIndex[index]], positionInBlock[index], fp, 0, fpColumnCount);
    }

    @Override
    public final void getSimilarityDescritporInBytes(int index, byte[] fp) {
        int size = fpColumnCount;
        int block = blockIndex[index];
        int p = positionInBlock[index];
        int[] d = data[block];

        // Each int is written big-endian as four bytes, so fp needs 4 * fpColumnCount bytes;
        // 0x01020304 becomes 1, 2, 3, 4.
        for (int x = 0, j = 0; x<size; x++, p++) {
            int i = d[p];
            fp[j++] = (byte) ((i >>> 24) & 0xff);
            fp[j++] = (byte) ((i >>> 16) & 0xff);
            fp[j++] = (byte) ((i >>> 8) & 0xff);
            fp[j++] = (byte) ((i) & 0xff);
        }
    }

    @Override
    public int getFPColumnCount() {
        return fpColumnCount;
    }

    @Override
    protected String getSQLSelectionString() {
        //select cd_id, fp columns, cd_flags, cd_markush and the descriptor data of each descriptor table
        StringBuffer sb = new StringBuffer("SELECT ");

        sb.append("a.");
        sb.append("cd_id");
        sb.append(",");

        //add fp columns
        for (int i = 0; i < fpColumnCount; i++) {
            sb.append(" a.");
            sb.append("cd_fp");
            sb.append(i+1);
            sb.append(",");
        }

        sb.append(" a.");
        sb.append("cd_flags");
        int descLength = markushDescriptorTables.length;
        sb.append(",");
        sb.append(" a.");
        sb.append("cd_markush");
        for (int i = 0; i < descLength; i++) {
            sb.append(", a").append(i).append(".").append("md_data");
        }
        // One opening parenthesis per join nests the joins; with two tables the clause reads FROM
        // ((T a LEFT OUTER JOIN D0 a0 ON a.cd_id = a0.cd_id) LEFT OUTER JOIN D1 a1 ON a.cd_id =
        // a1.cd_id).
        sb.append(" FROM ");
        for (int i = 0; i < descLength; i++) {
            sb.append("(");
        }
        sb.append(tableName);
        sb.append(" a");
        for (int i = 0; i < descLength; i++) {
            sb.append(" LEFT OUTER JOIN ");
            sb.append(markushDescriptorTables[i]);
            sb.append(" a" + i);
            sb.append(" ON a.cd_id = a" + i);
            sb.append(".cd_id");
            sb.append(")");
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("SQL selection string: "+ sb.toString());
        }

        return sb.toString();
    }

    @Override
    protected void ensureCapacity(int newCapacity) {
        super.ensureCapacity(newCapacity);

        // blockIndex and positionInBlock are extended to the new length of cd_id; the BitSet grows
        // on its own when bits are set.
        if (blockIndex.length < cd_id.length) {
            int newSize = cd_id.length;
            blockIndex = ArrayTools.extendArray(blockIndex, newSize);
            positionInBlock = ArrayTools.extendArray(positionInBlock, newSize);
            noRingInfoInFP.or(new BitSet(newSize));
        }
    }

    @Override
    protected void resetCache() {
        super.resetCache();
        // Starts over with one allocated block and a write position of 0; the old fingerprint
        // blocks are dropped.
        data = new int[1][];
        data[0] = new int[BLOCK_SIZE];
        noRingInfoInFP = new BitSet(initialCapacity);
        blockIndex = new int[initialCapacity];
        positionInBlock = new short[initialCapacity];
        block = 0;
        pos = 0;
    }

    @Override
    protected void swap(int index1, int index2) {
        super.swap(index1, index2);
        int btmp;
        short ptmp;
        // Only the per-row pointers are swapped; the fingerprint ints stay where they were written
        // in their blocks.
        btmp = blockIndex[index1];
        blockIndex[index1] = blockIndex[index2];
        blockIndex[index2] = btmp;
        ptmp = positionInBlock[index1];
        positionInBlock[index1] = positionInBlock[index2];
        positionInBlock[index2] = ptmp;
        boolean rtmp;
        rtmp = noRingInfoInFP.get(index1);
        noRingInfoInFP.set(index1, noRingInfoInFP.get(index2));
        noRingInfoInFP.set(index2, rtmp);
    }
}
