package org.tornenex.genee.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortOrder;

/**
 * Helpers for sorting by clicking on annotation names: toggling a key's direction, setting the
 * project's sort keys, the icon showing a key's direction, and values for grouping.
 */
public class SortingHelper {

    private SortingHelper() {
    }

    /**
     * The direction after a click: ascending, then descending, then not sorted.
     */
    public static SortOrder toggleSortOrder(ProjectSortKey sortKey) {
        switch (sortKey.getSortOrder()) {
            case ASCENDING:
                return SortOrder.DESCENDING;
            case DESCENDING:
                return SortOrder.UNSORTED;
            default:
                return SortOrder.ASCENDING;
        }
    }

    /**
     * Sorts the rows or columns by the key: alone, or added to the keys already set. The group-by
     * keys are set too.
     */
    public static void setSortOrder(Project project, ProjectSortKey sortKey, boolean additionalSort, boolean rows,
            ProjectSortKey[] groupBy) {
        List<ProjectSortKey> keys = new ArrayList<ProjectSortKey>();
        if (additionalSort) {
            List<? extends ProjectSortKey> existing = rows ? project.getRowSortKeys() : project.getColumnSortKeys();
            if (existing != null) {
                keys.addAll(existing);
            }
            int index = keys.indexOf(sortKey);
            if (index != -1) {
                keys.set(index, sortKey);
            } else {
                keys.add(sortKey);
            }
        } else {
            keys.add(sortKey);
        }
        if (rows) {
            project.setRowGroupBy(groupBy);
            project.setRowSortOrder(keys);
        } else {
            project.setColumnGroupBy(groupBy);
            project.setColumnSortOrder(keys);
        }
    }

    /**
     * An arrow for a key that sorts (up for ascending, down for descending), or null.
     */
    public static Icon getIcon(List<? extends ProjectSortKey> sortKeys, ProjectSortKey sortKey) {
        if (sortKeys == null || !sortKeys.contains(sortKey)) {
            return null;
        }
        SortOrder order = sortKey.getSortOrder();
        if (order == SortOrder.ASCENDING) {
            return IconManager.loadIcon(IconManager.UP_ARROW_SMALL);
        } else if (order == SortOrder.DESCENDING) {
            return IconManager.loadIcon(IconManager.DOWN_ARROW_SMALL);
        }
        return null;
    }

    /**
     * The values of the first keys for a model index, as one object that is equal for items in
     * the same group.
     */
    public static Object createIdentifier(ProjectSortKey[] sortKeys, int nkeys, int modelIndex) {
        if (nkeys == 1) {
            return sortKeys[0].getValue(modelIndex);
        }
        Object[] values = new Object[nkeys];
        for (int i = 0; i < nkeys; i++) {
            values[i] = sortKeys[i].getValue(modelIndex);
        }
        return Arrays.asList(values);
    }

    /**
     * Compares rows of values, one value per key, by the keys in order and each key's direction;
     * null values come last.
     */
    public static Comparator<Comparable<?>[]> createComparableArrayComparator(final List<? extends SortKey> sortKeys) {
        return new Comparator<Comparable<?>[]>() {
            @SuppressWarnings({"rawtypes", "unchecked"})
            @Override
            public int compare(Comparable<?>[] a, Comparable<?>[] b) {
                for (int i = 0; i < sortKeys.size(); i++) {
                    Comparable v1 = a[i];
                    Comparable v2 = b[i];
                    int c;
                    if (v1 == null || v2 == null) {
                        c = v1 == v2 ? 0 : (v1 == null ? 1 : -1);
                    } else {
                        c = v1.compareTo(v2);
                        if (sortKeys.get(i).getSortOrder() == SortOrder.DESCENDING) {
                            c = -c;
                        }
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        };
    }
}
