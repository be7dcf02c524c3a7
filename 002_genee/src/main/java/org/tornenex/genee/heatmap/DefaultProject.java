/*
 * Holds the state behind a heatmap of one dataset: the original dataset, row and column
 * dendrograms, category color models, group-by keys, id comparators, highlighted dendrogram nodes
 * and an element selection model. Row and column ordering, filtering, masking and selection are
 * each handed to an IndexMapper, which translates between model indices of the original dataset
 * and view indices. The sorted and filtered dataset is not stored but sliced from the original on
 * each request using both mappers' index arrays. Most mutators change state and then notify
 * ProjectListeners synchronously with an event type naming what changed. Filter events instead
 * come through the FilterListener given to each mapper, which refreshes the mappings before
 * firing. A parent project, when given, supplies copied color models and, under strict conditions,
 * its dendrograms.
 */
package org.tornenex.genee.heatmap;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;

import org.tornenex.genee.application.UniqueEventListenerList;
import org.tornenex.genee.category.DefaultVectorColorModel;
import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.clustering.hierarchical.Dendrogram;
import org.tornenex.genee.clustering.hierarchical.Node;
import org.tornenex.genee.filter.Filter;
import org.tornenex.genee.matrix.CombinedRowsDatasetView;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataModelAsDatasetView;
import org.tornenex.genee.matrix.MetadataModelColumnView;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.table.ColumnSorter;
import org.tornenex.genee.table.RowSorter;

public class DefaultProject implements Project {
    /**
     * Shared by every instance; each construction takes the current value as its id and then
     * increments it, so ids are "0", "1", "2" in creation order.
     */
    private static int instanceCounter = 0;
    private VectorColorModel columnCategoryColorModel;
    private Dendrogram columnDendrogram;
    /**
     * Never null: setColumnGroupBy turns null into an empty array.
     */
    private ProjectSortKey[] columnGroupBy = new ProjectSortKey[0];
    /**
     * Defaults to case-insensitive order; the setter stores any value, including null, and fires
     * no event.
     */
    private Comparator<String> columnIdComparator = String.CASE_INSENSITIVE_ORDER;

    // Maps between model column indices and view column indices.
    private IndexMapper columnIndexMapper;
    private Dataset dataset;
    /**
     * Created once per project and never replaced by any method here.
     */
    private ElementSelectionModel elementSelectionModel
            = new DefaultElementSelectionModel();
    /**
     * Null until a setter is called, so readers of the getter must handle null.
     */
    private List<Node> highlightedColumnDendrogramNodes;
    private List<Node> highlightedRowDendrogramNodes;
    private String id;
    /**
     * Stores (listener class, listener) pairs in one flat array, which fireProjectChanged walks
     * two entries at a time.
     */
    private EventListenerList listenerList = new UniqueEventListenerList();

    private VectorColorModel rowCategoryColorModel;
    private Dendrogram rowDendrogram;
    private ProjectSortKey[] rowGroupBy = new ProjectSortKey[0];
    private Comparator<String> rowIdComparator = String.CASE_INSENSITIVE_ORDER;

    // Maps between model row indices and view row indices.
    private IndexMapper rowIndexMapper;
    // Selection model for the row categories view.
    private DefaultListSelectionModel viewRowCategoriesSelectionModel
            = new DefaultListSelectionModel();

    public DefaultProject() {
        // Parent null, so both color models become new DefaultVectorColorModel instances.
        this(null, null, null, null);
    }

    public DefaultProject(Dataset dataset) {
        this(dataset, null);
    }

    public DefaultProject(Dataset dataset, Dendrogram rowDendrogram, Dendrogram columnDendrogram,
            Project parentProject) {
        this(dataset, rowDendrogram, columnDendrogram, parentProject, null, null);
    }

    public DefaultProject(Dataset dataset, Dendrogram rowDendrogram, Dendrogram columnDendrogram,
            VectorColorModel rowCategoryColorModel, VectorColorModel columnCategoryColorModel) {
        this(dataset, rowDendrogram, columnDendrogram, null, rowCategoryColorModel, columnCategoryColorModel);
    }

    public DefaultProject(Dataset dataset, Project parentProject) {
        this(dataset, null, null, parentProject);
    }

    /**
     * The dataset is null here, so setParentProject copies the parent's color models but cannot
     * adopt its dendrograms.
     */
    public DefaultProject(Project parentProject) {
        this(null, parentProject);
    }

    /**
     * Single constructor the public ones funnel into. When a parent project is given, the passed
     * color models are ignored and copies of the parent's are used instead.
     */
    private DefaultProject(Dataset dataset, Dendrogram rowDendrogram, Dendrogram columnDendrogram,
            Project parentProject, VectorColorModel rowCategoryColorModel, VectorColorModel columnCategoryColorModel) {
        super();
        this.id = String.valueOf(instanceCounter++);
        if (rowDendrogram != null) {
            this.rowDendrogram = rowDendrogram;
        }
        if (columnDendrogram != null) {
            this.columnDendrogram = columnDendrogram;
        }
        if (dataset != null) {
            this.dataset = dataset;
        }
        // The listener reads the rowIndexMapper field when the event fires, not when it is
        // created; by then the field holds this mapper. updateMappings runs before firing so
        // listeners see the new mapping.
        rowIndexMapper = new IndexMapper(this, new RowSorter(), createRowSelectionModel(),
                createViewRowMask(), true, new FilterListener() {
            public void filterChanged(FilterEvent e) {
                ProjectEvent evt = new ProjectEvent(DefaultProject.this, ProjectEvent.ROW_FILTER_CHANGED);
                rowIndexMapper.updateMappings();
                fireProjectChanged(evt);
            }
        });
        // Same wiring as the row mapper but with a ColumnSorter, column selection model, a
        // separate mask set and the opposite boolean flag.
        columnIndexMapper = new IndexMapper(this, new ColumnSorter(),
                createColumnSelectionModel(), createViewColumnMask(), false,
                new FilterListener() {
                    public void filterChanged(FilterEvent e) {
                        ProjectEvent evt = new ProjectEvent(DefaultProject.this, ProjectEvent.COLUMN_FILTER_CHANGED);
                        columnIndexMapper.updateMappings();
                        fireProjectChanged(evt);
                    }
                });

        // With a parent, setParentProject overwrites both color models, and it needs the parent's
        // original dataset to be non-null.
        if (parentProject != null) {
            setParentProject(parentProject);
        } else {
            this.rowCategoryColorModel = rowCategoryColorModel == null ?
                    new DefaultVectorColorModel() : rowCategoryColorModel;
            this.columnCategoryColorModel = columnCategoryColorModel == null ?
                    new DefaultVectorColorModel() : columnCategoryColorModel;
        }
    }

    public void addProjectListener(ProjectListener l) {
        listenerList.add(ProjectListener.class, l);
    }

    /**
     * Mask arguments are view indices. Row mask changes always fire ROW_MASK_CHANGED and column
     * mask changes always fire COLUMN_MASK_CHANGED.
     */
    public void addToColumnMask(int[] viewIndices) {
        columnIndexMapper.addToMask(viewIndices);
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.COLUMN_MASK_CHANGED));
    }

    public void addToRowMask(int[] viewIndices) {
        rowIndexMapper.addToMask(viewIndices);
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.ROW_MASK_CHANGED));
    }

    /**
     * The event fires even when the mask was already empty; none of the mask methods check for an
     * actual change.
     */
    public void clearColumnMask() {
        columnIndexMapper.clearMask();
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.COLUMN_MASK_CHANGED));
    }

    public void clearRowMask() {
        rowIndexMapper.clearMask();
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.ROW_MASK_CHANGED));
    }

    public int convertModelColumnIndexToView(int modelColumnIndex) {
        return columnIndexMapper.convertModelIndexToView(modelColumnIndex);
    }

    public int convertModelRowIndexToView(int modelRowIndex) {
        return rowIndexMapper.convertModelIndexToView(modelRowIndex);
    }

    public int convertViewColumnIndexToModel(int viewIndex) {
        return columnIndexMapper.convertViewIndexToModel(viewIndex);
    }

    public int convertViewRowIndexToModel(int viewIndex) {
        return rowIndexMapper.convertViewIndexToModel(viewIndex);
    }

    /**
     * The dataset is rebuilt first, so the COLUMN_META_DATA_CHANGED event reaches listeners after
     * the events setDataset fires.
     */
    public void fireColumnMetadataChanged() {
        // Because this may call setDataset, it also clears both masks and both selections and
        // reapplies sort keys before the metadata event goes out.
        updateColumnMetadataInDataset();
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.COLUMN_META_DATA_CHANGED));
    }

    public void fireRowMetadataChanged() {
        // Unlike the column variant, this does not rebuild the dataset; it only notifies
        // listeners.
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.ROW_META_DATA_CHANGED));
    }

    public VectorColorModel getColumnColorModel() {
        return columnCategoryColorModel;
    }

    public Dendrogram getColumnDendrogram() {
        return columnDendrogram;
    }

    public ProjectSortKey[] getColumnGroupBy() {
        return columnGroupBy;
    }

    public Comparator<String> getColumnIdComparator() {
        return columnIdComparator;
    }

    /**
     * The selection model is owned by the mapper; this project only exposes it.
     */
    public SelectionModel getColumnSelectionModel() {
        return columnIndexMapper.getSelectionModel();
    }

    public List<? extends ProjectSortKey> getColumnSortKeys() {
        return columnIndexMapper.getSortKeys();
    }

    public int[] getColumnSortOrder() {
        return columnIndexMapper.getSortOrder();
    }

    public ElementSelectionModel getElementSelectionModel() {
        return elementSelectionModel;
    }

    public List<Node> getHighlightedColumnDendrogramNodes() {
        return highlightedColumnDendrogramNodes;
    }

    public List<Node> getHighlightedRowDendrogramNodes() {
        return highlightedRowDendrogramNodes;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the mapper's convertToView result filtered by the two flags;
     * getSortedFilteredDataset uses the same call with false, false to get the full index array.
     */
    public int[] getModelColumnIndices(boolean selectionOnly, boolean removeMasked) {
        return columnIndexMapper.convertToView(selectionOnly, removeMasked);
    }

    public int[] getModelRowIndices(boolean selectionOnly, boolean removeMasked) {
        return rowIndexMapper.convertToView(selectionOnly, removeMasked);
    }

    /**
     * May be null when the project was built without a dataset.
     */
    public Dataset getOriginalDataset() {
        return dataset;
    }

    public VectorColorModel getRowColorModel() {
        return rowCategoryColorModel;
    }

    public Dendrogram getRowDendrogram() {
        return rowDendrogram;
    }

    public Filter getRowFilter() {
        return rowIndexMapper.getFilter();
    }

    public ProjectSortKey[] getRowGroupBy() {
        return rowGroupBy;
    }

    public Comparator<String> getRowIdComparator() {
        return rowIdComparator;
    }

    public SelectionModel getRowSelectionModel() {
        return rowIndexMapper.getSelectionModel();
    }

    public List<? extends ProjectSortKey> getRowSortKeys() {
        return rowIndexMapper.getSortKeys();
    }

    public int[] getRowSortOrder() {
        return rowIndexMapper.getSortOrder();
    }

    public Dataset getSortedFilteredDataset() {
        // Builds a new slice on every call with no caching. Passing false, false means selection
        // and mask do not narrow it, so masked rows and columns stay in the slice. The original
        // dataset must be non-null here.
        return DatasetUtil.sliceView(getOriginalDataset(), rowIndexMapper.convertToView(false, false), columnIndexMapper.convertToView(false, false));
    }

    public int getViewColumnCount() {
        // Columns are counted by building the slice, while getViewRowCount asks the row mapper
        // directly; with no dataset this returns 0 without slicing.
        return getOriginalDataset() == null ? 0 : getSortedFilteredDataset().getColumnCount();
    }

    public TIntHashSet getViewColumnMask() {
        return columnIndexMapper.getViewMask();
    }

    public ListSelectionModel getViewRowCategoriesSelectionModel() {
        return viewRowCategoriesSelectionModel;
    }

    public int getViewRowCount() {
        return rowIndexMapper.getViewCount();
    }

    public TIntHashSet getViewRowMask() {
        return rowIndexMapper.getViewMask();
    }

    public boolean isColumnSortOrderPreservesDendrogram() {
        // setParentProject requires this to be true before a child reuses the column dendrogram.
        return columnIndexMapper.isSortOrderPreservesDendrogram();
    }

    public boolean isRowSortOrderPreservesDendrogram() {
        return rowIndexMapper.isSortOrderPreservesDendrogram();
    }

    public void removeFromColumnMask(int[] viewIndices) {
        columnIndexMapper.removeFromMask(viewIndices);
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.COLUMN_MASK_CHANGED));
    }

    public void removeFromRowMask(int[] viewIndices) {
        rowIndexMapper.removeFromMask(viewIndices);
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.ROW_MASK_CHANGED));
    }

    public void removeProjectListener(ProjectListener l) {
        listenerList.remove(ProjectListener.class, l);
    }

    /**
     * Fires no event; listeners learn of the change only through another event.
     */
    public void setColumnColorModel(VectorColorModel columnCategoryColorModel) {
        this.columnCategoryColorModel = columnCategoryColorModel;
    }

    /**
     * Fires the same event type as setHighlightedColumnDendrogramNodes, so listeners cannot tell
     * the two apart.
     */
    public void setColumnDendrogram(Dendrogram columnDendrogram) {
        this.columnDendrogram = columnDendrogram;
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.COLUMN_DENDROGRAM));
    }

    public void setColumnFilter(Filter filter) {
        // No event is fired here; any COLUMN_FILTER_CHANGED event reaches listeners only through
        // the FilterListener given to the column mapper in the constructor.
        columnIndexMapper.setFilter(filter);
    }

    public void setColumnGroupBy(ProjectSortKey[] columnGroupBy) {
        // Null is normalized to an empty array, so setting null while already empty counts as no
        // change.
        if (columnGroupBy == null) {
            columnGroupBy = new ProjectSortKey[0];
        }
        // Arrays.equals compares element by element with equals, so an equal but distinct array
        // fires nothing.
        if (!Arrays.equals(columnGroupBy, this.columnGroupBy)) {
            this.columnGroupBy = columnGroupBy;
            fireProjectChanged(new ProjectEvent(this, ProjectEvent.COLUMN_SORT_ORDER_CHANGED));
        }
    }

    public void setColumnIdComparator(Comparator<String> columnIdComparator) {
        this.columnIdComparator = columnIdComparator;
    }

    /**
     * Column sort and column group-by both fire COLUMN_SORT_ORDER_CHANGED.
     */
    public void setColumnSortOrder(List<? extends ProjectSortKey> sortKeys) {
        // Fires every time, even if the keys equal the current ones.
        columnIndexMapper.setSortOrder(sortKeys);
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.COLUMN_SORT_ORDER_CHANGED));
    }

    public void setDataset(Dataset dataset) {
        if (this.dataset != null) {
            // Carries the "project.node" property from the old dataset onto the new one. When a
            // dataset was already set, a null argument throws NullPointerException here.
            dataset.setProperty("project.node", this.dataset.getProperty("project.node"));
        }
        this.dataset = dataset;
        // The masks hold view indices, which the new dataset's order no longer backs, so both are
        // emptied.
        rowIndexMapper.clearMask();
        columnIndexMapper.clearMask();
        // Selections are in model indices of the old dataset, so both are reset to empty.
        getColumnSelectionModel().setSelectedModelIndices(new int[0]);
        getRowSelectionModel().setSelectedModelIndices(new int[0]);
        // Reapplies the current sort keys so the mappers compute a new order over the new
        // dataset's rows and columns.
        columnIndexMapper.setSortOrder(getColumnSortKeys());
        rowIndexMapper.setSortOrder(getRowSortKeys());
        // Both the row-sort and the column-sort event fire, so listeners of either refresh.
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.ROW_SORT_ORDER_CHANGED));
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.COLUMN_SORT_ORDER_CHANGED));
    }

    public void setHighlightedColumnDendrogramNodes(List<Node> nodes) {
        // The list is stored as given, not copied.
        this.highlightedColumnDendrogramNodes = nodes;
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.COLUMN_DENDROGRAM));
    }

    public void setHighlightedRowDendrogramNodes(List<Node> nodes) {
        this.highlightedRowDendrogramNodes = nodes;
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.ROW_DENDROGRAM));
    }

    public void setParentProject(Project parentProject) {
        if (parentProject == null) {
            // Thrown explicitly, before any state changes.
            throw new NullPointerException();
        }
        // Both color models are replaced by copies built against the parent's metadata, discarding
        // whatever this project had.
        rowCategoryColorModel = DefaultVectorColorModel
                .copy(parentProject.getOriginalDataset().getRowMetadata(), parentProject.getRowColorModel());
        columnCategoryColorModel = DefaultVectorColorModel
                .copy(parentProject.getOriginalDataset().getColumnMetadata(), parentProject.getColumnColorModel());
        // The slice is built only so its row and column counts can be compared with the parent's
        // view counts.
        Dataset dataset = getOriginalDataset() == null ? null : getSortedFilteredDataset();
        // The column dendrogram is adopted only when this project has a dataset and no column
        // dendrogram yet, the parent has one, both show the same number of columns and the
        // parent's sort order still matches its dendrogram. For example, a parent showing 50
        // columns in dendrogram order passes on its dendrogram to a child with 50 columns, but not
        // to one with 49.
        if (dataset != null && columnDendrogram == null && parentProject != null && parentProject.getColumnDendrogram() != null
                && parentProject.getViewColumnCount() == dataset.getColumnCount()
                && parentProject.isColumnSortOrderPreservesDendrogram()) {
            this.columnDendrogram = parentProject.getColumnDendrogram();
        }
        // Same checks for rows, with the sort-order check made before the count comparison.
        if (dataset != null && rowDendrogram == null && parentProject != null && parentProject.getRowDendrogram() != null
                && parentProject.isRowSortOrderPreservesDendrogram()
                && parentProject.getViewRowCount() == dataset.getRowCount()) {
            this.rowDendrogram = parentProject.getRowDendrogram();
        }
    }

    /**
     * No event is fired.
     */
    public void setRowCategoryColorModel(VectorColorModel rowCategoryColorModel) {
        this.rowCategoryColorModel = rowCategoryColorModel;
    }

    public void setRowDendrogram(Dendrogram rowDendrogram) {
        this.rowDendrogram = rowDendrogram;
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.ROW_DENDROGRAM));
    }

    public void setRowFilter(Filter filter) {
        // As with setColumnFilter, no event is fired here directly.
        rowIndexMapper.setFilter(filter);
    }

    /**
     * Unlike column group-by, a row group-by change fires ROW_SORT_ORDER_CHANGED.
     */
    public void setRowGroupBy(ProjectSortKey[] rowGroupBy) {
        // Null becomes an empty array, and an event fires only when the contents really differ.
        if (rowGroupBy == null) {
            rowGroupBy = new ProjectSortKey[0];
        }
        if (!Arrays.equals(rowGroupBy, this.rowGroupBy)) {
            this.rowGroupBy = rowGroupBy;
            fireProjectChanged(new ProjectEvent(this, ProjectEvent.ROW_SORT_ORDER_CHANGED));
        }
    }

    public void setRowIdComparator(Comparator<String> rowIdComparator) {
        this.rowIdComparator = rowIdComparator;
    }

    public void setRowSortOrder(List<? extends ProjectSortKey> sortKeys) {
        // Fires unconditionally, like setColumnSortOrder.
        rowIndexMapper.setSortOrder(sortKeys);
        fireProjectChanged(new ProjectEvent(this, ProjectEvent.ROW_SORT_ORDER_CHANGED));
    }

    public void setSelectedModelColumnIndices(int[] selectedModelIndices) {
        // Indices are in model space; no project event is fired here.
        columnIndexMapper.setSelectedModelIndices(selectedModelIndices);
    }

    public void setSelectedModelRowIndices(int[] selectedModelIndices) {
        rowIndexMapper.setSelectedModelIndices(selectedModelIndices);
    }

    public String toString() {
        // An empty string when there is no dataset.
        return getOriginalDataset() != null ? getOriginalDataset().getName() : "";
    }

    /**
     * Called from the constructor, so an override runs before any subclass field initializers have
     * run.
     */
    protected AbstractSelectionModel createColumnSelectionModel() {
        return new ColumnSelectionModel(this);
    }

    protected AbstractSelectionModel createRowSelectionModel() {
        return new RowSelectionModel(this);
    }

    /**
     * Each mapper gets its own empty set; an override can supply a pre-filled mask.
     */
    protected TIntHashSet createViewColumnMask() {
        return new TIntHashSet();
    }

    protected TIntHashSet createViewRowMask() {
        return new TIntHashSet();
    }

    /**
     * Listeners run synchronously on the caller's thread before the mutator returns. An exception
     * thrown by one listener stops delivery to the rest, because nothing here catches it.
     */
    private void fireProjectChanged(ProjectEvent e) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ProjectListener.class) {
                ((ProjectListener)listeners[i+1]).projectChanged(e);
            }
        }
    }

    /**
     * Rebuilds the dataset so that column metadata entries flagged "In Dataset" appear as extra
     * rows. The original dataset must be non-null.
     */
    private void updateColumnMetadataInDataset() {
        Dataset original = getOriginalDataset();
        // Unwrapping to the primary dataset keeps repeated calls from stacking combined views on
        // top of one another.
        if (original instanceof CombinedRowsDatasetView) {
            original = ((CombinedRowsDatasetView)original).getPrimaryDataset();
        }
        TIntArrayList indices = new TIntArrayList();
        MetadataModel model = original.getColumnMetadata();
        int n = model.getMetadataCount();
        for (int i = 0; i < n; i++) {
            Vector v = model.get(i);
            Object value = v.getProperty("In Dataset");
            // Boolean.TRUE.equals is null-safe; only a Boolean true counts, not a string such as
            // "true".
            if (Boolean.TRUE.equals(value)) {
                indices.add(i);
            }
        }

        // For example, with five metadata entries and entries 1 and 3 flagged, indices is [1, 3],
        // and the primary dataset is combined with a two-row view of those entries. With none
        // flagged, the plain primary dataset is restored.
        if (indices.size() > 0) {
            setDataset(new CombinedRowsDatasetView(original, new MetadataModelAsDatasetView(
                    new MetadataModelColumnView(model, indices.toArray()), original.getRowMetadata())));
        } else {
            setDataset(original);
        }
    }
}
