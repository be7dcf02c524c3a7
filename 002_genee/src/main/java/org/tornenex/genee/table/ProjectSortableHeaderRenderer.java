/*
 * Sortable table header that turns clicks on row-table column names into row sort keys. It
 * forwards sort order, grouping and clearing to the project. A project must be set before any sort
 * action, since only getSortKeys tolerates a null project.
 */
package org.tornenex.genee.table;

import java.util.Collections;
import java.util.List;

import javax.swing.table.JTableHeader;

import org.tornenex.genee.heatmap.HeatMapEditorKit;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.math.stat.function.FloatListFunction;

public class ProjectSortableHeaderRenderer extends AbstractSortableHeaderRenderer {

  private Project project;

  public ProjectSortableHeaderRenderer(JTableHeader tableHeader) {
    super(tableHeader, true);
  }

  public void setProject(Project project) {
    this.project = project;
  }

  @Override
  protected void clearSorting() {
    project.setRowSortOrder(null);
  }

  @Override
  protected SortKey createSortKey(String columnName) {
    SortKey sortKey;
    // A column name resolves, in this order, to the id vector, any row metadata field of the
    // original unfiltered dataset, or a named row function; unknown names give null. Every key
    // starts UNSORTED.
    if (columnName.equals("id")) {
      sortKey = new SortKeys.VectorSortKey("id",
          SortOrder.UNSORTED, true);
    } else if (project.getOriginalDataset().
        getRowMetadata().getColumnIndex(columnName) != -1) {
      sortKey = new SortKeys.VectorSortKey(columnName,
          SortOrder.UNSORTED, true);
    } else {
      FloatListFunction function = HeatMapEditorKit.getFunction(columnName);
      sortKey = (function != null
          ? new SortKeys.FunctionRow(function, SortOrder.UNSORTED)
          : null);
    }
    return sortKey;
  }

  @Override
  protected List<? extends SortKey> getSortKeys() {
    return (project != null ? project.getRowSortKeys() : Collections.EMPTY_LIST);
  }

  @Override
  protected void setGroupBy(SortKey[] sortKeys) {
    ProjectSortKey[] tmp = new ProjectSortKey[sortKeys.length];
    for (int i = 0; i < tmp.length; i++) {
      // Every key must be a ProjectSortKey, or the cast throws.
      tmp[i] = (ProjectSortKey) sortKeys[i];
    }
    project.setRowGroupBy(tmp);
  }

  @Override
  protected void setOrder(List<? extends SortKey> newSortKeys) {
    project.setRowSortOrder((List) newSortKeys);
  }
}
