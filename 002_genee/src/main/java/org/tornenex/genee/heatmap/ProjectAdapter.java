/*
 * Wraps another Project and forwards every call to it unchanged, passing the arguments through and
 * returning its results as they are. The adapter keeps no state of its own beyond the delegate
 * reference, so all sorting, filtering, masking, selection and listener handling happens in the
 * wrapped project. A subclass can override only the methods it wants to change and inherit
 * forwarding for the rest.
 */
package org.tornenex.genee.heatmap;

import gnu.trove.set.hash.TIntHashSet;

import java.util.List;

import javax.swing.ListSelectionModel;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.clustering.hierarchical.Dendrogram;
import org.tornenex.genee.clustering.hierarchical.Node;
import org.tornenex.genee.filter.Filter;
import org.tornenex.genee.matrix.Dataset;

/**
 * A convenience helper class for {@link org.tornenex.genee.heatmap.Project} that delegates all
 * method calls to an underlying delegate {@link org.tornenex.genee.heatmap.Project}
 */
public class ProjectAdapter implements Project {

    /**
     * Setters change the delegate's state directly, so every other holder of the same delegate
     * sees the change, not just this adapter.
     */
    public void setColumnFilter(Filter filter) {
        this.project.setColumnFilter(filter);
    }

    public ProjectSortKey[] getColumnGroupBy() {
        return project.getColumnGroupBy();
    }

    public ProjectSortKey[] getRowGroupBy() {
        return project.getRowGroupBy();
    }

    public void setColumnGroupBy(ProjectSortKey[] groupBy) {
        project.setColumnGroupBy(groupBy);
    }

    public void setRowGroupBy(ProjectSortKey[] groupBy) {
        project.setRowGroupBy(groupBy);
    }

    /**
     * The id is the delegate's, so an adapter and the project it wraps report the same id.
     */
    public String getId() {
        return project.getId();
    }

    /**
     * The wrapped project. It is protected so subclasses can use it, and not final, so reassigning
     * it sends all later calls from this adapter to a different project.
     */
    protected Project project;

    /**
     * The project must be non-null. The reference is stored without a check, so a null one fails
     * only later, with a NullPointerException on the first forwarded call.
     */
    public ProjectAdapter(Project project) {
        this.project = project;
    }

    /**
     * There is no listener list here: adding and removing both go to the delegate, so a listener
     * added through the adapter can be removed through either the adapter or the delegate.
     */
    public void addProjectListener(ProjectListener l) {
        project.addProjectListener(l);
    }

    /**
     * Mask edits take view indices, which pass unchanged to the delegate and are interpreted
     * against its own current view.
     */
    public void addToColumnMask(int[] viewIndices) {
        project.addToColumnMask(viewIndices);
    }

    public void addToRowMask(int[] viewIndices) {
        project.addToRowMask(viewIndices);
    }

    public void clearColumnMask() {
        project.clearColumnMask();
    }

    public void clearRowMask() {
        project.clearRowMask();
    }

    /**
     * Index conversions depend entirely on the delegate's current ordering; the adapter adds no
     * mapping of its own.
     */
    public int convertModelColumnIndexToView(int modelColumnIndex) {
        return project.convertModelColumnIndexToView(modelColumnIndex);
    }

    public int convertModelRowIndexToView(int modelRowIndex) {
        return project.convertModelRowIndexToView(modelRowIndex);
    }

    public int convertViewColumnIndexToModel(int viewIndex) {
        return project.convertViewColumnIndexToModel(viewIndex);
    }

    public int convertViewRowIndexToModel(int viewIndex) {
        return project.convertViewRowIndexToModel(viewIndex);
    }

    public void fireColumnMetadataChanged() {
        project.fireColumnMetadataChanged();
    }

    public void fireRowMetadataChanged() {
        project.fireRowMetadataChanged();
    }

    public VectorColorModel getColumnColorModel() {
        return project.getColumnColorModel();
    }

    public Dendrogram getColumnDendrogram() {
        return project.getColumnDendrogram();
    }

    public SelectionModel getColumnSelectionModel() {
        return project.getColumnSelectionModel();
    }

    public List<? extends ProjectSortKey> getColumnSortKeys() {
        return project.getColumnSortKeys();
    }

    public int[] getColumnSortOrder() {
        return project.getColumnSortOrder();
    }

    public ElementSelectionModel getElementSelectionModel() {
        return project.getElementSelectionModel();
    }

    public List<Node> getHighlightedColumnDendrogramNodes() {
        return project.getHighlightedColumnDendrogramNodes();
    }

    public List<Node> getHighlightedRowDendrogramNodes() {
        return project.getHighlightedRowDendrogramNodes();
    }

    /**
     * Both flags pass through untouched, and the delegate decides what they mean.
     */
    public int[] getModelColumnIndices(boolean includeSelectedColumns, boolean excludeMaskedColumns) {
        return project.getModelColumnIndices(includeSelectedColumns, excludeMaskedColumns);
    }

    public int[] getModelRowIndices(boolean includeSelectedRows, boolean excludeMaskedRows) {
        return project.getModelRowIndices(includeSelectedRows, excludeMaskedRows);
    }

    public Dataset getOriginalDataset() {
        return project.getOriginalDataset();
    }

    public VectorColorModel getRowColorModel() {
        return project.getRowColorModel();
    }

    public Dendrogram getRowDendrogram() {
        return project.getRowDendrogram();
    }

    public Filter getRowFilter() {
        return project.getRowFilter();
    }

    public SelectionModel getRowSelectionModel() {
        return project.getRowSelectionModel();
    }

    public List<? extends ProjectSortKey> getRowSortKeys() {
        return project.getRowSortKeys();
    }

    public int[] getRowSortOrder() {
        return project.getRowSortOrder();
    }

    /**
     * Returns the delegate's dataset object; the adapter does no sorting or filtering itself.
     */
    public Dataset getSortedFilteredDataset() {
        return project.getSortedFilteredDataset();
    }

    public int getViewColumnCount() {
        return project.getViewColumnCount();
    }

    public TIntHashSet getViewColumnMask() {
        return project.getViewColumnMask();
    }

    public ListSelectionModel getViewRowCategoriesSelectionModel() {
        return project.getViewRowCategoriesSelectionModel();
    }

    public int getViewRowCount() {
        return project.getViewRowCount();
    }

    public TIntHashSet getViewRowMask() {
        return project.getViewRowMask();
    }

    public boolean isColumnSortOrderPreservesDendrogram() {
        return project.isColumnSortOrderPreservesDendrogram();
    }

    public boolean isRowSortOrderPreservesDendrogram() {
        return project.isRowSortOrderPreservesDendrogram();
    }

    public void removeFromColumnMask(int[] viewIndices) {
        project.removeFromColumnMask(viewIndices);
    }

    public void removeFromRowMask(int[] viewIndices) {
        project.removeFromRowMask(viewIndices);
    }

    public void removeProjectListener(ProjectListener l) {
        project.removeProjectListener(l);
    }

    public void setColumnDendrogram(Dendrogram d) {
        project.setColumnDendrogram(d);
    }

    public void setColumnSortOrder(List<? extends ProjectSortKey> sortKeys) {
        project.setColumnSortOrder(sortKeys);
    }

    /**
     * Replacing the dataset replaces it in the delegate, so every adapter sharing that delegate
     * sees the new data.
     */
    public void setDataset(Dataset dataset) {
        project.setDataset(dataset);
    }

    public void setHighlightedColumnDendrogramNodes(List<Node> searchResults) {
        project.setHighlightedColumnDendrogramNodes(searchResults);
    }

    public void setHighlightedRowDendrogramNodes(List<Node> searchResults) {
        project.setHighlightedRowDendrogramNodes(searchResults);
    }

    public void setRowDendrogram(Dendrogram d) {
        project.setRowDendrogram(d);
    }

    public void setRowFilter(Filter filter) {
        project.setRowFilter(filter);
    }

    public void setRowSortOrder(List<? extends ProjectSortKey> sortKeys) {
        project.setRowSortOrder(sortKeys);
    }

    public void setSelectedModelColumnIndices(int[] selectedModelIndices) {
        project.setSelectedModelColumnIndices(selectedModelIndices);
    }

    public void setSelectedModelRowIndices(int[] selectedModelIndices) {
        project.setSelectedModelRowIndices(selectedModelIndices);
    }

    /**
     * Printing an adapter gives the same text as printing the wrapped project.
     */
    @Override
    public String toString() {
        return project.toString();
    }
}
