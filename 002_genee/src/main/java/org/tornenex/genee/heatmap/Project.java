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
 * The Project bean. It contains datasets, view state (selection models), and filters.
 */
public interface Project {
    /**
     * Returns an identifier for this Project.
     * @return
     */
    String getId();

    /**
     * Sets the attached matrix dataset.
     * @param dataset
     */
    void setDataset(Dataset dataset);

    /**
     * Returns the dendrogram associated with the rows of this project, if any.
     * @return
     */
    Dendrogram getRowDendrogram();

    /**
     * Returns the dendrogram associated with the columns of this project, if any.
     * @return
     */
    Dendrogram getColumnDendrogram();

    /**
     * Sets the attached row dendrogram
     * @param rowDendrogram
     */
    void setRowDendrogram(Dendrogram rowDendrogram);

    /**
     * Sets the attached column dendrogram.
     * @param columnDendrogram
     */
    void setColumnDendrogram(Dendrogram columnDendrogram);

    /**
     * Returns the original Dataset set on this project. The Dataset returned should be used for read operations only.
     * New Datasets, such as a sorted column Dataset should be created using
     * {@link org.tornenex.genee.matrix.DatasetUtil#sliceView(Dataset, int[], int[])}
     * @return
     */
    Dataset getOriginalDataset();

    /**
     * Gets the Dataset to be visualized, after sorting rows and columns and filtering rows.
     * @return
     */
    Dataset getSortedFilteredDataset();

    /**
     * Sets the list of row sort keys
     * @param rowSortKeys
     */
    void setRowSortOrder(List<? extends ProjectSortKey> rowSortKeys);

    /**
     * Returns the list of row sort keys. It preserves information that
     * a {@link javax.swing.RowSorter.SortKey} does not, namely the metadata attribute the sort is performed on.
     * @return
     */
    List<? extends ProjectSortKey> getRowSortKeys();

    /**
     * Sets the list of column sort keys
     * @param columnSortKeys
     */
    void setColumnSortOrder(List<? extends ProjectSortKey> columnSortKeys);

    /**
     * Returns the list of column sort keys.
     * @return
     */
    List<? extends ProjectSortKey> getColumnSortKeys();

    /**
     * <p>Gets a list of integers describing the sorted order of the rows in the displayed table.&nbsp; Each
     * position in the {@code int} array represents a row in the view table, and has a value representing the row
     * index in the model table.&nbsp; (This can be thought of as <i>this group of indices in the model corresponds
     * to that group of indices in the view.</i>)&nbsp; The view index of an element within the array is an
     * implied value and not explicitly stored.</p>
     *
     * <p>Note that not all model indices are necessarily represented in the view index array (due to filtering of
     * rows), and some values in the view index array may be the same.</p>
     *
     * @return an array of integers containing sorted row order
     */
    int[] getRowSortOrder();

    /**
     * Gets the sorted order of the columns in the displayed table.
     * @return The ordered column indices
     */
    int[] getColumnSortOrder();

    /**
     * Returns the row groups to be applied to this project.
     * @return
     */
    ProjectSortKey[] getRowGroupBy();

    /**
     * Sets the row groups for the current project
     * @param rowGroupBy
     */
    void setRowGroupBy(ProjectSortKey[] rowGroupBy);

    /**
     * Returns the column groups to be applied to this project.
     * @return
     */
    ProjectSortKey[] getColumnGroupBy();

    /**
     * Sets the column groups for the current project
     * @param columnGroupBy
     */
    void setColumnGroupBy(ProjectSortKey[] columnGroupBy);

    /**
     * Converts row index of the underlying view to the index of the model (source)
     *
     * @param rowIndex the index of the row in the view
     * @return the index of the corresponding row in the model
     */
    int convertViewRowIndexToModel(int rowIndex);

    /**
     * Converts the model row index to the index of the view
     * @param rowIndex the index of the row in the model
     * @return the index of the corresponding row in the view
     */
    int convertModelRowIndexToView(int rowIndex);

    /**
     * Converts column index of the underlying view to the index of the model (source)
     *
     * @param columnIndex the index of the column in the view
     * @return the index of the corresponding column in the model
     */
    int convertViewColumnIndexToModel(int columnIndex);

    /**
     * Converts the model column index to the index of the view
     *
     * @param columnIndex the index of the column in the model
     * @return the index of the corresponding column in the view
     */
    int convertModelColumnIndexToView(int columnIndex);

    /**
     * Returns the number of rows currently displayed in the view. May be different than the number of rows in the
     * model, due to filtering or other operations.
     * @return
     */
    int getViewRowCount();

    /**
     * Returns the number of columns currently displayed in the view. May be different than the number of
     * columns in the model, due to operations such as removing groups of columns.
     * @return
     */
    int getViewColumnCount();

    /**
     * Returns the model index of selected rows
     * @param fallbackToAll If user has not yet selected any, return all row indices.
     * @param sortedByView If true, the indices are sorted according to the current displayed view.
     * @return
     */
    int[] getModelRowIndices(boolean fallbackToAll, boolean sortedByView);

    /**
     * Returns the model index of selected columns
     * @param fallbackToAll If user has not yet selected any, return all column indices.
     * @param sortedByView If true, the indices are sorted according to the current displayed view.
     * @return
     */
    int[] getModelColumnIndices(boolean fallbackToAll, boolean sortedByView);

    /**
     * Returns the model for the selected rows.
     * @return
     */
    SelectionModel getRowSelectionModel();

    /**
     * Returns the model for the selected columns.
     * @return
     */
    SelectionModel getColumnSelectionModel();

    /**
     * Sets the currently selected row indices of this dataset, as model indices (absolute index of
     * the row at the dataset, instead of a view index from a table)
     * @param indices
     */
    void setSelectedModelRowIndices(int[] indices);

    /**
     * Sets the currently selected column indices of this dataset, as model indices (absolute index of
     * the columns at the dataset, instead of a view index from a table)
     * @param indices
     */
    void setSelectedModelColumnIndices(int[] indices);

    /**
     * Returns the color model to use to render rows
     * @return
     */
    VectorColorModel getRowColorModel();

    /**
     * Returns the color model to use to render columns
     * @return
     */
    VectorColorModel getColumnColorModel();

    /**
     * Returns the model for selected row categories.
     * @return
     */
    ListSelectionModel getViewRowCategoriesSelectionModel();

    /**
     * Returns the highlighted row nodes in the row dendrogram (only visually highlighted, not row selection based)
     * @return 
     */
    List<Node> getHighlightedRowDendrogramNodes();

    /**
     * Sets the highlighted row nodes in the row dendrogram
     * @param highlightedRowDendrogramNodes
     */
    void setHighlightedRowDendrogramNodes(List<Node> highlightedRowDendrogramNodes);

    /**
     * Returns the highlighted column nodes in the column dendrogram (only visually highlighted, not column selection based)
     * @return 
     */
    List<Node> getHighlightedColumnDendrogramNodes();

    /**
     * Sets the highlighted column nodes in the column dendrogram
     * @param highlightedColumnDendrogramNodes
     */
    void setHighlightedColumnDendrogramNodes(List<Node> highlightedColumnDendrogramNodes);

    /**
     * Returns a model for the values of individual cells selected by the user
     * @return
     */
    ElementSelectionModel getElementSelectionModel();

    /**
     * Notifies that the row metadata changed.
     */
    void fireRowMetadataChanged();

    /**
     * Notifies that the column metadata changed.
     */
    void fireColumnMetadataChanged();

    /**
     * Returns the row filter associated with this project
     * @return
     */
    Filter getRowFilter();

    /**
     * Sets the row filter to be used in this project
     * @param filter
     */
    void setRowFilter(final Filter filter);

    /**
     * Sets the column filter to be used in this project
     * @param filter
     */
    void setColumnFilter(Filter filter);

    /**
     * Returns the column mask associated with this project
     * @return
     */
    TIntHashSet getViewColumnMask();

    /**
     * Adds the specified columns to the view mask.
     * @param viewIndices
     */
    void addToColumnMask(int[] viewIndices);

    /**
     * Removes the specified columns from the view mask.
     * @param viewIndices
     */
    void removeFromColumnMask(int[] viewIndices);

    /**
     * Clears the column mask
     */
    void clearColumnMask();

    /**
     * Returns the row mask associated with this project.
     * @return
     */
    TIntHashSet getViewRowMask();

    /**
     * Adds the specified rows to the view mask.
     * @param viewIndices
     */
    void addToRowMask(int[] viewIndices);

    /**
     * Removes the specified rows from the view mask.
     * @param viewIndices
     */
    void removeFromRowMask(int[] viewIndices);

    /**
     * Clears the row mask
     */
    void clearRowMask();

    /**
     * Whether new row ordering preserves the dendrogram.
     * @return
     */
    boolean isRowSortOrderPreservesDendrogram();

    /**
     * Whether new column ordering preserves the dendrogram.
     * @return
     */
    boolean isColumnSortOrderPreservesDendrogram();

    /**
     * Registers a listener to be told about changes to this project.
     */
    void addProjectListener(ProjectListener listener);

    /**
     * Unregisters a listener added with addProjectListener.
     */
    void removeProjectListener(ProjectListener listener);
}
