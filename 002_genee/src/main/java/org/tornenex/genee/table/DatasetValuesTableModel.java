/*
 * Presents a dataset as a text table whose leading columns are the row metadata fields that
 * MetadataUtil.getTextColumns keeps, followed by one column per dataset column. A view column
 * index below the text metadata count maps to a metadata field, and any later one is shifted down
 * by that count to reach a dataset column. The leading metadata columns are marked fixed through
 * getColumnType.
 */
package org.tornenex.genee.table;

import com.jidesoft.grid.AbstractMultiTableModel;

import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;

/**
 * This class extracts all values from the Dataset object and places them into
 * a table.
 *
 */
public class DatasetValuesTableModel extends AbstractMultiTableModel {

    private Dataset dataset;
    MetadataModel textRowMetadata;
    MetadataModel textColumnMetadata;

    /**
     * The text metadata models are built here when a dataset is given, and rebuilt in setDataset.
     */
    public DatasetValuesTableModel(Dataset dataset) {
        // With a null dataset the metadata models stay null, and getColumnCount and getRowCount
        // report 0, so the table shows nothing.
        this.dataset = dataset;
        if (dataset != null) {
            textRowMetadata = MetadataUtil.getTextColumns(dataset.getRowMetadata());
            textColumnMetadata = MetadataUtil.getTextColumns(dataset.getColumnMetadata());
        }
    }

    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    public int getColumnCount() {
        return dataset == null ? 0 : dataset.getColumnCount() + textRowMetadata.getMetadataCount();
    }

    public String getColumnName(int columnIndex) {
        // Example: with 2 text metadata fields, view column 3 is named from column metadata entry
        // 1.
        return columnIndex < textRowMetadata.getMetadataCount() ? textRowMetadata.getColumnName(columnIndex) :
                ToStringUtil.toString(dataset.getColumnMetadata(), columnIndex - textRowMetadata.getMetadataCount());
    }

    public int getColumnType(int col) {
        // text metadata columns are fixed, value columns scroll
        if (col < textRowMetadata.getMetadataCount()) return 1;
        else return 0;
    }

    public int getRowCount() {
        return dataset == null ? 0 : dataset.getRowCount();
    }

    public int getTableIndex(int columnIndex) {
        return 0;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Value cells are formatted with Formatter.format; metadata cells are returned as stored.
        return columnIndex < textRowMetadata.getMetadataCount() ? 
        		textRowMetadata.getValue(rowIndex, columnIndex) :
                Formatter.format(dataset.getValue(rowIndex, columnIndex - textRowMetadata.getMetadataCount()));
    }

	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
        // The dataset must be non-null here, unlike in the constructor; the structure change makes
        // the table rebuild its columns, since the column count can change with the dataset.
        textRowMetadata = MetadataUtil.getTextColumns(dataset.getRowMetadata());
        textColumnMetadata = MetadataUtil.getTextColumns(dataset.getColumnMetadata());
		fireTableStructureChanged();
	}
}
