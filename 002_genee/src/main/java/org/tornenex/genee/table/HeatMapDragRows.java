/*
 * Row variant of HeatMapDrag, forwarding its arguments and fixing the final flag to true.
 */
package org.tornenex.genee.table;

import org.tornenex.genee.heatmap.Project;

public class HeatMapDragRows extends HeatMapDrag {
  public HeatMapDragRows(Project project, int[] columns,
      String dragAttribute) {
    super(project, columns, dragAttribute, true);
  }
}
