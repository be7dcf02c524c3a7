/*
 * Supplies a Comparable per index once init binds a project and a sort key.
 */
package org.tornenex.genee.heatmap;

public interface SortSource2
{
    public Comparable<?> getValue(int i);
	
	public void init(Project project, ProjectSortKey p);
}
