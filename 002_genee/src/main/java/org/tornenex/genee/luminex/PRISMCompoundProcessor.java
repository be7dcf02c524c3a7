/*
 * Runs a PRISM pipeline in a background task over the plate dataset: optional background
 * subtraction, per-plate untreated medians, censoring, scaling to untreated=100, floor and
 * ceiling, then collapsing replicates and scoring each compound per cell line against the
 * untreated values. Steps run in a fixed order on the shared dataset, and each adds a History
 * entry and a result node. Snapshots collected in datasetProcessingSteps drive the tooltips of the
 * collapsed views. The setters must be called before execute. On success, all nodes are gathered
 * into a folder inserted as the last child of the node that was active when execute was called.
 */
package org.tornenex.genee.luminex;

import gnu.trove.list.array.TFloatArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.GENEETreeNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.application.ViewableGENEETreeNode;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.menu.GENEEMenuBar;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.luminex.ui.compound.method2.CompoundProcessedGUI;
import org.tornenex.genee.luminex.ui.compound.method2.LuminexProcessedResult;
import org.tornenex.genee.math.stat.CollapseDataset;
import org.tornenex.genee.math.stat.CollapseMethodOption;
import org.tornenex.genee.math.stat.function.Mean;
import org.tornenex.genee.math.stat.function.Median;
import org.tornenex.genee.math.stat.function.StandardDeviation;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.TroveFloatList;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class PRISMCompoundProcessor extends AbstractLuminexProcessor
{
	/**
	 * Set by setScaleToUntreated; when true, doInBackground needs untreated medians or throws.
	 */
	private boolean scaleToUntreated;
	/**
	 * Plate/cell-line pairs whose untreated median is at or below this value get censored; it is
	 * only read when doCensoring is true.
	 */
	private float censorValue;
	private boolean doCensoring;

	/**
	 * Keys are the compound (first row metadata field) plus the non-concentration replicate
	 * fields; values are the mergedCollapsedDataset rows of that compound at every nonzero
	 * concentration.
	 */
	private HashMap<Identifier,TIntArrayList> compoundToTreatedIndices;
	private Dataset mergedCollapsedDataset;
	private int cellLineCount;
	/**
	 * Per cell line, the sorted non-NaN untreated values of the uncollapsed dataset, used as an
	 * empirical null for the p-values.
	 */
	private float[][] nullDistributionForEachCellLine;
	private float[] untreatedCellLineStdevs;
	private float[] untreatedCellLineMeans;
	private RowMajorArray2DDataset averageZScore;
	private RowMajorArray2DDataset compoundPValues;
	private RowMajorArray2DDataset zScoreAtEachConcentration;

	/**
	 * Filled by censorBasedOnUntreatedMedian with plate names and their censored cell lines, for
	 * the History entry.
	 */
	private StringBuilder censorStringBuf;

	/**
	 * NaN means no floor step; any other value makes doInBackground run Floor with it.
	 */
	private float floor=Float.NaN;

	/**
	 * namesForReplicates without the concentration fields, so rows of one compound at different
	 * doses share a key.
	 */
	private String[] rowMetadataNamesForReplicatesMinusConcentration;

	/**
	 * NaN disables the Ceiling step, as with floor.
	 */
	private float ceiling=Float.NaN;

	public void setThreshold(final boolean threshold, final float value)
	{
		// Passing false stores NaN, which switches the floor step off regardless of value.
		this.floor=threshold ? value : Float.NaN;
	}

	public void setCeiling(boolean ceiling, final float value)
	{
		// Passing false stores NaN, which switches the ceiling step off.
		this.ceiling=ceiling ? value : Float.NaN;
	}

	public void execute()
	{
		// Read on the calling thread before the task starts, so the results go under the node that
		// was active at call time.
		final GENEETreeNode activeNode=Application.getWindowManager().getNode();
		new BackgroundTask<GENEEFolderNode>("PRISM")
		{
			@Override
			protected GENEEFolderNode doInBackground() throws Exception
			{
				return PRISMCompoundProcessor.this.doInBackground();
			}

			@Override
			protected void succeeded(final GENEEFolderNode node)
			{
				// Appending at getChildCount puts the folder after the existing children.
				activeNode.insert(node,activeNode.getChildCount());
				Application.add(node);
			}
		}.execute();
	}

	public void setCensor(final boolean censor, final float value)
	{
		// The value is stored even when censor is false, but it is only read when doCensoring is
		// set.
		this.censorValue=value;
		this.doCensoring=censor;
	}

	public void setScaleToUntreated(final boolean scaleToUntreated)
	{
		this.scaleToUntreated=scaleToUntreated;
	}
	/**
	 * Censored points.
	 *
	 */
	private void censorBasedOnUntreatedMedian(final RowMajorArray2DDataset untreatedMediansPerPlateAndCellLine)
	{
		// For each plate and cell line whose untreated median is at or below censorValue, every
		// row of that plate is set to NaN in that column. For example, with censorValue 100 and a
		// median of 80, the whole plate column becomes NaN. Affected cell lines are listed per
		// plate.
		this.censorStringBuf=new StringBuilder();
		float[][] array=dataset.getArray(); // censor dataset by plate median, where plate medians are based on the plate's untreated medians and a censorValue
		for(int plateIdx=0;plateIdx<plateNames.length;plateIdx++)
		{
			final StringBuilder censoringInfo=new StringBuilder();
			for(int cellLineIdx=0;cellLineIdx<dataset.getColumnCount();cellLineIdx++)
			{
				final float plateUntreatedMedian=untreatedMediansPerPlateAndCellLine.getValue(plateIdx,cellLineIdx);
				// do the censoring
				if(plateUntreatedMedian<=this.censorValue)
				{
					if(censoringInfo.length()>0)
						censoringInfo.append(", ");
					// Records the column metadata of the censored cell line for the History
					// summary.
					censoringInfo.append(ToStringUtil.toString(dataset.getColumnMetadata(),cellLineIdx));
					final TIntArrayList indices=plateNameToRowIndices.get(plateNames[plateIdx]);
					
					for(int i=0,rows=indices.size();i<rows;i++)
					{
						final int index=indices.getQuick(i);
						array[index][cellLineIdx]=Float.NaN;
					}
				}
			}
			if(censoringInfo.length()>0)
				censorStringBuf.append(plateNames[plateIdx]+" "+censoringInfo.toString());
		}
	}

	/**
	 * A row counts as untreated when every concentration field is null or zero, so any nonzero
	 * dose marks it treated; with no concentration fields at all, every row counts as untreated.
	 */
	private static boolean isUntreated(final Dataset dataset, final String[] concentrationMetadataNames, final int rowIndex) {
		// untreated when every concentration field is empty or zero
		for(String concentrationMetadataName : concentrationMetadataNames) {
			Number conc=(Number)dataset.getRowMetadata().getValue(rowIndex,concentrationMetadataName);
			if(conc!=null && conc.floatValue()!=0) return false;
		}
		return true;
	}

	/**
	 * Builds a plates × cell-lines table of the median of each plate's non-NaN untreated values,
	 * with plate names as row metadata. It returns null at the first plate/column with no such
	 * value. doInBackground then skips the medians node and the z-scores, and throws if censoring
	 * or scaling was requested.
	 */
	private RowMajorArray2DDataset computeUntreatedMediansPerPlateAndCellLine()
	{
		// calculate median of untreated samples for each plate and each cell-line
		final RowMajorArray2DDataset untreatedMediansPerPlateAndCellLine=new RowMajorArray2DDataset("",plateNames.length,dataset.getColumnCount());
		// Row i of the table corresponds to plateNames[i], matching the plateIdx used by the
		// censor and scale steps.
		final Vector plate=MetadataUtil.addRowVector(untreatedMediansPerPlateAndCellLine.getRowMetadata(),"Plate",String.class);
		for(int i=0;i<plate.size();i++)
			plate.setValue(i,plateNames[i]);
		for(int plateIdx=0;plateIdx<plateNames.length;plateIdx++)
		{
			final TIntArrayList rowIndices=plateNameToRowIndices.get(plateNames[plateIdx]);
			for(int j=0,cols=dataset.getColumnCount();j<cols;j++)
			{
				final TFloatArrayList untreatedValues=new TFloatArrayList();
				for(int i=0,rows=rowIndices.size();i<rows;i++)
				{
					final int index=rowIndices.getQuick(i);
					if (isUntreated(dataset,concentrationMetadataNames,index))
					{ // not treated with a compound
						final float val=dataset.getValue(index,j);
						if(!Float.isNaN(val))
							untreatedValues.add(val);
					}
				}
				if(untreatedValues.size()==0)
				{
					System.err.println("No untreated values found for plate "+plateNames[plateIdx]+" in column "
							+j+", "+ToStringUtil.toString(dataset.getColumnMetadata(),j));
					return null;
				}
				
				// NaNs were already filtered out above, so the median only sees real readings.
				final float untreatedMedian=new Median().evaluate(new TroveFloatList(untreatedValues));
				untreatedMediansPerPlateAndCellLine.setValue(plateIdx,j,untreatedMedian);
			}
		}
		return untreatedMediansPerPlateAndCellLine;
	}

	/**
	 * The order matters: medians are taken after background subtraction but before censoring and
	 * scaling, so scaling divides by medians of uncensored data. Each transforming step passes
	 * datasetProcessingSteps to createNode and appends the returned project's original dataset as
	 * that step's snapshot.
	 */
	private GENEEFolderNode doInBackground() throws Exception
	{
		final List<ProjectGENEEResultTreeNode> results=new ArrayList<ProjectGENEEResultTreeNode>();
		final History history=new History("PRISM");
		ArrayList<RowMajorArray2DDataset>datasetProcessingSteps=new ArrayList<RowMajorArray2DDataset>();
		
		// A deep copy keeps the "Original data" snapshot unchanged while later steps alter
		// dataset.
		RowMajorArray2DDataset rawDataset=DatasetUtil.deepCopy(dataset);
		datasetProcessingSteps.add(rawDataset);

		if(subtractBackground)
		{
			final Dataset backgroundDataset=subtractBackgroundFunction.execute();
			history.add(subtractBackgroundFunction.toString(),null);
			createNode(results,backgroundDataset,"Background",history);
			datasetProcessingSteps.add((RowMajorArray2DDataset)createNode(results,dataset,"Background Subtraction",datasetProcessingSteps,history).getProject().getOriginalDataset());
		}

		// Computed once and reused by censoring, scaling and the z-score step.
		final RowMajorArray2DDataset untreatedMediansPerPlateAndCellLine=computeUntreatedMediansPerPlateAndCellLine();
		if(untreatedMediansPerPlateAndCellLine!=null)
			createNode(results,untreatedMediansPerPlateAndCellLine,"Untreated Medians",history);
		
		if(doCensoring)
		{
			if(untreatedMediansPerPlateAndCellLine==null)
				throw new RuntimeException("Unable to compute untreated medians.");
			censorBasedOnUntreatedMedian(untreatedMediansPerPlateAndCellLine);
			history.add("Censored points for cell line on plate if median of untreated is less than ",Formatter.format(this.censorValue));

			if(this.censorStringBuf.length()>0)
				history.add("Censored",this.censorStringBuf.toString());
			else
				history.add("No points censored.",null);

			datasetProcessingSteps.add((RowMajorArray2DDataset)createNode(results,dataset,"Censored",datasetProcessingSteps,history).getProject().getOriginalDataset());
		}

		// Censored cells stay NaN here, because NaN divided by a median is still NaN.
		if(scaleToUntreated)
		{ // scale the data in the dataset by the medians
			if(untreatedMediansPerPlateAndCellLine==null)
				throw new RuntimeException("Unable to compute untreated medians.");
			scaleToUntreated(untreatedMediansPerPlateAndCellLine);
			history.add("Scaled to untreated=100",null);
			datasetProcessingSteps.add((RowMajorArray2DDataset)createNode(results,dataset,"Scale to untreated=100",datasetProcessingSteps,history).getProject().getOriginalDataset());
		}

		// The floor runs before the ceiling, on data already scaled if scaling was enabled.
		if(!Float.isNaN(this.floor))
		{
			final Floor f=new Floor(dataset,floor);
			f.execute();
			history.add(f.toString(),null);
			datasetProcessingSteps.add((RowMajorArray2DDataset)createNode(results,dataset,"Floor",datasetProcessingSteps,history).getProject().getOriginalDataset());
		}		
		
		if(!Float.isNaN(this.ceiling))
		{ // if a ceiling is set, execute a Ceiling function on the dataset
			final Ceiling f=new Ceiling(dataset,this.ceiling);
			f.execute();
			history.add(f.toString(),null);
			datasetProcessingSteps.add((RowMajorArray2DDataset)createNode(results,dataset,"Ceiling",datasetProcessingSteps,history).getProject().getOriginalDataset());
		}
		
		// Recorded after all transforms, so the z-score arrays match the final column count.
		this.cellLineCount=this.dataset.getColumnCount();
		
		String collapseString="Collapsed replicates using "+collapseReplicatesMethod.toString();
		// Only the trimmed mean records its s and l parameters in the History.
		if(collapseReplicatesMethod==CollapseMethodOption.TRIMMED_MEAN)
			collapseString+=" s="+collapseReplicatesTrimmedMeanS+", l="+collapseReplicatesTrimmedMeanL;
		history.add(collapseString,null);
		final CollapseDataset collapseReplicates=new CollapseDataset();
		collapseReplicates.setCollapseMethod(collapseReplicatesMethod);
		collapseReplicates.setTrimmedMeanL(collapseReplicatesTrimmedMeanL);
		collapseReplicates.setTrimmedMeanS(collapseReplicatesTrimmedMeanS);
		collapseReplicates.setCollapseTo(namesForReplicates);
		
		// Collapsing works on a shallow copy seen through the project's sorted, filtered view.
		// replicateToIndices is built from that same view, so its indices refer to the view's
		// rows.
		final Project mergedProjectBeforeCollapsing=new DefaultProject(DatasetUtil.shallowCopy(dataset));
		collapseReplicates.setDataset(mergedProjectBeforeCollapsing.getSortedFilteredDataset());
		
		this.mergedCollapsedDataset=collapseReplicates.execute(); 

		// Maps each replicate tuple over namesForReplicates to the rows sharing it, for the
		// tooltips of the collapsed views.
		final Map<Identifier,TIntArrayList> replicateToIndices=VectorUtil.createValuesToIndicesMap(MetadataUtil.getVectors(mergedProjectBeforeCollapsing.getSortedFilteredDataset().getRowMetadata(),namesForReplicates));
		final TIntArrayList allUntreatedIndices=new TIntArrayList();
		this.compoundToTreatedIndices=new HashMap<Identifier,TIntArrayList>();
		ArrayList<String>tmpList=new ArrayList<String>(Arrays.asList(namesForReplicates));
		// get array of names without the concentration names included
		for ( String concentrationMetadataName : concentrationMetadataNames ) tmpList.remove(concentrationMetadataName);
		// Names are removed by value, so a concentration name absent from namesForReplicates is
		// simply ignored.
		rowMetadataNamesForReplicatesMinusConcentration=tmpList.toArray(new String[0]);
		
		// Each collapsed row is sorted into the untreated set or a compound group. For example,
		// drugA at 1 and at 10 with equal other fields fall under one key, because concentration
		// is left out of the key.
		for(int compoundIdx=0;compoundIdx<mergedCollapsedDataset.getRowCount();compoundIdx++)
		{
			// first, determine if it is untreated
			boolean isUntreated=isUntreated(mergedCollapsedDataset,concentrationMetadataNames,compoundIdx);
			// second, collect the replicate metadata values, excluding concentration
			Object[] metadataArray=new Object[rowMetadataNamesForReplicatesMinusConcentration.length];
			for(int j=0;j<rowMetadataNamesForReplicatesMinusConcentration.length;j++)
				metadataArray[j]=mergedCollapsedDataset.getRowMetadata().getValue(compoundIdx,rowMetadataNamesForReplicatesMinusConcentration[j]);
			if(isUntreated) // untreated set
				allUntreatedIndices.add(compoundIdx);
			else
			{
				// the first row metadata field is taken as the compound name
				Object compound=mergedCollapsedDataset.getRowMetadata().getValue(compoundIdx,0);
				
				// a compound's replicates are identified by the compound plus the non-concentration replicate fields
				Identifier replicate=new Identifier<>(compound,metadataArray);
				TIntArrayList treatedIndices=compoundToTreatedIndices.get(replicate);
				if(treatedIndices==null)
				{
					treatedIndices=new TIntArrayList();
					compoundToTreatedIndices.put(replicate,treatedIndices);
				}
				treatedIndices.add(compoundIdx);
			}
		}
		// Without untreated medians, the z-score, null-distribution and p-value fields are not
		// recomputed here.
		if(untreatedMediansPerPlateAndCellLine!=null)
			computeZScoreAtEachConc();
		
		final LuminexProcessedResult result=new LuminexProcessedResult();
		result.averageZScore=this.averageZScore;
		result.untreatedMediansPerPlateAndCellLine=untreatedMediansPerPlateAndCellLine;
		result.mergedCollapsedDataset=mergedCollapsedDataset;
		result.untreatedIndices=allUntreatedIndices;
		result.zScoreAtEachConcentration=this.zScoreAtEachConcentration;
		result.nullDistributionForEachCellLine=this.nullDistributionForEachCellLine;
		result.untreatedCellLineMeans=this.untreatedCellLineMeans;
		result.untreatedCellLineStdevs=this.untreatedCellLineStdevs;
		result.drugPValues=this.compoundPValues;

		// The rescaled view shows the collapsed values on a fixed 0–100 range, matching the
		// untreated=100 scale.
		final Project rescaledProject=new DefaultProject(result.mergedCollapsedDataset);
		final HeatMapPanel rescaledHeatMap=new HeatMapPanel(rescaledProject);
		rescaledHeatMap.setToolTipProvider(new CollapsedToolTipProvider(rescaledProject,datasetProcessingSteps,replicateToIndices,namesForReplicates));

		sort(rescaledProject);

		final HeatMapColorScheme rescaledColorScheme=rescaledHeatMap.getColorScheme();
		rescaledColorScheme.setGlobalMax(100);
		rescaledColorScheme.setGlobalMin(0);
		// Three colour stops over 0–100, running from blue at 0 to white.
		rescaledColorScheme.setColors(new Color[]{Color.BLUE,Color.WHITE,Color.WHITE});
		rescaledHeatMap.setName("Rescaled");
		final ProjectGENEEResultTreeNode rescaledNode=new ProjectGENEEResultTreeNode(rescaledHeatMap.getProject(),rescaledHeatMap,history);
		results.add(rescaledNode);

		{ // NORMALIZED LEVELS
			// Only present when computeZScoreAtEachConc ran.
			if (result.zScoreAtEachConcentration != null)
			{
				final Project zScoreConcentrationProject = new DefaultProject(result.zScoreAtEachConcentration);
				final CompoundProcessedGUI.ZScoreHeatMap zScoreHeatMap = new CompoundProcessedGUI.ZScoreHeatMap(zScoreConcentrationProject, result.untreatedMediansPerPlateAndCellLine);
				zScoreHeatMap.setToolTipProvider(new CollapsedToolTipProvider(zScoreHeatMap.getProject(), datasetProcessingSteps, replicateToIndices, namesForReplicates));
				sort(zScoreConcentrationProject);
				final ProjectGENEEResultTreeNode node = new ProjectGENEEResultTreeNode(zScoreHeatMap.getProject(),
						zScoreHeatMap, history);
				node.setAutoOpen(false);
				results.add(node);
			}
			
			// averageZScore and drugPValues are set together, so both views are built under this
			// one check.
			if (result.averageZScore != null)
			{
				{
					final Project aveZScoreProject = new DefaultProject(result.averageZScore);
					final CompoundProcessedGUI.AverageZScore averageZScore = new CompoundProcessedGUI.AverageZScore(aveZScoreProject);
					sort(aveZScoreProject);

					new GENEEMenuBar(averageZScore);
					Application.createViewWindow("Dot Plot");
					ProjectGENEEResultTreeNode node = new ProjectGENEEResultTreeNode(averageZScore.getProject(),
							averageZScore, history);
					node.setAutoOpen(false);
					results.add(node);
				}
				
				{  // DRUG P VALUES
					final Project pValueProject=new DefaultProject(result.drugPValues);
					Application.createViewWindow("Dot Plot");
					final CompoundProcessedGUI.PValueHeatMap pValueHeatMap=new CompoundProcessedGUI.PValueHeatMap(pValueProject);
					new GENEEMenuBar(pValueHeatMap);
					sort(pValueProject);
					ProjectGENEEResultTreeNode node=new ProjectGENEEResultTreeNode(pValueHeatMap.getProject(),pValueHeatMap,history);
					results.add(node);
				}
			}
		}

		// Nodes appear in the folder in the order they were added to results.
		return new GENEEFolderNode("PRISM",history,results.toArray(new MutableTreeNode[0]));
	}

	/**
	 * Rewrites each value as a percentage of its plate's untreated median for that cell line, e.g.
	 * 250 with a median of 500 becomes 50. A zero median gives NaN instead of a division by zero.
	 * The argument is returned unchanged.
	 */
	private RowMajorArray2DDataset scaleToUntreated(final RowMajorArray2DDataset untreatedMediansPerPlateAndCellLine)
	{
		final float[][] array=dataset.getArray(); // un-merged, un-collapsed plate values
		for(int plateIdx=0;plateIdx<plateNames.length;plateIdx++)
		{
			final Object plate=plateNames[plateIdx];
			final TIntArrayList rowIndicesForPlate=plateNameToRowIndices.get(plate);
			for(int cellLineIdx=0;cellLineIdx<dataset.getColumnCount();cellLineIdx++)
			{
				final float plateUntreatedMedian=untreatedMediansPerPlateAndCellLine.getValue(plateIdx,cellLineIdx);
				for(int i=0,rows=rowIndicesForPlate.size();i<rows;i++)
				{
					final int index=rowIndicesForPlate.getQuick(i);
					if(plateUntreatedMedian==0)
						array[index][cellLineIdx]=Float.NaN;
					else
						array[index][cellLineIdx]=array[index][cellLineIdx]/plateUntreatedMedian*100;
				}
			}
		}
		return untreatedMediansPerPlateAndCellLine;
	}

	private void computeZScoreAtEachConc()
	{
		// The first pass builds, per cell line, the null distribution from untreated rows of the
		// uncollapsed, fully transformed dataset across all plates, with its mean and standard
		// deviation.
		this.untreatedCellLineMeans=new float[this.cellLineCount];
		this.untreatedCellLineStdevs=new float[this.cellLineCount];
		
		this.nullDistributionForEachCellLine=new float[this.cellLineCount][];
		for(int cellLineIdx=0;cellLineIdx<this.cellLineCount;cellLineIdx++)
		{
			// null distribution of the untreated values of this cell line across all plates
			TFloatArrayList nullDistributionList=new TFloatArrayList();
			boolean untreatedFound=false;
			for(Object plate : plateNames)
			{
				final TIntArrayList rowIndices=plateNameToRowIndices.get(plate);
				for(int i=0,rows=rowIndices.size();i<rows;i++)
				{
					final int index=rowIndices.getQuick(i);
					// not treated with a compound
					if (isUntreated(dataset,concentrationMetadataNames,index))
					{
						// Set for any untreated row, even one whose value is NaN, so the exception
						// only fires when no row has all-zero or empty concentrations; the array
						// may still end up empty.
						untreatedFound=true;
						if(!Float.isNaN(dataset.getValue(index,cellLineIdx)))
							nullDistributionList.add(dataset.getValue(index,cellLineIdx));
					}
				}
			}
			if(!untreatedFound)
				throw new RuntimeException("No untreated data points found. Please ensure your dataset has entries with concentration=0.");
			// Sorting is required by the at-or-below count in the p-value loop.
			nullDistributionList.sort();
			float[] nullDistributionArray=nullDistributionList.toArray();
			this.nullDistributionForEachCellLine[cellLineIdx]=nullDistributionArray;
				
			float mean=new Mean().evaluate(new ArrayFloatList(nullDistributionArray));
			float stdev=new StandardDeviation().evaluate(new ArrayFloatList(nullDistributionArray));
			this.untreatedCellLineMeans[cellLineIdx]=mean;
			this.untreatedCellLineStdevs[cellLineIdx]=stdev;
			
		}
		
		// Same shape and row metadata as mergedCollapsedDataset, so z-score rows line up with
		// collapsed rows and with compoundToTreatedIndices.
		this.zScoreAtEachConcentration=new RowMajorArray2DDataset("Z Scores",mergedCollapsedDataset.getRowCount(),mergedCollapsedDataset.getColumnCount());
		// Copy the metadata fields from mergedDataset to zScoreAtEachConcentration
		MetadataUtil.copy(mergedCollapsedDataset.getRowMetadata(),zScoreAtEachConcentration.getRowMetadata());
		for(int cellLineIdx=0;cellLineIdx<this.cellLineCount;cellLineIdx++)
		{
			float stdev=this.untreatedCellLineStdevs[cellLineIdx];
			if(stdev==0) stdev=0.001f; // NormalDistribution requires a positive standard deviation
			final NormalDistribution normalDistribution=new NormalDistribution(this.untreatedCellLineMeans[cellLineIdx],stdev);
			for(int drugIdx=0;drugIdx<mergedCollapsedDataset.getRowCount();drugIdx++)
			{ // for each drug in the collapsed Dataset, calculate a Z score relative to population
				final float value=mergedCollapsedDataset.getValue(drugIdx,cellLineIdx);
				// z = (value − mean) / sd, e.g. mean 100, sd 10 and value 70 give −3. NaN values
				// give NaN, and a zero sd falls back to 0.001 as set above.
				this.zScoreAtEachConcentration.setValue(drugIdx,cellLineIdx,(float)((value-normalDistribution.getMean())/normalDistribution.getStandardDeviation()));
			}
		}

		// One row per compound (its treated rows over all concentrations): the average of its
		// z-scores, and as p-value the fraction of the cell line's untreated values at or below the
		// compound's mean value.
		final List<Identifier> compounds=new ArrayList<Identifier>(compoundToTreatedIndices.keySet());
		// Row order follows the HashMap key order, and sort is applied to these projects
		// afterwards.
		this.averageZScore=new RowMajorArray2DDataset("Average Z Score",compounds.size(),cellLineCount);
		this.compoundPValues=new RowMajorArray2DDataset("P Values",compounds.size(),cellLineCount);
		averageZScore.setColumnMetadata(mergedCollapsedDataset.getColumnMetadata());
		compoundPValues.setColumnMetadata(mergedCollapsedDataset.getColumnMetadata());
		final List<String> concentrations=Arrays.asList(concentrationMetadataNames);
		// Copies each non-concentration row metadata field, taking the value from the compound's
		// first treated row, since all of its rows share these fields.
		for(int j=0;j<mergedCollapsedDataset.getRowMetadata().getMetadataCount();j++)
		{
			final Vector v=mergedCollapsedDataset.getRowMetadata().get(j);
			if(concentrations.contains(v.getName()))
				continue;
			final Vector zVector=MetadataUtil.addRowVector(averageZScore.getRowMetadata(),v.getName(),v.getColumnClass());
			final Vector pVector=MetadataUtil.addRowVector(compoundPValues.getRowMetadata(),v.getName(),v.getColumnClass());
			for(int c=0;c<compounds.size();c++)
			{
				zVector.setValue(c,v.getValue(compoundToTreatedIndices.get(compounds.get(c)).getQuick(0)));
				pVector.setValue(c,zVector.getValue(c));
			}
		}
		// For each compound and cell line, the z-scores of its non-NaN rows are averaged, and the
		// p-value is the fraction of the sorted null values at or below its mean raw value. For
		// example, null [80,90,100,110,120] with values 85 and 95 (mean 90) gives atOrBelow 2 and
		// p = 0.4. With no valid rows both cells are NaN; an empty null distribution gives 0/0,
		// which is also NaN.
		for(int c=0;c<compounds.size();c++)
		{
			final TIntArrayList indices=compoundToTreatedIndices.get(compounds.get(c));
			for(int cellLineIdx=0;cellLineIdx<this.cellLineCount;cellLineIdx++)
			{
				float zSum=0;
				float valueSum=0;
				int n=0;
				for(int i=0;i<indices.size();i++)
				{
					final float value=mergedCollapsedDataset.getValue(indices.getQuick(i),cellLineIdx);
					if(!Float.isNaN(value))
					{
						zSum+=zScoreAtEachConcentration.getValue(indices.getQuick(i),cellLineIdx);
						valueSum+=value;
						n++;
					}
				}
				final float[] nullDistribution=nullDistributionForEachCellLine[cellLineIdx];
				int atOrBelow=0;
				// A forward scan works because the null array is sorted, and the n>0 guard avoids
				// dividing by zero.
				while(n>0&&atOrBelow<nullDistribution.length&&nullDistribution[atOrBelow]<=valueSum/n)
					atOrBelow++;
				averageZScore.setValue(c,cellLineIdx,n==0?Float.NaN:zSum/n);
				compoundPValues.setValue(c,cellLineIdx,n==0?Float.NaN:(float)atOrBelow/nullDistribution.length);
			}
		}
	}

	/**
	 * Passes null as the processing-step list; it is used for the Background and Untreated Medians
	 * nodes, whose datasets are not added to datasetProcessingSteps.
	 */
	private ViewableGENEETreeNode createNode(final List<ProjectGENEEResultTreeNode> results,final Dataset datasets, final String name,final History history)
	{
		return createNode(results,datasets,name,null,history);
	}
}
