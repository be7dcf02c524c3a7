/*
 * Read access to a named two-dimensional grid of objects and the set of values it may hold.
 */
package org.tornenex.genee.matrix;

import java.util.Set;

public interface ObjectMatrix2D {
	Class<?> getMatrixClass();
	String getName();
	int getRowCount();
	int getColumnCount();
	Object getValue(int rowIndex, int columnIndex);
	Set<Object> getPossibleValues();
}
