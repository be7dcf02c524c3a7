/*
 * Stands in for metadata that has no columns and no items. Lookups return -1, 0 or null, and value
 * writes and column removals are silently ignored. Only add refuses, by throwing.
 */
package org.tornenex.genee.matrix;

public class NullMetadata implements MetadataModel {
	public Vector add(String columnName, Class<?> columnClass) {
		throw new UnsupportedOperationException();
	}

	public int getColumnIndex(String columnName) {
		return -1;
	}

	public String getColumnName(int columnIndex) {
		return null;
	}

	public int getItemCount() {
		return 0;
	}

	public Object getValue(int rowIndex, int columnIndex) {
		return null;
	}

	public Object getValue(int rowIndex, String columnName) {
		return null;
	}

	public void remove(int columnIndex) {}

	public void setValue(int rowIndex, int columnIndex, Object aValue) {}

	public void setValue(int rowIndex, String columnName, Object aValue) {}

	public int getMetadataCount() {
		return 0;
	}

	public Vector get(int columnIndex) {
		return null;
	}

	public Vector get(String columnName) {
		return null;
	}
}
