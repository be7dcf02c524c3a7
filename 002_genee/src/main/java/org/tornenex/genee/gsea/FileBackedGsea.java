/*
 * Streams per-column enrichment scores for an up and a down signature out of two GCTX files, one
 * holding ranks and one holding scores. The constructor maps signature ids to row indices, lets
 * GctxIndexHelper merge them into one ascending row subset, and opens chunk iterators that read
 * only those rows for the requested columns. Each next call takes one ranks column and one scores
 * column, splits them back into up and down members, sorts each direction by rank and runs Gsea on
 * it. hasNext follows the ranks iterator alone, and the readers are released by close, or by
 * finalize if close is never called.
 */
package org.tornenex.genee.gsea;

import gnu.trove.list.array.TIntArrayList;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.io.matrix.gctx.DatasetColumnChunkIterator;
import org.tornenex.genee.io.matrix.gctx.GctxReader;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.ArrayShortList;
import org.tornenex.genee.matrix.FloatList;
import org.tornenex.genee.matrix.ShortList;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;
import org.tornenex.genee.stats.Sorting;

/**
 * NOT THREAD SAFE
 */
public class FileBackedGsea implements Iterator<Object> {

    /**
     * Positions of the down members within the row subset read from the ranks file.
     */
    private int[] dnRankIndicesIntoSubset;
    private ShortList dnRanks;
    /**
     * Scratch buffer refilled on every next call; its length is the number of found ids in that
     * direction.
     */
    private short[] dnRanksToFill;

    private int[] dnScoreIndicesIntoSubset;
    private FloatList dnScores;
    private float[] dnScoresToFill;

    private Gsea gsea;
    /**
     * Total row count of the ranks file, passed to Gsea as the size of the ranked list.
     */
    private int n;
    /**
     * Signature ids missing from the ranks row ids. They are left out of scoring rather than
     * causing a failure, unless a whole direction ends up empty.
     */
    private Collection<String> notFoundIds;

    private Iterator<FloatList> ranksIterator;
    private GctxReader ranksReader;
    private Vector ranksRowIds;
    private Iterator<FloatList> scoresIterator;
    private GctxReader scoresReader;
    /**
     * Chooses what next returns: two floats when false, two KSElement arrays when true.
     */
    private boolean storeRunningEs;

    private int[] upRankIndicesIntoSubset;
    private ShortList upRanks;
    private short[] upRanksToFill;

    private int[] upScoreIndicesIntoSubset;
    private FloatList upScores;
    private float[] upScoresToFill;

    private boolean columnIndicesAreAscending;

    public FileBackedGsea(float p, String scoresFile, String ranksFile, int[] columnIndices, Set<String> up, Set<String> dn, boolean storeRunningEs, boolean ranksAndScoresRowIdsAreInSameOrder, boolean columnIndicesAreAscending ) throws IOException {
        this.columnIndicesAreAscending = columnIndicesAreAscending;
        // An id that appears in both sets is rejected before any file is opened.
        for (String id : up) {
            if (dn.contains(id)) {
                throw new IOException(id + " was found in the up and down sets in your signature.");
            }
        }
        this.storeRunningEs = storeRunningEs;

        ranksReader = new GctxReader(ranksFile);
        scoresReader = new GctxReader(scoresFile);

        // Row ids of the ranks file; next also uses them to label running-score elements.
        ranksRowIds = ranksReader.getRowsOrColumns(true).get(0);
        Map<String, Integer> rankRowIdToIndex = VectorUtil.createValueToIndexMap(ranksRowIds);
        TIntArrayList rankUpIndices = new TIntArrayList();
        notFoundIds = new HashSet<String>();
        for (String id : up) {
            Integer index = rankRowIdToIndex.get(id);
            if (index != null) {
                rankUpIndices.add(index);
            } else {
                notFoundIds.add(id);
            }
        }

        TIntArrayList rankDnIndices = new TIntArrayList();
        for (String id : dn) {
            Integer index = rankRowIdToIndex.get(id);
            if (index != null) {
                rankDnIndices.add(index);
            } else {
                notFoundIds.add(id);
            }
        }

        // Both readers are closed before throwing, because the caller never receives this object
        // and so cannot close it.
        if (rankUpIndices.size() == 0 || rankDnIndices.size() == 0) {
            close();
        }
        if (rankUpIndices.size() + rankDnIndices.size() == 0) {
            throw new IOException("No ids in your input signature were found in the database.");
        } else if (rankUpIndices.size() == 0) {
            throw new IOException("No ids in your up signature were found in the database.");
        } else if (rankDnIndices.size() == 0) {
            throw new IOException("No ids in your down signature were found in the database.");
        }

        n = ranksReader.getDatasetInfo().nrows;

        GctxIndexHelper ranksIndexHelper = new GctxIndexHelper(rankUpIndices.iterator(), rankDnIndices.iterator());
        GctxIndexHelper scoresIndexHelper;
        // When the flag is set, the ranks row positions are reused for the scores file. Otherwise
        // each found id is looked up again in the scores row ids.
        if (ranksAndScoresRowIdsAreInSameOrder) {
            scoresIndexHelper = ranksIndexHelper;
        } else {
            Map<String, Integer> scoreRowIdToIndex = VectorUtil.createValueToIndexMap(scoresReader.getRowsOrColumns(true).get(0));
            TIntArrayList scoreUpIndices = new TIntArrayList();
            for (String id : up) {
                if (!notFoundIds.contains(id)) {
                    // An id found in ranks but absent from the score rows closes both readers and
                    // throws IOException.
                    scoreUpIndices.add(scoreRowIndex(scoreRowIdToIndex, id));
                }
            }
            TIntArrayList scoreDnIndices = new TIntArrayList();
            for (String id : dn) {
                if (!notFoundIds.contains(id)) {
                    scoreDnIndices.add(scoreRowIndex(scoreRowIdToIndex, id));
                }
            }
            scoresIndexHelper = new GctxIndexHelper(scoreUpIndices.iterator(), scoreDnIndices.iterator());
        }

        ranksIterator = new DatasetColumnChunkIterator(ranksReader, ranksIndexHelper.getRowIndices(), columnIndices, true, columnIndicesAreAscending);

        // With p equal to 0 the scores file is not read: next gets the same placeholder list every
        // time, and the placeholder's hasNext is never consulted.
        if (p == 0) {
            // bypass scores which don't matter, save the fetch
            final FloatList dummy = new ArrayFloatList(ranksIndexHelper.getRowIndices().length);
            scoresIterator = new Iterator<FloatList>() {
                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public FloatList next() {
                    return dummy;
                }

                @Override
                public void remove() {
                }
            };
        } else {
            scoresIterator = new DatasetColumnChunkIterator(scoresReader, scoresIndexHelper.getRowIndices(), columnIndices, true, columnIndicesAreAscending);
        }

        upRankIndicesIntoSubset = ranksIndexHelper.getUpIndicesIntoSubset();
        dnRankIndicesIntoSubset = ranksIndexHelper.getDnIndicesIntoSubset();
        upScoreIndicesIntoSubset = scoresIndexHelper.getUpIndicesIntoSubset();
        dnScoreIndicesIntoSubset = scoresIndexHelper.getDnIndicesIntoSubset();

        upRanksToFill = new short[upRankIndicesIntoSubset.length];
        dnRanksToFill = new short[dnRankIndicesIntoSubset.length];
        // Both helpers hold the same found ids, so the rank index lengths also size the score
        // buffers.
        upScoresToFill = new float[upRankIndicesIntoSubset.length];
        dnScoresToFill = new float[dnRankIndicesIntoSubset.length];

        upRanks = new ArrayShortList(upRankIndicesIntoSubset.length);
        dnRanks = new ArrayShortList(dnRankIndicesIntoSubset.length);
        upScores = new ArrayFloatList(upRankIndicesIntoSubset.length);
        dnScores = new ArrayFloatList(dnRankIndicesIntoSubset.length);

        gsea = new Gsea(p);
    }

    /**
     * Number of down ids found in the ranks file.
     */
    public int getDnCount() {
        return dnRanksToFill.length;
    }

    /**
     * Number of up ids found in the ranks file.
     */
    public int getUpCount() {
        return upRanksToFill.length;
    }

    /**
     * Maps an id to its row in the scores file. A missing id closes both readers and throws, which
     * aborts construction.
     */
    private int scoreRowIndex(Map<String, Integer> scoreRowIdToIndex, String id) throws IOException {
        Integer index = scoreRowIdToIndex.get(id);
        if (index == null) {
            close();
            throw new IOException(id + " was found in the ranks file but not in the scores file.");
        }
        return index;
    }

    public void close() {
        ranksReader.close();
        scoresReader.close();
    }

    public Collection<String> getNotFoundIds() {
        return notFoundIds;
    }

    @Override
    public boolean hasNext() {
        return ranksIterator.hasNext();
    }

    public Iterator<FloatList> getRanksIterator() {
        return ranksIterator;
    }

    /**
     * @return Either Object[] containing (up, dn) of KSElement[], or (up, dn) of float[] if {@link #storeRunningEs} is false.
     */
    @Override
    public Object next() {
        // The output list sizes set how many sorted members are copied per direction.
        int nUp = upScores.size();
        int nDn = dnScores.size();

        FloatList rankColumn = ranksIterator.next();
        FloatList scoresColumn = scoresIterator.next();
        GctxIndexHelper.extractShorts(rankColumn, upRankIndicesIntoSubset, upRanksToFill);
        GctxIndexHelper.extractFloats(scoresColumn, upScoreIndicesIntoSubset, upScoresToFill);
        // An ascending sort of this column's up ranks reorders ranks and scores together. Example:
        // ranks 30, 5, 12 give upIdx 1, 2, 0, so upRanks becomes 5, 12, 30 and the scores follow
        // the same permutation.
        int[] upIdx = Sorting.index(upRanksToFill, true);
        for (int i = 0; i < nUp; i++) {
            upRanks.setValue(i, upRanksToFill[upIdx[i]]);
            upScores.setValue(i, upScoresToFill[upIdx[i]]);
        }

        GctxIndexHelper.extractShorts(rankColumn, dnRankIndicesIntoSubset, dnRanksToFill);
        GctxIndexHelper.extractFloats(scoresColumn, dnScoreIndicesIntoSubset, dnScoresToFill);
        int[] dnIdx = Sorting.index(dnRanksToFill, true);
        for (int i = 0; i < nDn; i++) {
            dnRanks.setValue(i, dnRanksToFill[dnIdx[i]]);
            dnScores.setValue(i, dnScoresToFill[dnIdx[i]]);
        }

        if (!storeRunningEs) {
            float upScore = gsea.execute(n, upRanks, upScores);
            float dnScore = gsea.execute(n, dnRanks, dnScores);
            return new float[]{upScore, dnScore};
        } else {
            KSElement[] upScore = gsea.runningScore(n, upRanks, upScores);
            int offset = 1;
            // Only elements offset through nUp - offset - 1 get an id. Each id is the ranks-file
            // row id of the sorted member that sits offset positions earlier.
            for (int i = offset; i < nUp - offset; i++) {
                upScore[i].setId((String) ranksRowIds.getValue(upRankIndicesIntoSubset[upIdx[i - offset]]));
            }
            KSElement[] dnScore = gsea.runningScore(n, dnRanks, dnScores);
            for (int i = offset; i < nDn - offset; i++) {
                dnScore[i].setId((String) ranksRowIds.getValue(dnRankIndicesIntoSubset[dnIdx[i - offset]]));
            }
            return new Object[]{upScore, dnScore};
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases both readers as a fallback when close was not called.
        close();
    }
}
