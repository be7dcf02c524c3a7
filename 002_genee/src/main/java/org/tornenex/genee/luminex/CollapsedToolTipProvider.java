/*
 * Builds heat-map tooltip entries for a collapsed dataset by mapping the hovered cell back to the
 * replicate rows it was collapsed from. The constructor keeps the project, the per-step dataset
 * snapshots, a map from replicate metadata tuples to row indices, and the field names that form
 * those tuples. update turns view indices into model indices, rebuilds the hovered row's tuple,
 * looks up its replicate rows, and adds one entry per replicate per processing step.
 */
package org.tornenex.genee.luminex;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.Map;

import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.heatmap.DefaultToolTipProvider;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

public class CollapsedToolTipProvider extends DefaultToolTipProvider
{
	/**
	 * Snapshots in processing order; index 0 is labelled "Original data" and later ones use their
	 * own dataset name.
	 */
	private List<RowMajorArray2DDataset> datasetProcessingSteps;
	/**
	 * Keys are Identifiers over the collapseToFields values, so the tuple built in update must use
	 * the same fields in the same order.
	 */
	private Map<Identifier,TIntArrayList> replicateMap;
	private String[] collapseToFields;
	private Project project;

	public CollapsedToolTipProvider(final Project project,
			final List<RowMajorArray2DDataset> datasetProcessingSteps,
			final Map<Identifier,TIntArrayList> replicateMap,
			final String[] collapseToFields)
	{
		this.project=project;
		this.datasetProcessingSteps=datasetProcessingSteps;
		this.replicateMap=replicateMap;
		this.collapseToFields=collapseToFields;
	}

	// Lists the values of every replicate of the hovered row for each processing step
	@Override
	protected void update(final Dataset dataset,
			int rowIndex, int columnIndex, final List<Map.Entry> entries)
	{
		final Object[] array=new Object[collapseToFields.length];
		rowIndex=project.convertViewRowIndexToModel(rowIndex);
		columnIndex=project.convertViewColumnIndexToModel(columnIndex);
		for(int i=0;i<collapseToFields.length;i++)
			array[i]=dataset.getRowMetadata().get(collapseToFields[i]).getValue(rowIndex);
		// The lookup only matches when array holds the values in the same field order used to
		// build replicateMap's keys.
		final TIntArrayList rowIndices=replicateMap.get(new Identifier<Object>(array));
		for(int i=0;i<datasetProcessingSteps.size();i++)
		{
			final Dataset previousDataset=datasetProcessingSteps.get(i);
			String name=i==0 ? "Original data" : previousDataset.getName();
			// Step labels are numbered from 1, e.g. the third snapshot named Censored becomes "3.
			// Censored"; each replicate adds its own entry under that same label.
			name=(i+1)+". "+name;
			for(int j=0;j<rowIndices.size();j++)
				entries.add(new BasicMapEntry(name,Formatter.format(previousDataset.getValue(rowIndices.getQuick(j),columnIndex))));
		}
	}
}
