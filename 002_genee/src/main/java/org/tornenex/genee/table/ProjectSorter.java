package org.tornenex.genee.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.matrix.Vector;

/**
 * Orders the rows or columns of a project by its sort keys (an annotation's by the annotation's
 * comparator): the first key decides, later keys break ties, and equal items keep their model
 * order. Null and NaN values come last. Keys that are UNSORTED take no part.
 */
public abstract class ProjectSorter {
    private List<? extends ProjectSortKey> sortKeys = new ArrayList<ProjectSortKey>();

    public List<? extends ProjectSortKey> getSortKeys() {
        return sortKeys;
    }

    /**
     * @return model indices in sorted order, or null when no key sorts
     */
    public int[] getSortedIndices(Project project) {
        final List<ProjectSortKey> keys = getActiveKeys();
        if (keys.isEmpty() || project.getOriginalDataset() == null) {
            return null;
        }
        for (ProjectSortKey key : keys) {
            key.init(project);
        }
        int count = getCount(project);
        Integer[] indices = new Integer[count];
        for (int i = 0; i < count; i++) {
            indices[i] = i;
        }
        Arrays.sort(indices, new Comparator<Integer>() {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            public int compare(Integer i1, Integer i2) {
                for (ProjectSortKey key : keys) {
                    // an annotation sorts its values by its own comparator (a custom sort order,
                    // or one for values that are not Comparable, such as URLs)
                    Vector vector = key instanceof SortKeys.VectorSortKey ? ((SortKeys.VectorSortKey) key).getVector() : null;
                    Comparator comparator = vector != null ? vector.getComparator() : null;
                    Object v1 = comparator != null ? vector.getValue(i1) : key.getValue(i1);
                    Object v2 = comparator != null ? vector.getValue(i2) : key.getValue(i2);
                    v1 = isNaN(v1) ? null : v1;
                    v2 = isNaN(v2) ? null : v2;
                    int c;
                    if (v1 == null || v2 == null) {
                        // nulls and NaNs last in either direction
                        c = v1 == v2 ? 0 : (v1 == null ? 1 : -1);
                    } else {
                        c = comparator != null ? comparator.compare(v1, v2) : ((Comparable) v1).compareTo(v2);
                        if (key.getSortOrder() == SortOrder.DESCENDING) {
                            c = -c;
                        }
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        });
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = indices[i];
        }
        return order;
    }

    private static boolean isNaN(Object value) {
        return value instanceof Number && Double.isNaN(((Number) value).doubleValue());
    }

    /**
     * @return true when no key sorts, so a dendrogram still matches the order
     */
    public boolean isDendrogramValid() {
        return getActiveKeys().isEmpty();
    }

    /**
     * Null is taken as no keys.
     */
    public void setSortKeys(List<? extends ProjectSortKey> sortKeys) {
        this.sortKeys = sortKeys == null ? new ArrayList<ProjectSortKey>() : sortKeys;
    }

    /**
     * @return the number of rows or columns that are sorted
     */
    protected abstract int getCount(Project project);

    private List<ProjectSortKey> getActiveKeys() {
        List<ProjectSortKey> keys = new ArrayList<ProjectSortKey>();
        for (ProjectSortKey key : sortKeys) {
            if (key != null && key.getSortOrder() != SortOrder.UNSORTED) {
                keys.add(key);
            }
        }
        return keys;
    }
}
