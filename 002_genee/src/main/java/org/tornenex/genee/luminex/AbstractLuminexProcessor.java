package org.tornenex.genee.luminex;

import gnu.trove.list.array.TFloatArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.math.stat.CollapseMethodOption;
import org.tornenex.genee.math.stat.function.Median;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.TroveFloatList;
import org.tornenex.genee.matrix.Vector;

/**
 * Shared state of the plate-based Luminex processors: a working copy of the plate data (rows are
 * wells, columns are cell lines or analytes) that the steps change in place, the wells of each
 * plate, the concentration fields (a well whose concentrations are all empty or zero is
 * untreated), the fields that identify replicates and how replicates are collapsed.
 */
public abstract class AbstractLuminexProcessor
{
	protected RowMajorArray2DDataset dataset;
	protected Object[] plateNames;
	protected Map<Object,TIntArrayList> plateNameToRowIndices;
	protected String[] concentrationMetadataNames;
	protected String[] namesForReplicates;
	protected CollapseMethodOption collapseReplicatesMethod=CollapseMethodOption.MEDIAN;
	protected int collapseReplicatesTrimmedMeanS;
	protected int collapseReplicatesTrimmedMeanL;
	protected boolean subtractBackground;
	protected SubtractBackground subtractBackgroundFunction;

	/**
	 * Takes a copy of the data and groups its rows by the plate field.
	 */
	public void setDataset(final Dataset data,final String plateField,final String[] concentrationMetadataNames,
			final String[] namesForReplicates)
	{
		this.dataset=DatasetUtil.deepCopy(data);
		this.concentrationMetadataNames=concentrationMetadataNames;
		this.namesForReplicates=namesForReplicates;
		plateNameToRowIndices=new LinkedHashMap<Object,TIntArrayList>();
		final Vector plate=dataset.getRowMetadata().get(plateField);
		for(int i=0,rows=dataset.getRowCount();i<rows;i++)
		{
			final Object name=plate.getValue(i);
			TIntArrayList indices=plateNameToRowIndices.get(name);
			if(indices==null)
			{
				indices=new TIntArrayList();
				plateNameToRowIndices.put(name,indices);
			}
			indices.add(i);
		}
		plateNames=plateNameToRowIndices.keySet().toArray();
	}

	public void setCollapseReplicatesMethod(final CollapseMethodOption method)
	{
		this.collapseReplicatesMethod=method;
	}

	/**
	 * Background wells are the wells whose field holds the given value; null turns subtraction off.
	 */
	public void setSubtractBackground(final String field,final Object value)
	{
		this.subtractBackground=field!=null&&value!=null;
		this.subtractBackgroundFunction=subtractBackground?new SubtractBackground(field,value):null;
	}

	/**
	 * Adds a node showing a copy of the data as it is now; the caller records the copy in steps.
	 */
	protected ProjectGENEEResultTreeNode createNode(final List<ProjectGENEEResultTreeNode> results,
			final Dataset data,final String name,final List<RowMajorArray2DDataset> steps,final History history)
	{
		final RowMajorArray2DDataset copy=DatasetUtil.deepCopy(data);
		copy.setName(name);
		final Project project=new DefaultProject(copy);
		sort(project);
		final ProjectGENEEResultTreeNode node=new ProjectGENEEResultTreeNode(project,history);
		node.setAutoOpen(false);
		results.add(node);
		return node;
	}

	/**
	 * Sorts the rows by the replicate fields.
	 */
	protected void sort(final Project project)
	{
		final List<ProjectSortKey> keys=new ArrayList<ProjectSortKey>();
		for(final String name : namesForReplicates)
		{
			if(project.getOriginalDataset().getRowMetadata().get(name)!=null)
				keys.add(new SortKeys.VectorSortKey(name,SortOrder.ASCENDING,true));
		}
		project.setRowSortOrder(keys);
	}

	/**
	 * Subtracts, in place, the median of each plate's background wells from every well of the
	 * plate, column by column, and returns those medians (one row per plate).
	 */
	protected class SubtractBackground
	{
		private String field;
		private Object value;

		protected SubtractBackground(final String field,final Object value)
		{
			this.field=field;
			this.value=value;
		}

		public Dataset execute()
		{
			final Vector backgroundVector=dataset.getRowMetadata().get(field);
			final RowMajorArray2DDataset background=new RowMajorArray2DDataset("Background",plateNames.length,
					dataset.getColumnCount());
			background.setColumnMetadata(dataset.getColumnMetadata());
			final float[][] array=dataset.getArray();
			for(int plateIdx=0;plateIdx<plateNames.length;plateIdx++)
			{
				final TIntArrayList rows=plateNameToRowIndices.get(plateNames[plateIdx]);
				for(int j=0;j<dataset.getColumnCount();j++)
				{
					final TFloatArrayList values=new TFloatArrayList();
					for(int i=0;i<rows.size();i++)
					{
						final int index=rows.getQuick(i);
						if(isBackground(backgroundVector.getValue(index))&&!Float.isNaN(array[index][j]))
							values.add(array[index][j]);
					}
					final float median=values.isEmpty()?0:new Median().evaluate(new TroveFloatList(values));
					background.setValue(plateIdx,j,median);
					for(int i=0;i<rows.size();i++)
						array[rows.getQuick(i)][j]-=median;
				}
			}
			return background;
		}

		/**
		 * The value given is text; a number in the field is compared as a number, so "0" finds 0.0.
		 */
		private boolean isBackground(final Object cell)
		{
			if(cell instanceof Number)
			{
				try
				{
					return ((Number)cell).floatValue()==Float.parseFloat(String.valueOf(value).trim());
				}
				catch(final NumberFormatException e)
				{
					return false;
				}
			}
			return String.valueOf(value).equals(String.valueOf(cell));
		}

		@Override
		public String toString()
		{
			return "Subtracted background ("+field+"="+value+")";
		}
	}
}
