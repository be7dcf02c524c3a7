package org.tornenex.genee.gsea;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetColumnView;
import org.tornenex.genee.matrix.ShortListView;
import org.tornenex.genee.matrix.SlicedFloatList;
import org.tornenex.genee.stats.Sorting;

/**
 * NOT THREAD SAFE
 */
public class CmapScore {

    private DatasetColumnView dnRanksColumnView;
    private ShortListView dnRanksView;

    private DatasetColumnView dnScoresColumnView;
    private SlicedFloatList dnScoresView;

    private Gsea gsea;
    private float n;

    private DatasetColumnView upRanksColumnView;
    private ShortListView upRanksView;

    private DatasetColumnView upScoresColumnView;
    private SlicedFloatList upScoresView;

    private float[] result;

    /**
     * Computes up, down and combined scores for one column per call, reusing the same views each
     * time.
     */
    public CmapScore(float p, Dataset upScores, Dataset dnScores, Dataset upRanks, Dataset dnRanks, float n) {
        this.n = n;
        gsea = new Gsea(p);

        upRanksColumnView = new DatasetColumnView(upRanks);
        dnRanksColumnView = new DatasetColumnView(dnRanks);
        upScoresColumnView = new DatasetColumnView(upScores);
        dnScoresColumnView = new DatasetColumnView(dnScores);
        upScoresView = new SlicedFloatList(upScoresColumnView, null);
        dnScoresView = new SlicedFloatList(dnScoresColumnView, null);
        upRanksView = new ShortListView(upRanksColumnView, null);
        dnRanksView = new ShortListView(dnRanksColumnView, null);

        // Reused by every execute call. Callers must copy it before calling execute again.
        result = new float[3];
    }

    /**
     * @param columnIndex
     * @return [up, dn, combined]
     */
    public float[] execute(int columnIndex) {
        // All four views must point at the same column before sorting.
        upRanksColumnView.setIndex(columnIndex);
        dnRanksColumnView.setIndex(columnIndex);
        upScoresColumnView.setIndex(columnIndex);
        dnScoresColumnView.setIndex(columnIndex);

        // sort by rank, low to high
        upScoresView.setIndices(Sorting.index(upRanksColumnView, true));
        // Rank order, lowest first, is applied to the down scores; the line above does the same
        // for the up scores.
        dnScoresView.setIndices(Sorting.index(dnRanksColumnView, true));

        // same order as the scores now
        upRanksView.setIndices(upScoresView.getIndices());
        // The ranks reuse the score indices, so rank i and score i come from the same row.
        dnRanksView.setIndices(dnScoresView.getIndices());

        float upScore = gsea.execute(n, upRanksView, upScoresView);
        float dnScore = gsea.execute(n, dnRanksView, dnScoresView);
        result[0] = upScore;
        result[1] = dnScore;
        // combined
        result[2] = getCombinedScore(upScore, dnScore);
        return result;
    }

    /**
     * Compute the combined connectivity score given two directional scores. If the scores are both >0 or both <0 the
     * score is 0. Otherwise, it is computed by subtracting them and halving the difference.
     * <p/>
     * Note: if the arguments are reversed the result is just multiplied by -1.
     *
     * @param up Up score.
     * @param down Down score.
     * @return Combined score.
     */
    public static float getCombinedScore(float up, float down) {
        // Example: up 0.4 and down -0.2 give 0.3, while up 0.4 and down 0.1 give 0. Zero counts as
        // opposite to either sign, so up 0 and down -0.5 give 0.25.
        if (up > 0 && down > 0 || up < 0 && down < 0) {
            return 0;
        } else {
            return ((up - down) / 2);
        }
    }
}
