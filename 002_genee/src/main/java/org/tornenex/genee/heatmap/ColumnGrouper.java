/*
 * Computes, for each visible column, the extra space to leave after it, so that runs of columns
 * sharing the same group-by key values are set apart. The keys are initialised against the project
 * first. Then each view column's identifier, built from its model index, is compared with the one
 * before it.
 */
package org.tornenex.genee.heatmap;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.table.SortingHelper;

public class ColumnGrouper implements Grouper
{
  public float[] group(Project project, float spaceSize)
  {
    ProjectSortKey[] sortKeys = project.getColumnGroupBy();
    
    Dataset dataset = project.getSortedFilteredDataset();
    
    float[] sizes = new float[dataset.getColumnCount()];
    
    if (sortKeys != null && sortKeys.length > 0)
    {
      int nkeys = sortKeys.length;
      for (int n = 0; n < nkeys; n++)
      {
        sortKeys[n].init(project);
      }
    
      Object previous = SortingHelper.createIdentifier(sortKeys, nkeys, project.convertViewColumnIndexToModel(0));
      
      int cols = dataset.getColumnCount();
      for (int i = 1; i < cols; i++)
      {
        int currentIndex = project.convertViewColumnIndexToModel(i);
        Object current = SortingHelper.createIdentifier(sortKeys, nkeys, currentIndex);

        if (previous == null)
        {
          if (current != null)
          {
            // A gap goes after column i-1 when its identifier differs from column i's, with null
            // matching only null; e.g. identifiers A, A, B give sizes [0, spaceSize, 0], and the
            // last entry stays 0.
            sizes[i-1] = spaceSize;
          }
        }
        else if (!previous.equals(current))
        {
          sizes[i-1] = spaceSize;
        }
        
        previous = current;
      }
    }
    
    return sizes;
  }
}
