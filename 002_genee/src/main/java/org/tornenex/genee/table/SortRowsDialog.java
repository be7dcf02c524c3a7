/*
 * Row sort dialog that offers sort choices drawn from the application's current project and
 * applies the chosen order or grouping to that project's rows.
 */
package org.tornenex.genee.table;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.heatmap.AbstractSortDialog;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.matrix.MetadataModel;

public class SortRowsDialog extends AbstractSortDialog {

  public SortRowsDialog(HeatMapPanel heatmapPanel) {
    super(heatmapPanel, true);
  }

  protected List<ProjectSortKey> createComboBoxItems() {
    Project project = Application.getProject();
    List<ProjectSortKey> sortColumns = new ArrayList<ProjectSortKey>();
    // The empty choice comes first, then one key per row metadata field, one correlation key per
    // numeric column metadata field, and one by-values key per dataset column. For example, 2 row
    // fields, 1 numeric column field and 10 columns give 14 items.
    sortColumns.add(AbstractSortDialog.EmptySortKey.INSTANCE);
    // Choices come from the original dataset, so fields and columns hidden by filtering still
    // appear.
    MetadataModel rowMetadata = project.getOriginalDataset().getRowMetadata();
    for (int i = 0, size = rowMetadata.getMetadataCount(); i < size; i++) {
      sortColumns.add(
          new SortKeys.VectorSortKey(
              rowMetadata.getColumnName(i), SortOrder.UNSORTED, true));
    }
    MetadataModel columnMetadata = project.getOriginalDataset().getColumnMetadata();
    for (int i = 0, size = columnMetadata.getMetadataCount(); i < size; i++) {
      if (Number.class.isAssignableFrom(columnMetadata.get(i).getColumnClass())) {
        sortColumns.add(
            new SortKeys.CorrelationSortKey(
                columnMetadata.getColumnName(i), SortOrder.UNSORTED));
      }
    }
    for (int i = 0, columns = project.getOriginalDataset().getColumnCount(); i < columns; i++) {
      sortColumns.add(
          new SortKeys.SortByValues(project, i, SortOrder.UNSORTED, true));
    }
    return sortColumns;
  }

  @Override
  protected void setGroupBy(ProjectSortKey[] sortKeys) {
    // Uses whichever project Application holds at call time.
    Application.getProject().setRowGroupBy(sortKeys);
  }

  @Override
  protected void setSortOrder(List<ProjectSortKey> sortKeys) {
    Application.getProject().setRowSortOrder(sortKeys);
  }
}
