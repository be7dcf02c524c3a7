/*
 * Paints row-table text in line with the heat map's rows. Row positions, row size and the visible
 * start and end rows all come from the shared SizesAndPositions. A cell's colour comes from the
 * project's row colour model when that column's vector has "Text Color Visible" set, and is black
 * otherwise.
 */
package org.tornenex.genee.table;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JTable;

import org.tornenex.genee.heatmap.HeatMapElementPanel;
import org.tornenex.genee.heatmap.SizesAndPositions;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

public class HeatMapRowTableDrawer extends TableDrawer {
  private HeatMapRowTableModel model;
  private SizesAndPositions sizesAndPositions;

  public HeatMapRowTableDrawer(JTable table,
      SizesAndPositions sizesAndPositions, int maximumCharactersClip) {
    super(table);
    // The table must be a HeatMapRowTable, or this cast throws.
    model = ((HeatMapRowTable) table).getHeatMapRowTableModel();
    this.sizesAndPositions = sizesAndPositions;
    setMaximumCharactersClip(maximumCharactersClip);
    init();
  }

  @Override
  protected Color getColor(int visibleRowIndex, int columnIndex) {
    // Non-metadata columns give null here and are drawn black.
    Vector v = model.getAsVector(columnIndex);
    Color color = null;
    if (v != null && MetadataUtil.getBoolean(v, "Text Color Visible")) {
      color = model.getProject().getRowColorModel().getMappedValue(v,
          v.getValue(visibleRowIndex));
    }
    // Covers both a missing vector and a null mapped colour.
    if (color == null) {
      color = Color.BLACK;
    }
    return color;
  }

  @Override
  protected float getPosition(int index) {
    return sizesAndPositions.getPosition(index);
  }

  @Override
  protected float getRowSize() {
    return sizesAndPositions.getSize();
  }

  @Override
  protected int getRowEnd(Rectangle clip) {
    return HeatMapElementPanel.getBottom(
        sizesAndPositions.getLength(), clip, sizesAndPositions);
  }

  @Override
  protected int getRowStart(Rectangle clip) {
    return HeatMapElementPanel.getTop(
        sizesAndPositions.getLength(), clip, sizesAndPositions);
  }
}
