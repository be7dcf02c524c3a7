package org.tornenex.genee.cmap.query;

import java.util.Arrays;

import org.tornenex.genee.math.stat.function.Max;
import org.tornenex.genee.math.stat.function.Min;

/**
 * Scores each instance by running a KS-style statistic on where the up tags and the down tags fall
 * in that instance's ranking.
 */
public class CMapQuery {
	private float[] scores;
	private float[] downScores, upScores;

	public CMapQuery() {
		super();
	}

	/**
	 * ranks[instance][tag] holds the tag's rank. The tag count is taken from ranks[0], so ranks
	 * must be non-empty and every row should be that long.
	 */
	public void execute(int[] upTagIndices, int[] downTagIndices,
			int[][] ranks) {
		int[] upTagsRanks = new int[upTagIndices.length];
		int[] downTagsRanks = new int[downTagIndices.length];
		int numInstances = ranks.length;
		int numUpTags = upTagsRanks.length;
		int numDownTags = downTagsRanks.length;
		float ntags = ranks[0].length;
		upScores = new float[numInstances];
		downScores = new float[numInstances];
		scores = new float[numInstances];
		// The two rank buffers are reused for every instance. They are refilled and sorted each
		// time because computeKS expects ascending ranks.
		for (int instanceIndex = 0; instanceIndex < numInstances; instanceIndex++) {
			int[] instanceArray = ranks[instanceIndex];
			for (int i = 0; i < numUpTags; i++) {
				upTagsRanks[i] = instanceArray[upTagIndices[i]];
			}
			Arrays.sort(upTagsRanks);
			for (int i = 0; i < numDownTags; i++) {
				downTagsRanks[i] = instanceArray[downTagIndices[i]];
			}
			Arrays.sort(downTagsRanks);
			compute(instanceIndex, upTagsRanks, downTagsRanks, ntags);
		}
		normalizeScores();
	}

	private void compute(int instance, int[] upRanks, int[] downRanks,
			float numberOfProbes) {
		float upScore = computeKS(upRanks, numberOfProbes);
		float downScore = computeKS(downRanks, numberOfProbes);

		float diff = 0;
		// Only opposite-signed up and down scores give a difference; same-signed or zero scores
		// give 0.
		if ((upScore > 0 && downScore < 0) || (upScore < 0 && downScore > 0)) {
			diff = upScore - downScore;
		}
		upScores[instance] = upScore;
		downScores[instance] = downScore;
		scores[instance] = diff;
	}

	/**
	 * Positive scores are divided by the maximum and negative ones by the magnitude of the
	 * minimum. Signs are kept and the range is -1..1.
	 */
	private void normalizeScores() {
		float maxDiff = Max.evaluate(scores);
		for (int i = 0, length = scores.length; i < length; i++) {
			if (scores[i] > 0) {
				scores[i] = scores[i] / maxDiff;
			}
		}
		float minDiff = -Min.evaluate(scores);
		for (int i = 0, length = scores.length; i < length; i++) {
			if (scores[i] < 0) {
				scores[i] = scores[i] / minDiff;
			}
		}
	}

	/**
	 * ranks must be ascending. Example: ranks {1,2} out of 10 probe sets give a max of 1 - 0.2 =
	 * 0.8 and a min of 0.1, so the score is 0.8. A tie returns the positive max.
	 */
	public static float computeKS(int[] ranks, float numberOfProbeSets) {
		int rankedListSize = ranks.length;
		float max = 0;
		float min = 0;
		float currMax = 0;
		float currMin = 0;
		for (int i = 0; i < rankedListSize; i++) {
			currMax = (float) (i + 1) / (float) rankedListSize
					- (float) ranks[i] / numberOfProbeSets;
			currMin = (float) ranks[i] / numberOfProbeSets
					- (float) i / (float) rankedListSize;
			if (currMax > max)
				max = currMax;
			if (currMin > min)
				min = currMin;
		}
		float score = min > max ? (-min) : max;

		return score;
	}

	/**
	 * Array of scores, one for each instance. If a row represents a compound,
	 * the score represents the difference between scores generated with up tags
	 * and those generated with down tags. Discordant scores, e.g., those in
	 * which both up and down scores are positive, are set to zero.
	 */
	public float[] getScores() {
		return scores;
	}

	/**
	 * Array of down scores, one for each instance.
	 */
	public float[] getDownScores() {
		return downScores;
	}

	/**
	 * Array of up scores, one for each instance.
	 */
	public float[] getUpScores() {
		return upScores;
	}

}
