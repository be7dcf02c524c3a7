/*
 * Indexed read and write access to a sequence of short values.
 */
package org.tornenex.genee.matrix;

public interface ShortList {
	short getValue(int index);
	void setValue(int index, short value);
	int size();
}
