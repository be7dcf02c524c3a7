/*
 * Makes a dataset look as if it had extra trailing rows for ids with no data. Rows below the
 * wrapped dataset's count are forwarded, and later rows read as empty. Row metadata is padded the
 * same way by a metadata wrapper whose column vectors report the padded size. Names, properties,
 * series information, column metadata and column removal go straight to the wrapped objects, while
 * value writes throw.
 */
package org.tornenex.genee.matrix;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Dataset wrapper that extends the apparent row count by the number of missing row ids.
 * Any value request for a row index past the actual number of rows in the underlying
 * dataset returns Float.NaN (or null for object and metadata values).
 */
public class MissingRowsDataset implements Dataset {
	private Dataset dataset;
	/**
	 * Only the size of this list is used; the ids themselves are never read here.
	 */
	private List<String> missingRowIds;
	private MetadataModel rowMetadata;
	
	public MissingRowsDataset(Dataset dataset, List<String> missingRowIds) {
		this.dataset = dataset;
		this.missingRowIds = missingRowIds;
		
		// Must run after both fields are set, because getRowCount reads them. The padded count is
		// stored once, so later changes to the id list or the wrapped dataset do not change the
		// metadata's item count. Throws NullPointerException when the wrapped dataset has no row
		// metadata.
		rowMetadata = new MissingMetadata(dataset.getRowMetadata(), getRowCount());
	}

	public int getColumnCount() {
		return dataset.getColumnCount();
	}

	public MetadataModel getColumnMetadata() {
		return dataset.getColumnMetadata();
	}

	public String getName() {
		return dataset.getName();
	}

	public Object getObjectValue(int rowIndex, int columnIndex,
			int seriesIndex) {
		// Indices below the wrapped row count are forwarded unchanged; padded rows yield null.
		return rowIndex < dataset.getRowCount() ? 
			dataset.getObjectValue(rowIndex, columnIndex, seriesIndex) : null;
	}

	public Object getProperty(Object key) {
		return dataset.getProperty(key);
	}

	public Collection<Object> getPropertyKeys() {
		return dataset.getPropertyKeys();
	}

	public int getRowCount() {
		// Recomputed on every call, unlike the count stored in the row metadata.
		return dataset.getRowCount() + missingRowIds.size();
	}

	public MetadataModel getRowMetadata() {
		return rowMetadata;
	}

	public Class<?> getSeriesClass(int series) {
		return dataset.getSeriesClass(series);
	}

	public int getSeriesCount() {
		return dataset.getSeriesCount();
	}

	public String getSeriesName(int series) {
		return dataset.getSeriesName(series);
	}

	public float getValue(int rowIndex, int columnIndex) {
		// With 10 real rows and 3 missing ids the count is 13, so row 11 fails the check and reads
		// as NaN.
		return rowIndex < dataset.getRowCount() ? 
			dataset.getValue(rowIndex, columnIndex) : Float.NaN;
	}

	public float getValue(int rowIndex, int columnIndex, int seriesIndex) {
		return rowIndex < dataset.getRowCount() ? 
			dataset.getValue(rowIndex, columnIndex, seriesIndex) : Float.NaN;
	}

	public void setName(String name) {
		dataset.setName(name);
	}

	public void setProperty(Object key, Object value) {
		dataset.setProperty(key, value);
	}

	public void setValue(int rowIndex, int columnIndex, float value) {
		// We will not support this.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Row metadata whose item count is the padded row count; reads past the wrapped metadata's own
	 * item count give null, and columns come back wrapped in MissingVector.
	 */
	private static class MissingMetadata implements MetadataModel {
		private MetadataModel metadata;
		private int rowCount;
		
		public MissingMetadata(MetadataModel metadata, int rowCount) {
			if(metadata == null) {
				throw new NullPointerException("Metadata is null");
			}
			this.metadata = metadata;
			this.rowCount = rowCount;
		}

		public Vector add(String columnName, Class<?> columnClass) {
			throw new UnsupportedOperationException();
		}

		public Vector get(int columnIndex) {
			return new MissingVector(metadata.get(columnIndex), rowCount);
		}

		public Vector get(String name) {
			int index = metadata.getColumnIndex(name);
			// An unknown name (index -1) gives null rather than a wrapped vector.
			return index == -1 ? null : new MissingVector(metadata.get(index), rowCount);
		}

		public int getColumnIndex(String columnName) {
			return metadata.getColumnIndex(columnName);
		}

		public String getColumnName(int columnIndex) {
			return metadata.getColumnName(columnIndex);
		}

		public int getMetadataCount() {
			return metadata.getMetadataCount();
		}

		public int getItemCount() {
			return rowCount;
		}

		public Object getValue(int rowIndex, int columnIndex) {
			// Checked against the wrapped metadata's item count, not the dataset's row count.
			return rowIndex < metadata.getItemCount() ? 
				metadata.getValue(rowIndex, columnIndex) : null;
		}

		public Object getValue(int rowIndex, String columnName) {
			return rowIndex < metadata.getItemCount() ? 
				metadata.getValue(rowIndex, columnName) : null;
		}

		public void remove(int columnIndex) {
			// Removal is not blocked and changes the wrapped metadata.
			metadata.remove(columnIndex);
		}

		public void setValue(int rowIndex, int columnIndex, Object aValue) {
			throw new UnsupportedOperationException();
		}

		public void setValue(int rowIndex, String columnName, Object aValue) {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Column stretched to the padded row count: size reports that count, values past the real
	 * column's size read as null, and writes throw, while property and comparator changes reach
	 * the real column.
	 */
	private static class MissingVector implements Vector {
		private Vector column;
		private int rowCount;
		
		public MissingVector(Vector v, int rowCount) {
			this.column = v;
			this.rowCount = rowCount;
		}

		public Class<?> getColumnClass() {
			return column.getColumnClass();
		}

		public Comparator<Object> getComparator() {
			return column.getComparator();
		}

		public String getName() {
			return column.getName();
		}

		public Object getProperty(Object key) {
			return column.getProperty(key);
		}

		public Collection<Object> getPropertyKeys() {
			return column.getPropertyKeys();
		}

		public void removeProperty(Object key) {
			column.removeProperty(key);
		}

		public Object getValue(int index) {
			return index < column.size() ? column.getValue(index) : null;
		}

		public void setColumnClass(Class<?> columnClass) {
			column.setColumnClass(columnClass);
		}

		public void setComparator(Comparator<Object> comparator) {
			column.setComparator(comparator);
		}

		public void setProperty(Object key, Object value) {
			column.setProperty(key, value);
		}

		public void setValue(int index, Object value) {
			// We will not support this.
			throw new UnsupportedOperationException();
		}

		public int size() {
			return rowCount;
		}
	}
}
