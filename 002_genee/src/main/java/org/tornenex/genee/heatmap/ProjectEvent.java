package org.tornenex.genee.heatmap;

import java.util.EventObject;

/**
 * A {@link java.util.EventObject} for changes in the {@link Project}
 */
public class ProjectEvent extends EventObject {

    /**
     * Type codes are not contiguous (0, 1, 5-8, 10-13). Code that switches on them must not assume
     * a dense range.
     */
    public static final int COLUMN_SORT_ORDER_CHANGED = 0;
    public static final int ROW_MASK_CHANGED = 1;

    public static final int ROW_META_DATA_CHANGED = 5;
    public static final int COLUMN_META_DATA_CHANGED = 6;
    public static final int ROW_FILTER_CHANGED = 7;
    public static final int ROW_SORT_ORDER_CHANGED = 8;

    /**
     * The dendrogram types fall in neither group, so isColumnChanged and isRowChanged both return
     * false for them.
     */
    public static final int COLUMN_DENDROGRAM = 10;
    public static final int ROW_DENDROGRAM = 11;
    public static final int COLUMN_MASK_CHANGED = 12;
    public static final int COLUMN_FILTER_CHANGED = 13;

    private int type;

    /**
     * Only code in this package can create events. The type is not checked against the constants.
     */
    ProjectEvent(Project source, int type) {
        super(source);
        this.type = type;
    }

    /**
     * Returns the type of the event
     * @return the type of the event (see class constants)
     */
    public int getType() {
        return type;
    }

    /**
     * Returns whether the event relates to columns
     * @return whether the event relates to columns
     */
    public boolean isColumnChanged() {
        return ((type == COLUMN_SORT_ORDER_CHANGED) || (type == COLUMN_FILTER_CHANGED) || (type == COLUMN_META_DATA_CHANGED) || (type == COLUMN_MASK_CHANGED));
    }

    /**
     * Returns whether the event relates to rows
     * @return whether the event relates to rows
     */
    public boolean isRowChanged() {
        return ((type == ROW_SORT_ORDER_CHANGED) || (type == ROW_META_DATA_CHANGED) || (type == ROW_MASK_CHANGED) || (type == ROW_FILTER_CHANGED));
    }
}
