package org.tornenex.genee.heatmap;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.filter.Filter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.table.ProjectSorter;

/**
 * IndexMapper keeps track of the view mask, selection mask/model, and filter (status), translating indices accordingly.
 *
 * WHEN ADDING FUNCTIONALITY, USE "VIEW INDICES" FOR ALL EXTERNAL METHODS AND USE "MODEL INDICES" ONLY FOR INTERNAL USE.
 *
 * Model indices: When a dataset is used by ComponentPane or one of its derivatives, an IndexMapper maps the actual
 * row/column data (the "model") onto one that applies transpose and sort transformations (the "view"). In order to
 * provide access to the actual data underlying a user's action (selection or mask/unmask), methods of those classes
 * need to translate from "view indices" to "model indices." This is done with a view-to-model index mapping.
 *
 * The model mask holds model indices; these are mapped to view indices and applied to the view mask, which is
 * what external code sees.
 */
public class IndexMapper {
    private Filter filter;
    private FilterListener filterListener;
    private boolean isRows;
    private TIntHashSet maskedModelIndices;
    private TIntHashSet maskedViewIndices;
    /** Supports quick conversion of a single model index to a view index, filtering any that are excluded. */
    private Map<Integer, Integer> modelToView;
    private Project project;
    private AbstractSelectionModel selectionModel;
    private ProjectSorter sorter;
    /** Model indices in sorted order. */
    private int[] sortOrder;
    /** Model indices in view order; null if there is neither a sort order nor an active filter. */
    private int[] viewOrder;

    public IndexMapper(
            Project project,
            ProjectSorter sorter,
            AbstractSelectionModel selectionModel,
            TIntHashSet viewMask,
            boolean isRows,
            FilterListener filterListener)
    {
        this.project = project;
        this.sorter = sorter;
        this.selectionModel = selectionModel;
        this.maskedViewIndices = viewMask;
        this.isRows = isRows;
        this.filterListener = filterListener;
    }

    public void addToMask(int[] viewIndices) {
        if (null == maskedModelIndices) {
            maskedModelIndices = new TIntHashSet();
        }
        for (int i = 0, n = viewIndices.length; i < n; i++) {
            // Masks are stored as model indices so they survive later re-sorting and filtering.
            int originalIndex = convertViewIndexToModel(viewIndices[i]);
            maskedModelIndices.add(originalIndex);
        }
        updateViewMaskFromModel();
    }

    public int convertModelIndexToView(int modelIndex) {
        if (null != modelToView) {
            Integer viewIndex = modelToView.get(modelIndex);
            // Model indices removed by the filter have no view position and map to -1.
            return null != viewIndex ? viewIndex : -1;
        } else {
            return modelIndex;
        }
    }

    /**
     * Get a list of model indices in view order, for external code to consume:
     * @param includeSelection restrict to those that are presently selected. If false, get the whole view order.
     * @param excludeMask exclude those in the mask. If false, masked indices are kept.
     */
    public int[] convertToView(boolean includeSelection, boolean excludeMask) {
        int[] indices = viewOrder;
        // Restrict to the view-selected indices, if any:
        int[] viewSelectedIndices = null;
        if (includeSelection) {
            viewSelectedIndices = selectionModel.getSelectedViewIndices();
        }
        if (excludeMask && maskedViewIndices != null && maskedViewIndices.size() > 0) {
            int count = null != indices ? indices.length : getOriginalDataset().getRowCount();
            // With no selection, every view position from 0 to count-1 is a candidate. The result
            // holds view positions, not model indices.
            viewSelectedIndices = removeMaskedIndices(viewSelectedIndices, maskedViewIndices, count);
        }
        if (viewSelectedIndices != null) {
            // Any selected elements now actually map to sorted indices:
            indices = new int[viewSelectedIndices.length];
            for (int i = 0, n = indices.length; i < n; i++) {
                // Converts view positions to model indices through viewOrder. Without a viewOrder,
                // positions already equal model indices.
                indices[i] = null != viewOrder ? viewOrder[viewSelectedIndices[i]] : viewSelectedIndices[i];
            }
        }
        // Can return the viewOrder array itself, or null when there is no viewOrder, no selection
        // and no mask to exclude.
        return indices;
    }

    public int convertViewIndexToModel(int viewIndex) {
        // Out-of-range view indices give -1 only when a viewOrder exists. Otherwise the index is
        // passed through unchecked.
        return (null != viewOrder) ? (viewIndex < viewOrder.length && viewIndex >= 0) ? viewOrder[viewIndex] : -1 : viewIndex;
    }

    public Filter getFilter() {
        return filter;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public List<? extends ProjectSortKey> getSortKeys() {
        return sorter.getSortKeys();
    }

    public int[] getSortOrder() {
        return sortOrder;
    }

    public int getViewCount() {
        if (null == getOriginalDataset()) {
            return 0;
        }
        return (null != viewOrder) ? viewOrder.length: getOriginalDataset().getRowCount();
    }

    public TIntHashSet getViewMask() {
        return maskedViewIndices;
    }

    /**
     * @return true if the dendrogram should be properly aligned with the items column.
     */
    public boolean isSortOrderPreservesDendrogram() {
        return sorter.isDendrogramValid();
    }

    public void removeFromMask(int[] viewIndices) {
        for (int i = 0, n = viewIndices.length; i < n; i++) {
            int originalIndex = convertViewIndexToModel(viewIndices[i]);
            if (null != maskedModelIndices) {
                maskedModelIndices.remove(originalIndex);
            }
        }
        updateViewMaskFromModel();
        // Unmasking also clears the whole selection.
        selectionModel.setSelectedModelIndices(new int[0]);
    }

    public void setFilter(Filter filter) {
        if (this.filter != null) {
            // Moves the listener so that only the current filter notifies it. Mappings are not
            // recomputed here.
            this.filter.removeFilterListener(filterListener);
        }
        this.filter = filter;
        if (filter != null) {
            filter.addFilterListener(filterListener);
        }
    }

    public void setSelectedModelIndices(int[] selectedModelIndices) {
        selectionModel.setSelectedModelIndices(selectedModelIndices);
    }

    public void updateMappings() {

        // == Update sort order mapping:

        if (project.getOriginalDataset() == null) {
            return;
        }
        Dataset dataset = getOriginalDataset();

        // The filter is initialised on the sorted slice, so its row positions follow the sort
        // order rather than model order.
        Dataset processedDataset = DatasetUtil.sliceView(dataset, sortOrder, null);
        int length = processedDataset.getRowCount();
        // viewOrder stays null when there is no sort order and no active filter, which every
        // conversion treats as the identity mapping.
        viewOrder = sortOrder;

        // == Update filter mapping:

        if (filter != null && !filter.isEmpty() && filter.isEnabled()) {
            TIntArrayList filteredOrder = new TIntArrayList();
            filter.init(processedDataset);
            for (int i = 0; i < length; i++) {
                if (filter.accept(i)) {
                    // The filter saw rows in sort order, so i is a sort position and must be
                    // mapped back to a model index. For example, with sortOrder [2,0,1], accepting
                    // position 1 stores model index 0.
                    int originalIndex = (null == sortOrder) ? i : sortOrder[i];
                    filteredOrder.add(originalIndex);
                }
            }
            viewOrder = filteredOrder.toArray();
        }

        // Populate modelToView, providing a reverse mapping to viewOrder:
        if (viewOrder != null) {
            modelToView = new HashMap<>();
            for (int i = 0, n = viewOrder.length; i < n; i++) {
                modelToView.put(viewOrder[i], i);
            }
        } else {
            modelToView = null;
        }
        // View positions shift whenever the sort or filter changes. The view mask is rebuilt from
        // the model mask, which is the lasting record.
        updateViewMaskFromModel();
    }

    protected void setSortOrder(List<? extends ProjectSortKey> sortKeys) {
        sorter.setSortKeys(sortKeys);
        // sortOrder must be refreshed before updateMappings, which reads it.
        sortOrder = sorter.getSortedIndices(project);
        updateMappings();
    }

    /** Clears the view mask and drops the model mask. */
    void clearMask() {
        // Cleared in place rather than replaced, because this set is the one passed to the
        // constructor and may be held elsewhere.
        maskedViewIndices.clear();
        maskedModelIndices = null;
    }

    private Dataset getOriginalDataset() {
        Dataset dataset = project.getOriginalDataset();
        // Column mappers work on a transposed view, so rows always represent the mapped axis.
        return isRows ? dataset : DatasetUtil.transposeView(dataset);
    }

    private void updateViewMaskFromModel() {
        if (null != maskedViewIndices) {
            maskedViewIndices.clear();
        }
        if (null != maskedModelIndices) {
            if (null == maskedViewIndices) {
                maskedViewIndices = new TIntHashSet();
            }
            for (TIntIterator itr = maskedModelIndices.iterator(); itr.hasNext(); ) {
                int nextModelIndex = itr.next();
                int viewIndex = convertModelIndexToView(nextModelIndex);
                maskedViewIndices.add(viewIndex);
            }
        }
    }

    private static int[] removeMaskedIndices(int[] indices, TIntHashSet mask, int count) {
        TIntArrayList unmasked = new TIntArrayList();
        if (null != indices) {
            for (int i = 0, n = indices.length; i < n; i++) {
                int index = indices[i];
                if (!mask.contains(index)) {
                    unmasked.add(index);
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                if (!mask.contains(i)) {
                    unmasked.add(i);
                }
            }
        }
        return unmasked.toArray();
    }
}
