/*
 * Drag payload fixed to columns, so items come from the original dataset's column metadata.
 */
package org.tornenex.genee.table;

import org.tornenex.genee.heatmap.Project;

public class HeatMapDragColumns extends HeatMapDrag {

	public HeatMapDragColumns(Project project, int[] modelIndices,
			String metadataFieldName) {
		super(project, modelIndices, metadataFieldName, false);
	}

}
