/*
 * Supplies the column sort dialog with its choices and applies the user's picks to the current
 * project. The combo items are an empty key first, then one vector key per column-metadata field
 * in metadata order, then a waterfall key, all starting unsorted. Chosen keys are handed to the
 * project as the column sort order or the column grouping.
 */
package org.tornenex.genee.heatmap;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.matrix.MetadataModel;

/**
 * A dialog to enter sort information for the columns of the HeatMap.
 */
public class SortColumnsDialog extends AbstractSortDialog
{
	public SortColumnsDialog(HeatMapPanel heatMapPanel)
	{
        super(heatMapPanel, false);
	}

    @Override
	protected List<ProjectSortKey> createComboBoxItems()
	{
		Project project = Application.getProject();
		// The project must already hold an original dataset, since its column metadata is read
		// with no null check.
		MetadataModel metadata = project.getOriginalDataset().getColumnMetadata();
		List<ProjectSortKey> sortColumns = new ArrayList<ProjectSortKey>(metadata.getMetadataCount());
		sortColumns.add(EmptySortKey.INSTANCE);
		int size = metadata.getMetadataCount();
		for (int j = 0; j < size; j++)
        {
			// Passing false makes each key read column metadata rather than row metadata when it
			// is initialised.
			sortColumns.add(new SortKeys.VectorSortKey(metadata.getColumnName(j), SortOrder.UNSORTED, false));
        }
        sortColumns.add(new SortKeys.WaterFallSortKey(project, SortOrder.UNSORTED));
		return sortColumns;
	}

	@Override
	protected void setGroupBy(ProjectSortKey[] sortKey)
	{
		Application.getProject().setColumnGroupBy(sortKey);
	}

	@Override
	protected void setSortOrder(List<ProjectSortKey> sortKeys)
	{
		Application.getProject().setColumnSortOrder(sortKeys);
	}
}
