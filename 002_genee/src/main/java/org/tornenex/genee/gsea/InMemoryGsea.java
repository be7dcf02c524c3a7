/*
 * Iterates over the columns of paired up/down score and rank datasets, running Gsea on each
 * column. On each next(), all four column views move to the same column, and the score and rank
 * list views are re-sliced through a single rank-sorted row order, so scores stay aligned with
 * ranks. Each step returns a float[2] of up and down scores or, when storeRunningEs is set, an
 * Object[2] of KSElement arrays tagged with row ids. The column count comes from upScores.
 */
package org.tornenex.genee.gsea;

import java.io.IOException;
import java.util.Iterator;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetColumnView;
import org.tornenex.genee.matrix.ShortListView;
import org.tornenex.genee.matrix.SlicedFloatList;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.stats.Sorting;

public class InMemoryGsea implements Iterator<Object> {
    private float n;
    private int ncols;
    private boolean storeRunningEs;

    private int nUp;
    private int nDn;

    /**
     * Starts at -1 before the first next(), so hasNext needs at least one column still ahead.
     */
    private int columnIndex;

    private DatasetColumnView upRanksColumnView;
    private DatasetColumnView dnRanksColumnView;
    private DatasetColumnView upScoresColumnView;
    private DatasetColumnView dnScoresColumnView;

    private SlicedFloatList upScoresView;
    private SlicedFloatList dnScoresView;
    private ShortListView upRanksView;
    private ShortListView dnRanksView;

    private Vector upIds;
    private Vector dnIds;

    private Gsea gsea;


    public InMemoryGsea(float p,
                        Dataset upScores, Dataset dnScores,
                        Dataset upRanks, Dataset dnRanks,
                        float n, boolean storeRunningEs) throws IOException {
        this.nUp = upScores.getRowCount();
        this.nDn = dnScores.getRowCount();

        this.n = n;
        this.gsea = new Gsea(p);

        columnIndex = -1;
        ncols = upScores.getColumnCount();

        this.storeRunningEs = storeRunningEs;

        upRanksColumnView = new DatasetColumnView(upRanks);
        dnRanksColumnView = new DatasetColumnView(dnRanks);
        upScoresColumnView = new DatasetColumnView(upScores);
        dnScoresColumnView = new DatasetColumnView(dnScores);

        // Row ids come from the rank datasets' "id" row metadata and are looked up by dataset row
        // index.
        String idField = "id";
        upIds = upRanksColumnView.getDataset().getRowMetadata().get(idField);
        dnIds = dnRanksColumnView.getDataset().getRowMetadata().get(idField);

        upScoresView = new SlicedFloatList(upScoresColumnView, null);
        dnScoresView = new SlicedFloatList(dnScoresColumnView, null);
        upRanksView = new ShortListView(upRanksColumnView, null);
        dnRanksView = new ShortListView(dnRanksColumnView, null);
    }

    public boolean hasNext() {
        return columnIndex < ncols - 1;
    }

    public Object next() {
        columnIndex++;
        upRanksColumnView.setIndex(columnIndex);
        dnRanksColumnView.setIndex(columnIndex);
        upScoresColumnView.setIndex(columnIndex);
        dnScoresColumnView.setIndex(columnIndex);

        // The row order sorted by this column's ranks is computed once per set and handed to the
        // matching rank view, so position i in both views refers to the same row.
        upScoresView.setIndices(Sorting.index(upRanksColumnView, true));
        dnScoresView.setIndices(Sorting.index(dnRanksColumnView, true));
        upRanksView.setIndices(upScoresView.getIndices());
        dnRanksView.setIndices(dnScoresView.getIndices());

        if (!storeRunningEs) {
            float upScore = gsea.execute(n, upRanksView, upScoresView);
            float dnScore = gsea.execute(n, dnRanksView, dnScoresView);
            return new float[] {upScore, dnScore};
        } else {
            KSElement[] upScore = gsea.runningScore(n, upRanksView, upScoresView);
            // Ids are taken in rank-sorted row order; element 0 is the leading element, so hit i
            // is at i+1.
            for (int i=0; i<nUp; i++) {
                upScore[i+1].setId((String) upIds.getValue(upScoresView.getIndices()[i]));
            }
            KSElement[] dnScore = gsea.runningScore(n, dnRanksView, dnScoresView);
            for (int i=0; i<nDn; i++) {
                dnScore[i+1].setId((String) dnIds.getValue(dnScoresView.getIndices()[i]));
            }
            return new Object[] {upScore, dnScore};
        }
    }

    /**
     * Columns cannot be removed; the iterator is read-only.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns up minus down unless both have the same nonzero sign; a zero on either side falls
     * through, so up 0 with down 0.3 gives -0.3.
     */
    public static float getCombinedScore(float up, float down) {
        if ((up > 0 && down > 0) || (up < 0 && down < 0))
            return 0;
        else return (up-down);
    }
}
