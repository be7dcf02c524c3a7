/*
 * Computes a weighted Kolmogorov–Smirnov-style enrichment score for one gene set against a ranked
 * list of N genes. Both methods walk the set's hits in list order, lowering a running sum by
 * 1/(N-Nh) for each non-hit gene between hits and raising it by the hit's |score|^p share of the
 * total weight. The result is the signed value of largest magnitude. Ranks must be given in
 * ascending order, with the scores aligned to them by index.
 */
package org.tornenex.genee.gsea;

import org.tornenex.genee.matrix.FloatList;
import org.tornenex.genee.matrix.ShortList;

public class Gsea {
    /**
     * Weight exponent for hits; p=0 gives every hit the same step of 1/Nh.
     */
    private float p;

    public Gsea(float p) {
        this.p = p;
    }

    /**
     * Returns the signed extreme of the walk. Example: N=4, hits at ranks 1 and 2 with equal
     * scores and p=1 give steps of 0.5, so the sum goes 0.5 then 1.0 and the method returns 1.0.
     */
    public float execute(float N, ShortList ranks, FloatList scores) {
        int Nh = ranks.size();
        float Nr = 0;
        for(int i = 0; i < Nh; i++) {
            Nr += Math.pow(Math.abs(scores.getValue(i)), p);
        }
        // Every non-hit gene costs the same: N=100 with Nh=10 lowers the sum by 1/90 per miss.
        float	Pmiss	= 1 / (N-Nh);
        
        float runningScore, max, absMax;
        runningScore = max = 0;
        absMax = Math.abs(max);

        float hit, corr;
        int   rank;
        for (int i = 0; i < Nh; i++) {
            rank = ranks.getValue(i);
            corr = scores.getValue(i);

            hit = (float)(Math.pow(Math.abs(corr), p) / Nr);
            // Counts the genes strictly between the previous hit and this one; hits at ranks 3 and
            // 7 give 2 misses and then 3.
            float delta = (rank - ((i == 0) ? 0 : ranks.getValue(i - 1))) - 1;
            float cumMiss = Pmiss * delta;
            runningScore -= cumMiss;

            // Checking before the hit is added catches the bottom of a descent, which would be
            // lost once the hit lifts the sum.
            if (runningScore <= 0) {
                float absScore = Math.abs(runningScore);
                if (absScore > absMax) {
                    max = runningScore;
                    absMax = absScore;
                }
            }

            runningScore += hit;
            float absScore = Math.abs(runningScore);
            if (absScore > absMax) {
                max = runningScore;
                absMax = absScore;
            }
        }
        return max;
    }

    /**
     * Returns Nh+2 elements: index 0 is a start marker with NaN correlation and rank 0, indices
     * 1..Nh hold one element per hit, and the last element sits at rank N after the trailing
     * misses.
     */
    public KSElement[] runningScore(float N, ShortList ranks, FloatList scores) {
        int Nh = ranks.size();
        float Nr = 0;
        for (int i=0; i<Nh; i++) {
            Nr += Math.pow(Math.abs(scores.getValue(i)), p);
        }
        float Pmiss	= 1 / (N-Nh);

        float runningScore, max, absMax;
        runningScore = max = 0;
        absMax = Math.abs(max);

        float hit, corr;
        int   rank;

        KSElement[] runningScoreArray = new KSElement[Nh+2];
        runningScoreArray[0] = new KSElement(Float.NaN, 0, 0);
        for (int i = 0; i < Nh; i++) {
            rank = ranks.getValue(i);
            corr = scores.getValue(i);

            hit = (float)(Math.pow(Math.abs(corr), p) / Nr);
            float delta = ((rank - ((i == 0) ? 0 : ranks.getValue(i - 1))) - 1);
            float cumMiss = Pmiss * delta;
            runningScore -= cumMiss;

            float absScore1 = 0.0f;
            float beforeHitCost = 0.0f;
            boolean isNegative = runningScore <= 0;
            if (isNegative) {
                absScore1 = Math.abs(runningScore);
                if (absScore1 > absMax) {
                    max = runningScore;
                    absMax = absScore1;
                }
                beforeHitCost = runningScore;
            }

            runningScore += hit;
            float absScore2 = Math.abs(runningScore);
            if (!isNegative) {
                absScore1 = absScore2;
                beforeHitCost = runningScore;
            }
            if (absScore2 > absMax) {
                max = runningScore;
                absMax = absScore2;
            }

            // Stores whichever of the before-hit and after-hit values has the larger magnitude, so
            // a dip just before a hit is kept; when the sum was positive both values are the
            // after-hit sum.
            runningScoreArray[i+1] = new KSElement(corr, rank, absScore1 > absScore2 ? beforeHitCost : runningScore);
        }

        // the last element that comes after the hit...
        runningScoreArray[runningScoreArray.length-1] = new KSElement(Float.NaN, (int) N, runningScore - Pmiss * (N - ranks.getValue(ranks.size()-1) - 1));
        return runningScoreArray;
    }
    
    /**
     * Nonzero only when the up and down scores have strictly opposite signs; then it is half their
     * difference, so up 0.6 and down -0.4 give 0.5.
     */
    public static float combineUpAndDownScores(float upScore, float dnScore) {
        if ((upScore > 0 && dnScore < 0) || (upScore < 0 && dnScore > 0))
            return (upScore-dnScore) / 2f;
        else return 0;
    }
}
