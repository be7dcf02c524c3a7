/*
 * A named column of objects with a class, comparator and key-value properties, accessed by index
 * up to size.
 */
package org.tornenex.genee.matrix;

import java.util.Collection;
import java.util.Comparator;

public interface Vector {
	Class<?> getColumnClass();
	Comparator<Object> getComparator();
	String getName();
	Collection<Object> getPropertyKeys();
	Object getProperty(Object key);
	Object getValue(int index);
	void setColumnClass(Class<?> columnClass);
	void setComparator(Comparator<Object> comparator);
	void setProperty(Object key, Object value);
	void setValue(int index, Object value);
	int size();
	void removeProperty(Object key);
}
