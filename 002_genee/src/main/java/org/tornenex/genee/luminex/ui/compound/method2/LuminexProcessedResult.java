package org.tornenex.genee.luminex.ui.compound.method2;

import gnu.trove.list.array.TIntArrayList;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

/**
 * The results of one compound processing run.
 */
public class LuminexProcessedResult
{
	public RowMajorArray2DDataset averageZScore;
	public RowMajorArray2DDataset untreatedMediansPerPlateAndCellLine;
	public Dataset mergedCollapsedDataset;
	public TIntArrayList untreatedIndices;
	public RowMajorArray2DDataset zScoreAtEachConcentration;
	public float[][] nullDistributionForEachCellLine;
	public float[] untreatedCellLineMeans;
	public float[] untreatedCellLineStdevs;
	public RowMajorArray2DDataset drugPValues;
}
