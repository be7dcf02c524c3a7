/*
 * Backs the strip under the heat map: table columns are the dataset's columns, and rows are the
 * text column metadata fields followed by one curve row when the dataset has a CurveElementList
 * series. The project listener reloads the sorted and filtered dataset on column changes, and
 * setDataset stores it and defers the structure change through UIUtil.invokeLater. The overridden
 * fireTableStructureChanged rebuilds metadataModel and the row map before notifying listeners;
 * until it first runs the map is null, while getRowCount reports 0.
 */
package org.tornenex.genee.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.CurveElementList;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectEvent;
import org.tornenex.genee.heatmap.ProjectListener;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * This class supports the table that is under the HeatMap matrix.
 * By default, we show Curves, and possibly other column metadata.
 *
 */
public class HeatMapColumnTableModel extends AbstractTableModel {

    private Dataset dataset;
    private MetadataModel metadataModel;
    /**
     * Maps each row index to what it shows: a metadata field index or the curve row.
     */
    private Map<Integer, HeatMapColumnTableRowType> map;
    private Project project;
    private ProjectListener projectListener = new ProjectListener() {
        public void projectChanged(ProjectEvent e) {
            if (e.isColumnChanged()) {
                setDataset(project.getSortedFilteredDataset());
            }
        }
    };
    private boolean curveSummaryVisible;

    public void fireTableStructureChanged() {
        // Order matters: the metadata and map must be rebuilt before super notifies, because the
        // listening table queries rows during the notification.
        metadataModel = dataset != null ? MetadataUtil.getTextColumns(dataset.getColumnMetadata()) : null;
        buildMap();
        super.fireTableStructureChanged();
    }

    public Class<?> getColumnClass(int column) {
        return String.class;
    }

    public int getColumnCount() {
        return dataset != null ? dataset.getColumnCount() : 0;
    }

    public String getColumnName(int columnIndex) {
        return null;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public Project getProject() {
        return project;
    }

    public Class<?> getRowClass(int rowIndex) {
        HeatMapColumnTableRowType row = map.get(rowIndex);
        if (row.id == HeatMapColumnTableRowType.CHART_ID) {
            return CurveElementList.class;
        } else {
            // Metadata rows report the class of their metadata vector, which the table uses to
            // pick renderers and detect URL rows.
            return metadataModel.get(row.index).getColumnClass();
        }
    }

    public int getRowCount() {
        // Example: 3 text metadata fields and a curve series give 4 rows, rows 0 to 2 for metadata
        // and row 3 for the curve.
        int count = 0;
        if (metadataModel != null) {
            count += metadataModel.getMetadataCount();
        }
        if (curveSummaryVisible) {
            count++;
        }
        return count;
    }

    public String getMetadataRowName(int rowIndex) {
        HeatMapColumnTableRowType row = map.get(rowIndex);
        if (row != null && row.id == HeatMapColumnTableRowType.META_DATA_ID) {
            return metadataModel.getColumnName(row.index);
        } else {
            return null;
        }
    }
    
    public Object getValueAt(int rowIndex, int columnIndex) {
        HeatMapColumnTableRowType row = map.get(rowIndex);
        if (row == null) {
            return null;
        }
        if (row.id == HeatMapColumnTableRowType.CHART_ID) {
            // The curve row returns the whole dataset for every column, not a per-column value.
            return dataset;
        } else {
            // Metadata values are looked up by heat map column index and field name.
            Object obj = metadataModel.getValue(columnIndex, metadataModel.getColumnName(row.index));
            return obj;
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public boolean isCurveSummaryVisible() {
        return curveSummaryVisible;
    }

    public void setProject(Project project) {
        if (this.project != null) {
            this.project.removeProjectListener(projectListener);
        }
        // The listener moves from the previous project to the new one, so only the current
        // project's column changes reload data; project must be non-null.
        project.addProjectListener(projectListener);
        this.project = project;
        // A project without an original dataset leaves the model empty until a column change
        // arrives.
        if (project.getOriginalDataset() != null) {
            setDataset(project.getSortedFilteredDataset());
        }
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
    }

    Vector getAsVector(int rowIndex) {
        HeatMapColumnTableRowType row = map.get(rowIndex);
        if (row.id == HeatMapColumnTableRowType.META_DATA_ID) {
            return metadataModel.get(row.index);
        } else {
            return null;
        }
    }

    private void buildMap() {
        map = new HashMap<Integer, HeatMapColumnTableRowType>();
        int rowIndex = 0;
        if (metadataModel != null) {
            for (int i = 0, size = metadataModel.getMetadataCount(); i < size; i++) {
                map.put(rowIndex, new HeatMapColumnTableRowType(HeatMapColumnTableRowType.META_DATA_ID, i));
                rowIndex++;
            }
        }
        // Computed here together with the map, so getRowCount and the map agree on whether the
        // curve row exists.
        curveSummaryVisible = dataset == null ? false :
                DatasetUtil.getSeriesIndex(dataset, CurveElementList.class) != -1;
        if (curveSummaryVisible) {
            map.put(rowIndex, new HeatMapColumnTableRowType(HeatMapColumnTableRowType.CHART_ID, rowIndex));
        }
    }

    private void setDataset(final Dataset dataset) {
        this.dataset = dataset;
        UIUtil.invokeLater(new Runnable() {
            public void run() {
                fireTableStructureChanged();
            }
        });

    }

    private static class HeatMapColumnTableRowType {

        private static final int CHART_ID = 1;
        private static final int META_DATA_ID = 2;
        private int id;
        private int index;

        public HeatMapColumnTableRowType(int id, int index) {
            this.id = id;
            this.index = index;
        }

        public String toString() {
            return id + ", " + index;
        }
    }
}
