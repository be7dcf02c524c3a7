/*
 * Exposes statistics under upper-case function names, each computing its value over the one static
 * datasetView through FloatListStatUtils. Callers must set datasetView before calling any
 * function, and every call uses whatever view was set last.
 */
package org.tornenex.genee.heatmap.menu;

import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.AbstractDatasetView;

public class JavascriptFunctions {
	/**
	 * Shared by all callers and all threads; none of the functions checks it for null.
	 */
	public static AbstractDatasetView datasetView;

	public static float CV() {
		return FloatListStatUtils.cv(datasetView);
	}

	public static float COUNT() {
		return FloatListStatUtils.count(datasetView);
	}

	public static float MAD() {
		return FloatListStatUtils.mad(datasetView);
	}

	public static float MEAN() {
		return FloatListStatUtils.mean(datasetView);
	}

	public static float MEDIAN() {
		return FloatListStatUtils.median(datasetView);
	}

	public static float MAX() {
		return FloatListStatUtils.max(datasetView);
	}

	public static float MIN() {
		return FloatListStatUtils.min(datasetView);
	}

	public static float STDEV() {
		return FloatListStatUtils.stdev(datasetView);
	}

	public static float SUM() {
		return FloatListStatUtils.sum(datasetView);
	}

	public static float VARIANCE() {
		return FloatListStatUtils.variance(datasetView);
	}
	
	/**
	 * The percentile is truncated with intValue, so 90.7 is passed as 90.
	 */
	public static float PERCENTILE(final Number p) {
		return FloatListStatUtils.percentile(datasetView, p.intValue());
	}
}
