/*
 * Swing table model for the heat map's row annotations, built on the project's sorted and filtered
 * dataset. Setting a project registers a listener that reloads the dataset on each row change.
 * Each reload, like toggling row numbers or the profile, rebuilds the column map through
 * fireTableStructureChanged. Columns are laid out in order: an optional row number, each metadata
 * field marked "Text Visible", a chart column when the dataset has a CurveElementList series, and
 * an optional profile column. A cell value is a shared metadata wrapper, a 1-based row number or
 * the whole dataset.
 */
package org.tornenex.genee.table;

import beldetia.struc.Molecule;

import javax.swing.table.AbstractTableModel;

import org.tornenex.genee.heatmap.CurveElementList;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectEvent;
import org.tornenex.genee.heatmap.ProjectListener;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

public class HeatMapRowTableModel extends AbstractTableModel {
  /**
   * Pairs a metadata cell value with the vector it came from; one instance is reused for every
   * cell, so its contents hold only until the next getValueAt.
   */
  public static class VectorDataWrapper {
    public Object object;
    public Vector vector;

    @Override
    public String toString() {
      return object.toString();
    }
  }

  /**
   * Describes one model column: its kind and, for metadata columns only, its index into the
   * filtered metadata; other kinds use -1.
   */
  static class HeatMapRowTableColumn {
    static final int CHART_COLUMN = 0;
    static final int META_DATA_COLUMN = 1;
    static final int NUMBER_COLUMN = 2;
    static final int PROFILE_COLUMN = 3;
    private final int metadataIndex;
    private final int type;

    public HeatMapRowTableColumn(int type, int metadataIndex) {
      this.type = type;
      this.metadataIndex = metadataIndex;
    }

    public int getMetadataIndex() {
      return metadataIndex;
    }

    public int getType() {
      return type;
    }

    @Override
    public String toString() {
      switch (type) {
        case CHART_COLUMN:
          return "Chart";
        case META_DATA_COLUMN:
          return "Metadata";
        case NUMBER_COLUMN:
          return "#";
        case PROFILE_COLUMN:
          return "Profile";
      }
      return "";
    }
  }

  /**
   * Returned by getType for indices outside the map, with kind -1 so every type test fails.
   */
  private static final HeatMapRowTableColumn UNDEFINED_COLUMN =
      new HeatMapRowTableColumn(-1, -1);

  private boolean curveSummaryVisible;
  private Dataset dataset;
  private MetadataModel metadata;
  /**
   * Maps a model column index to its column kind; rebuilt by buildMap and empty until the first
   * structure change.
   */
  private HeatMapRowTableColumn[] modelIndexToType = new HeatMapRowTableColumn[0];
  private boolean profileVisible;
  private Project project;

  private ProjectListener projectListener;
  private boolean rowNumberVisible = false;

  private VectorDataWrapper vectorDataWrapper = new VectorDataWrapper();

  public HeatMapRowTableModel() {
    projectListener = new ProjectListener() {
      @Override
      public void projectChanged(ProjectEvent e) {
        if (e.isRowChanged()) {
          setDataset(project.getSortedFilteredDataset());
        }
      }
    };
  }

  @Override
  public void fireTableStructureChanged() {
    // Only row metadata fields marked "Text Visible" become columns; a null dataset leaves
    // metadata null and the table with no columns.
    metadata = (dataset == null ? null :
        MetadataUtil.filter(dataset.getRowMetadata(), "Text Visible"));
    // Compute and cache number of integer digits before the
    // decimal place for all vectors not having the
    // "maxIntegerDigits" property.
    if (metadata != null) {
      int nfields = metadata.getMetadataCount();
      for (int j = 0; j < nfields; j++) {
        Vector v = metadata.get(j);
        // Vectors that already carry maxIntegerDigits are skipped, so the value is computed once
        // per vector and not refreshed when its values change later.
        if (IOUtil.isNumber(v.getColumnClass())
            && (v.getProperty("maxIntegerDigits") == null)) {
          int maxDigitsBeforeDecimal = -1;
          int size = v.size();
          for (int i = 0; i < size; i++) {
            Number value = (Number) v.getValue(i);
            if (value != null) {
              String s = Formatter.format(value);
              // The index of '.' equals the number of characters before it, sign included:
              // "123.45" gives 3 and "-12.5" gives 3. A formatted value with no '.' gives -1, and
              // a vector holding only nulls stores -1.
              int index = s.indexOf('.');
              maxDigitsBeforeDecimal =
                  Math.max(maxDigitsBeforeDecimal, index);
            }
          }
          v.setProperty("maxIntegerDigits",
              maxDigitsBeforeDecimal);
        }
      }
    }
    // The map must be rebuilt before listeners are notified, since listeners such as a JTable read
    // the new column count, names and classes in response.
    buildMap();
    super.fireTableStructureChanged();
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    HeatMapRowTableColumn column = getType(columnIndex);
    if (column.type == HeatMapRowTableColumn.NUMBER_COLUMN) {
      return Integer.class;
    } else if (column.type == HeatMapRowTableColumn.META_DATA_COLUMN) {
      return VectorDataWrapper.class;
    } else if (column.type == HeatMapRowTableColumn.PROFILE_COLUMN) {
      return Dataset.class;
    } else if (column.type == HeatMapRowTableColumn.CHART_COLUMN) {
      return CurveElementList.class;
    }
    return null;
  }

  @Override
  public int getColumnCount() {
    // Must match buildMap's layout; with no dataset there are no columns at all.
    if (metadata == null) {
      return 0;
    }
    int count = metadata.getMetadataCount();
    if (profileVisible) {
      count++;
    }
    if (rowNumberVisible) {
      count++;
    }
    if (curveSummaryVisible) {
      count++;
    }
    return count;
  }

  @Override
  public String getColumnName(int columnIndex) {
    HeatMapRowTableColumn column = getType(columnIndex);
    if (column.type == HeatMapRowTableColumn.NUMBER_COLUMN) {
      return "#";
    } else if (column.type == HeatMapRowTableColumn.META_DATA_COLUMN) {
      return metadata.getColumnName(column.metadataIndex);
    } else if (column.type == HeatMapRowTableColumn.PROFILE_COLUMN) {
      return "Sparkline";
    } else if (column.type == HeatMapRowTableColumn.CHART_COLUMN) {
      return "Row Chart Summary";
    }
    return "";
  }

  public MetadataModel getMetadata() {
    return metadata;
  }

  public Project getProject() {
    return project;
  }

  @Override
  public int getRowCount() {
    return dataset != null ? dataset.getRowCount() : 0;
  }

  public HeatMapRowTableColumn getType(int columnIndex) {
    // Out-of-range indices map to UNDEFINED_COLUMN instead of throwing.
    return columnIndex >= 0 && columnIndex < modelIndexToType.length ? modelIndexToType[columnIndex] : UNDEFINED_COLUMN;
  }

  public Object getValueAt(Dataset dataset, MetadataModel datasetMetadata,
      int rowIndex, HeatMapRowTableColumn column) {
    if (column.type == HeatMapRowTableColumn.META_DATA_COLUMN) {
      Vector v = datasetMetadata.get(column.metadataIndex);
      Object object = v.getValue(rowIndex);
      // The shared wrapper is overwritten here, so a caller that keeps a result across two calls
      // sees the second cell.
      vectorDataWrapper.object = object;
      vectorDataWrapper.vector = v;
      return vectorDataWrapper;
    } else {
      if (column.type == HeatMapRowTableColumn.NUMBER_COLUMN) {
        // Row numbers are 1-based: row 0 shows 1.
        return (rowIndex + 1);
      }
      // Chart, profile and undefined columns all receive the whole dataset rather than a per-row
      // value.
      return dataset;
    }
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    HeatMapRowTableColumn column = getType(columnIndex);
    return getValueAt(dataset, metadata, rowIndex, column);
  }

  public int getVectorIndex(int columnIndex) {
    HeatMapRowTableColumn column = getType(columnIndex);
    return column.metadataIndex;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // A cell is editable only when its column class is Molecule or a supertype of it and the cell
    // value is non-null.
    return (getColumnClass(columnIndex).isAssignableFrom(Molecule.class)
        && (getValueAt(rowIndex, columnIndex) != null));
  }

  public boolean isRowNumberVisible() {
    return rowNumberVisible;
  }

  public boolean isVector(int columnIndex) {
    HeatMapRowTableColumn column = getType(columnIndex);
    return column.type == HeatMapRowTableColumn.META_DATA_COLUMN;
  }

  public void setProfileVisible(boolean profileVisible) {
    this.profileVisible = profileVisible;
    fireTableStructureChanged();
  }

  public void setProject(Project project) {
    if (this.project != null) {
      // Detach from the old project first so its row changes stop reloading this model.
      this.project.removeProjectListener(projectListener);
    }
    this.project = project;
    // The new project must not be null.
    project.addProjectListener(projectListener);
    setDataset(project.getSortedFilteredDataset());
  }

  public void setRowNumberVisible(boolean rowNumberVisible) {
    this.rowNumberVisible = rowNumberVisible;
    fireTableStructureChanged();
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
  }

  Vector getAsVector(int columnIndex) {
    HeatMapRowTableColumn column = getType(columnIndex);
    if (column.type == HeatMapRowTableColumn.META_DATA_COLUMN) {
      return metadata.get(column.metadataIndex);
    }
    return null;
  }

  private void buildMap() {
    // Must run before getColumnCount below, which reads this flag to size the map.
    curveSummaryVisible = (dataset == null ? false :
        DatasetUtil.getSeriesIndex(dataset, CurveElementList.class) != -1);
    modelIndexToType =
        new HeatMapRowTableColumn[getColumnCount()];
    if (modelIndexToType.length == 0) {
      return;
    }
    // Example: row numbers on, three metadata fields, a curve series and no profile give five
    // columns. Column 0 is #, columns 1 to 3 are metadata 0 to 2, and column 4 is the chart.
    int columnIndex = 0;
    if (rowNumberVisible) {
      modelIndexToType[columnIndex++] =
          new HeatMapRowTableColumn(HeatMapRowTableColumn.NUMBER_COLUMN, -1);
    }
    if (metadata != null) {
      int count = metadata.getMetadataCount();
      for (int i = 0; i < count; i++) {
        modelIndexToType[columnIndex++] =
            new HeatMapRowTableColumn(
                HeatMapRowTableColumn.META_DATA_COLUMN, i);
      }
    }
    if (curveSummaryVisible) {
      modelIndexToType[columnIndex++] =
          new HeatMapRowTableColumn(
              HeatMapRowTableColumn.CHART_COLUMN, -1);
    }
    if (profileVisible) {
      modelIndexToType[columnIndex++] =
          new HeatMapRowTableColumn(
              HeatMapRowTableColumn.PROFILE_COLUMN, -1);
    }
  }

  private void setDataset(Dataset dataset) {
    this.dataset = dataset;
    // Every dataset change rebuilds the columns as well as the rows, because the filtered metadata
    // is derived from the dataset.
    fireTableStructureChanged();
  }
}
