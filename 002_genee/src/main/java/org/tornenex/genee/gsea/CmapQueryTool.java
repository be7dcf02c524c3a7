package org.tornenex.genee.gsea;

public class CmapQueryTool {
    /**
     * Arguments for a connectivity query over a score matrix and a rank matrix.
     */
    public interface CmapQueryToolArgs {
        /**
         * Passed to Gsea. FileBackedGsea skips reading the scores file when this is 0.
         */
        float getP();

        /**
         * An up and down signatures merged as a GCTX file.
         *
         * @return Scores.
         */
        String getScores();

        /**
         * An up and down signatures merged into a rank matrix.
         *
         * @return Ranks.
         */
        String getRanks();

        /**
         * Column indices of interest.
         */
        int[] getColumns();

        /**
         * Up signature.
         */
        String getUp();

        /**
         * Down signature.
         */
        String getDown();

        /**
         * Set if the score and rank row annotations are in the same order, and have the same number of rows.
         */
        boolean isRanksAndScoresRowIdsAreInSameOrder();
    }

}
