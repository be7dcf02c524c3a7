package org.tornenex.genee.heatmap;

import javax.swing.table.TableModel;

import org.tornenex.genee.table.SortKey;

/**
 * This interface extends <code>SortKey</code> by requiring an <code>init</code> method which
 * takes a <code>TableModel</code> argument.
 */
public interface TableColumnSortKey extends SortKey
{
	/**
	 * Hands the key the table model it works on.
	 */
	public void init(TableModel model);
}
