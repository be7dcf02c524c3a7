/*
 * Presents a MetadataModel as a Swing table, with one column per metadata vector and one row per
 * item; names, classes and values are read from the model on each call, so later model changes
 * show without copying.
 */
package org.tornenex.genee.table;

import javax.swing.table.AbstractTableModel;

import org.tornenex.genee.matrix.MetadataModel;

public class MetadataTableModel extends AbstractTableModel {
  private MetadataModel model;

  public MetadataTableModel(MetadataModel model) {
    this.model = model;
  }

  @Override
  public Class<?> getColumnClass(int index) {
    return model.get(index).getColumnClass();
  }

  @Override
  public int getColumnCount() {
    return model.getMetadataCount();
  }

  @Override
  public String getColumnName(int index) {
    return model.get(index).getName();
  }

  @Override
  public int getRowCount() {
    return model.getItemCount();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    return model.get(columnIndex).getValue(rowIndex);
  }
}
