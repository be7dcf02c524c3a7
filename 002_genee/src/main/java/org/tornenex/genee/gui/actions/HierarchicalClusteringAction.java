/*
 * Hierarchical clustering of the current heat map's rows, columns or both, run as an input action.
 * The constructor builds the parameter form. beforeWindowShown fills the group-by field lists from
 * the project's metadata. customizeMap copies the current row and column selections into the
 * parameter map. execute then clusters each axis whose metric is set, maps the resulting orders
 * back onto the filtered, sorted view, and returns a folder node. That node holds a new project
 * with the reordered data, the dendrograms, leaf-id metadata and a customizer that draws gaps
 * between groups. The selected indices reach execute only through the two map keys that
 * customizeMap writes and execute removes.
 */
package org.tornenex.genee.gui.actions;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.ComponentCustomizer;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.application.UserUtil;
import org.tornenex.genee.clustering.hierarchical.Dendrogram;
import org.tornenex.genee.clustering.hierarchical.HCLClusterHelper;
import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.PrecomputedDistance;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.gui.parameters.CheckBoxListParameter;
import org.tornenex.genee.gui.parameters.CheckBoxParameter;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.HiddenInputLabel;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SizesAndPositions;
import org.tornenex.genee.heatmap.SizesAndPositionsEvent;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * {@link AbstractInputAction} for performing hierarchical clustering.
 *
 */
public class HierarchicalClusteringAction extends AbstractInputAction {

    /**
     * Parameter labels, which double as the keys that customizeMap and execute read from the
     * parameter map.
     */
    private static final String CLUSTER_COLUMNS_ROW_SPACE = "Cluster columns in space of selected rows only";
    private static final String CLUSTER_COLUMNS = "Cluster columns";
    private static final String COLUMN_DIST_METRIC = "Column distance metric";
    private static final String COLUMNS_CLUSTER_SELECTED_COLUMNS = "Cluster selected columns only";

    private static final String CLUSTER_ROWS_COLUMN_SPACE = "Cluster rows in space of selected columns only";
    private static final String CLUSTER_ROWS = "Cluster rows";
    private static final String ROW_DIST_METRIC = "Row distance metric";
    private static final String ROWS_CLUSTER_SELECTED_ROWS = "Cluster selected rows only";

    private static final String GROUP_ROWS_ENABLED = "Group rows";
    private static final String GROUP_ROWS_BY = "Group rows by";
    private static final String GROUP_COLUMNS_ENABLED = "Group columns";
    private static final String GROUP_COLUMNS_BY = "Group columns by";

    private static final String LINKAGE_METHOD = "Linkage method";

    /**
     * Keys with no form control of their own: customizeMap stores int arrays of selected view
     * indices under them, and execute removes them again.
     */
    private static final String SELECTED_ROW_INDICES_KEY = "Selected row indices";
    private static final String SELECTED_COLUMN_INDICES_KEY = "Selected column indices";

    /**
     * Group-by field selectors returned by ClusteringActionUtil.addClusterOptionsParameters; they
     * start empty and are filled in beforeWindowShown for each project.
     */
    private CheckBoxListParameter columnMetadataSelectorParameter;
    private CheckBoxListParameter rowMetadataSelectorParameter;
    /**
     * Kept as fields so beforeWindowShown can append extra metrics to each combo box after
     * construction.
     */
    private ComboBoxParameter columnMetricComboBox;
    private ComboBoxParameter rowMetricComboBox;

    /**
     * Creates this action and sets its name, tooltip text, input panel and icon accordingly.
     */
    public HierarchicalClusteringAction() {
        super("Hierarchical Clustering");
        putValue(Action.SHORT_DESCRIPTION, "Hierarchical clustering");
        putValue(Action.SMALL_ICON, IconManager.loadIcon("16x16/hcl.png"));
        // Row and column metric choices come from separate lists, so each combo box is built from
        // its own array; both start on ClusteringActionUtil.PEARSON.
        List<BasicMapEntry<DistanceFunction>> columnMetrics = new ArrayList<>();
        columnMetrics.addAll(Arrays.asList(ClusteringActionUtil.DISTANCE_METRICS));
        List<BasicMapEntry<DistanceFunction>> rowMetrics = new ArrayList<>();
        rowMetrics.addAll(Arrays.asList(ClusteringActionUtil.DISTANCE_METRICS));
        columnMetricComboBox = new ComboBoxParameter(
                columnMetrics.toArray(new BasicMapEntry[0]),
                ClusteringActionUtil.PEARSON
        );
        rowMetricComboBox = new ComboBoxParameter(
                rowMetrics.toArray(new BasicMapEntry[0]),
                ClusteringActionUtil.PEARSON
        );
        // Column clustering starts checked and row clustering (below) starts unchecked; each check
        // box is also handed to addClusterOptionsParameters together with the options of its
        // section.
        CheckBoxParameter clusterColumnsCheckBox = new CheckBoxParameter(CLUSTER_COLUMNS, true);
        addParameter(new HiddenInputLabel(CLUSTER_COLUMNS), clusterColumnsCheckBox, true);
        addParameter(COLUMN_DIST_METRIC, columnMetricComboBox, false);
        columnMetadataSelectorParameter = ClusteringActionUtil.addClusterOptionsParameters(this,
                GROUP_COLUMNS_ENABLED,
                GROUP_COLUMNS_BY,
                COLUMNS_CLUSTER_SELECTED_COLUMNS,
                CLUSTER_COLUMNS_ROW_SPACE,
                COLUMN_DIST_METRIC,
                clusterColumnsCheckBox
        );
        // The separator splits the column options from the row options; a second one below sets
        // off the linkage choice.
        getInputPanelBuilder().getFormBuilder().addSeparator();
        CheckBoxParameter clusterRowsCheckBox = new CheckBoxParameter(CLUSTER_ROWS, false);
        addParameter(new HiddenInputLabel(CLUSTER_ROWS), clusterRowsCheckBox, true);
        addParameter(ROW_DIST_METRIC, rowMetricComboBox, false);
        rowMetadataSelectorParameter = ClusteringActionUtil.addClusterOptionsParameters(this,
                GROUP_ROWS_ENABLED,
                GROUP_ROWS_BY,
                ROWS_CLUSTER_SELECTED_ROWS,
                CLUSTER_ROWS_COLUMN_SPACE,
                ROW_DIST_METRIC,
                clusterRowsCheckBox
        );
        getInputPanelBuilder().getFormBuilder().addSeparator();
        // Only three linkage methods are offered, and average linkage is the default.
        LinkageMethod[] choices = {
                LinkageMethod.SINGLE_LINKAGE,
                LinkageMethod.COMPLETE_LINKAGE,
                LinkageMethod.AVERAGE_LINKAGE
        };
        addParameter(LINKAGE_METHOD, new ComboBoxParameter(choices, LinkageMethod.AVERAGE_LINKAGE), false);
    }

    /**
     * Refreshes the group-by choices from the current project every time the window opens, and
     * always returns true.
     */
    @Override
    public boolean beforeWindowShown() {
        Project project = Application.getProject();

        String[] rowFields = MetadataUtil.getNames(
                project.getOriginalDataset().getRowMetadata()
        ).toArray(new String[0]);
        // Case-insensitive sorting lists fields such as "id", "Gene" and "alpha" as alpha, Gene,
        // id.
        Arrays.sort(rowFields, String.CASE_INSENSITIVE_ORDER);
        rowMetadataSelectorParameter.init(rowFields);

        String[] columnFields = MetadataUtil.getNames(
                project.getOriginalDataset().getColumnMetadata()
        ).toArray(new String[0]);
        Arrays.sort(columnFields, String.CASE_INSENSITIVE_ORDER);
        columnMetadataSelectorParameter.init(columnFields);

        // Molecule metrics are added only when UserUtil.isBroadUser() returns true. Any Throwable
        // is printed and swallowed, so the window still opens with the standard metrics.
        if (UserUtil.isBroadUser()) {
            try {
                ClusteringActionUtil.addMoleculeMetrics(rowMetricComboBox, project.getOriginalDataset().getRowMetadata());
                ClusteringActionUtil.addMoleculeMetrics(columnMetricComboBox, project.getOriginalDataset().getColumnMetadata());
            }
            catch (Throwable x) {
                x.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Each of the four Boolean entries read here must be present, because unboxing a null throws
     * NullPointerException.
     */
    @Override
    protected void customizeMap(Project p, Map<String, Object> map) {

        // Selected columns are needed when clustering only the selected columns, or when
        // clustering rows in the space of the selected columns.
        boolean getSelectedColumns = ((Boolean) map.get(COLUMNS_CLUSTER_SELECTED_COLUMNS))  ||
                ((Boolean) map.get(CLUSTER_ROWS_COLUMN_SPACE));
        if (getSelectedColumns) {
            map.put(SELECTED_COLUMN_INDICES_KEY, p.getColumnSelectionModel().getSelectedViewIndices());
        }

        // Selected rows are needed for the matching two cases on the row side.
        boolean getSelectedRows = ((Boolean) map.get(ROWS_CLUSTER_SELECTED_ROWS)) ||
                ((Boolean) map.get(CLUSTER_COLUMNS_ROW_SPACE));
        if (getSelectedRows) {
            map.put(SELECTED_ROW_INDICES_KEY, p.getRowSelectionModel().getSelectedViewIndices());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier status) throws Exception {

        // A single linkage method serves both the row clustering and the column clustering.
        final LinkageMethod linkageMethod = (LinkageMethod) map.get(LINKAGE_METHOD);

        /*
            Process row parameters
         */
        final BasicMapEntry<DistanceFunction> rowMetricObject = (BasicMapEntry<DistanceFunction>) map.get(ROW_DIST_METRIC);
        boolean rowsGrouped = (Boolean) map.get(GROUP_ROWS_ENABLED);
        // Group-by fields apply only when grouping is enabled. An empty field list is treated the
        // same as none.
        Object rowTypes[] = (Object[]) (rowsGrouped ? map.get(GROUP_ROWS_BY) : null);
        String[] groupRowsByField = null;
        if (rowTypes != null && rowTypes.length > 0) {
            groupRowsByField = new String[rowTypes.length];
            for (int i = 0; i < rowTypes.length; i++) {
                groupRowsByField[i] = (String) rowTypes[i];
            }
        }

        /*
            Process column parameters
         */
        final BasicMapEntry<DistanceFunction> columnMetricObject = (BasicMapEntry<DistanceFunction>) map.get(COLUMN_DIST_METRIC);
        boolean columnsGrouped = (Boolean) map.get(GROUP_COLUMNS_ENABLED);
        Object[] groupColumnsByArray = (Object[]) (columnsGrouped ? map.get(GROUP_COLUMNS_BY) : null);
        String[] groupColumnsByField = null;
        if (groupColumnsByArray != null && groupColumnsByArray.length > 0) {
            groupColumnsByField = new String[groupColumnsByArray.length];
            for (int i = 0; i < groupColumnsByArray.length; i++) {
                groupColumnsByField[i] = (String) groupColumnsByArray[i];
            }
        }

        final Dataset filteredSortedDataset = (Dataset) map.get("dataset");
        // Both arrays are removed, so they are not left in the map that is later passed to
        // getHistory.
        int[] selectedRowIndices = (int[]) map.remove(SELECTED_ROW_INDICES_KEY);
        int[] selectedColumnIndices = (int[]) map.remove(SELECTED_COLUMN_INDICES_KEY);

        // An empty selection becomes null, which means use every row or column. A selection of
        // exactly one is rejected below. For example, 0 selected rows clusters all rows, while 1
        // selected row throws.
        if (selectedRowIndices != null && selectedRowIndices.length == 0) {
            selectedRowIndices = null;
        }
        if (selectedColumnIndices != null && selectedColumnIndices.length == 0) {
            selectedColumnIndices = null;
        }

        if (selectedRowIndices != null && selectedRowIndices.length <= 1) {
            throw new RuntimeException("Please select more than one row.");
        }
        if (selectedColumnIndices != null && selectedColumnIndices.length <= 1) {
            throw new RuntimeException("Please select more than one column.");
        }

        Dendrogram rowDendrogram = null;
        int[] reorderedRowIndices = null;
        boolean rowsSelectedOnly = (Boolean) map.get(ROWS_CLUSTER_SELECTED_ROWS);
        boolean columnsSelectedOnly = (Boolean) map.get(COLUMNS_CLUSTER_SELECTED_COLUMNS);
        Map<Identifier, TIntArrayList> groupByToRowIndices = null;

        if (rowMetricObject != null) {

            boolean space = (Boolean) map.get(CLUSTER_ROWS_COLUMN_SPACE);
            final Dataset selectedDataset;
            // With a precomputed metric, the original dataset is read as a square distance matrix.
            // The same model indices pick both the rows and the columns of the sub-matrix. For
            // example, indices {2,5} give a 2x2 matrix of entries (2,2), (2,5), (5,2) and (5,5).
            // Column-space slicing is refused because the distances come from the matrix itself.
            if (rowMetricObject.getValue() instanceof PrecomputedDistance) {
                if (space) {
                    throw new RuntimeException("Can't cluster rows in selected column space when using a precomputed matrix.");
                }
                Project p = (Project) map.get("project");
                Dataset originalDataset = p.getOriginalDataset();
                // When this returns null, the fallback is IOUtil.seqInt over the original row
                // count.
                int[] selectedModelIndices = p.getModelRowIndices(rowsSelectedOnly && selectedRowIndices != null, false);
                if (selectedModelIndices == null) {
                    selectedModelIndices = IOUtil.seqInt(originalDataset.getRowCount());
                }
                selectedDataset = new RowMajorArray2DDataset("", selectedModelIndices.length, selectedModelIndices.length);
                for (int i = 0; i < selectedModelIndices.length; i++) {
                    int oi = selectedModelIndices[i];
                    for (int j = 0; j < selectedModelIndices.length; j++) {
                        int oj = selectedModelIndices[j];
                        selectedDataset.setValue(i, j, originalDataset.getValue(oi,oj));
                    }
                }
            }
            else {
                // The filtered, sorted view is sliced to the selected rows when clustering selected
                // rows only, and to the selected columns only in column-space mode.
                selectedDataset = DatasetUtil.sliceView(
                        filteredSortedDataset,
                        rowsSelectedOnly ? selectedRowIndices : null,
                        space ? selectedColumnIndices : null
                );
            }
            // Only the row metric, grouping and linkage are supplied. The three column slots are
            // null, so this helper is used for the row results only.
            HCLClusterHelper c = new HCLClusterHelper(
                    selectedDataset,
                    rowMetricObject.getValue(),
                    groupRowsByField,
                    linkageMethod,
                    null,
                    null,
                    null
            );

            // The row order indexes rows of selectedDataset, not the full view; the remapping
            // below converts it when only the selected rows were clustered.
            rowDendrogram = c.getRowDendrogram();
            reorderedRowIndices = c.getRowOrder();
            groupByToRowIndices = c.getGroupByToRowIndices();
        }

        Dendrogram columnDendrogram = null;
        int[] reorderedColumnIndices = null;
        Map<Identifier, TIntArrayList> groupByToColumnIndices = null;

        if (columnMetricObject != null) {

            // Mirrors the row branch: row-space mode slices to the selected rows, and the
            // precomputed case builds a square sub-matrix from the model column indices.
            boolean space = (Boolean) map.get(CLUSTER_COLUMNS_ROW_SPACE);
            final Dataset selectedDataset;
            if (columnMetricObject.getValue() instanceof PrecomputedDistance) {
                if (space) {
                    throw new RuntimeException("Can't cluster columns in selected row space when using a precomputed matrix.");
                }
                Project p = (Project) map.get("project");
                Dataset originalDataset = p.getOriginalDataset();
                int[] selectedModelIndices = p.getModelColumnIndices(columnsSelectedOnly && selectedColumnIndices != null, false);
                if (selectedModelIndices == null) {
                    selectedModelIndices = IOUtil.seqInt(originalDataset.getColumnCount());
                }
                selectedDataset = new RowMajorArray2DDataset("", selectedModelIndices.length, selectedModelIndices.length);
                for (int i = 0; i < selectedModelIndices.length; i++) {
                    int oi = selectedModelIndices[i];
                    for (int j = 0; j < selectedModelIndices.length; j++) {
                        int oj = selectedModelIndices[j];
                        selectedDataset.setValue(i, j, originalDataset.getValue(oi,oj));
                    }
                }
            }
            else {
                selectedDataset = DatasetUtil.sliceView(
                        filteredSortedDataset,
                        space ? selectedRowIndices : null,
                        columnsSelectedOnly ? selectedColumnIndices : null
                );
            }
            // Only the column metric, grouping and linkage are supplied; the three row slots are
            // null.
            HCLClusterHelper c = new HCLClusterHelper(
                    selectedDataset,
                    null,
                    null,
                    null,
                    columnMetricObject.getValue(),
                    groupColumnsByField,
                    linkageMethod
            );
            columnDendrogram = c.getColumnDendrogram();
            reorderedColumnIndices = c.getColumnOrder();
            groupByToColumnIndices = c.getGroupByToColumnIndices();
        }

        // The order of the clustered subset is mapped back to view indices, and every unselected
        // row follows in its existing order. For example, with 6 rows, selection {1,3,4} and
        // cluster order {2,0,1}, the result is 4,1,3,0,2,5.
        if (rowsSelectedOnly && selectedRowIndices != null && reorderedRowIndices != null) {
            TIntArrayList indices = new TIntArrayList();
            int length = reorderedRowIndices.length;
            for (int i = 0; i < length; i++) {
                indices.add(selectedRowIndices[reorderedRowIndices[i]]);
            }
            TIntHashSet selectedRowIndicesSet = new TIntHashSet(selectedRowIndices);
            int rows = filteredSortedDataset.getRowCount();
            for (int i = 0; i < rows; i++) {
                if (!selectedRowIndicesSet.contains(i)) {
                    indices.add(i);
                }
            }
            reorderedRowIndices = indices.toArray();
        }

        // The same mapping is applied to columns: clustered selected columns come first, then the
        // remaining columns in view order.
        if (columnsSelectedOnly && selectedColumnIndices != null && reorderedColumnIndices != null) {
            TIntArrayList indices = new TIntArrayList();
            int length = reorderedColumnIndices.length;
            for (int i = 0; i < length; i++) {
                indices.add(selectedColumnIndices[reorderedColumnIndices[i]]);
            }
            TIntHashSet set = new TIntHashSet(selectedColumnIndices);
            int cols = filteredSortedDataset.getColumnCount();
            for (int i = 0; i < cols; i++) {
                if (!set.contains(i)) {
                    indices.add(i);
                }
            }
            reorderedColumnIndices = indices.toArray();
        }

        // Final copies, because the anonymous customizer below can capture only final locals.
        final Map<Identifier, TIntArrayList> _groupByToRowIndices = groupByToRowIndices;
        final Map<Identifier, TIntArrayList> _groupByToColumnIndices = groupByToColumnIndices;
        final String[] _groupRowsByField = groupRowsByField;
        final String[] _groupColumnsByField = groupColumnsByField;

        // Places a gap after the last index of each group by keeping a running total of group
        // sizes. For example, groups of 3 and 2 rows set spaces[2] and spaces[4]. This relies on
        // the group map iterating in the same order as the reordered layout.
        ComponentCustomizer componentCustomizer = new ComponentCustomizer() {
            @Override
            public void customize(Component c) {
                HeatMapPanel p = (HeatMapPanel) c;
                if (_groupRowsByField != null) {
                    SizesAndPositions rowSizes = p.getRowSizesAndPositions();
                    float[] spaces = new float[rowSizes.getLength()];
                    int index = 0;
                    float spaceSize = rowSizes.getSpaceSize();
                    for (Object group : _groupByToRowIndices.keySet()) {
                        TIntArrayList indicesForGroup = _groupByToRowIndices.get(group);
                        index += indicesForGroup.size();
                        spaces[index -1] = spaceSize;
                    }
                    rowSizes.setSpaceSizes(spaces);
                }
                if (_groupColumnsByField != null) {
                    SizesAndPositions columnSizes = p.getColumnSizesAndPositions();
                    float spaceSize = columnSizes.getSpaceSize();
                    float[] spaces = new float[columnSizes.getLength()];
                    int index = 0;
                    for (Object group : _groupByToColumnIndices.keySet()) {
                        TIntArrayList indicesForGroup = _groupByToColumnIndices.get(group);
                        index += indicesForGroup.size();
                        spaces[index - 1] = spaceSize;
                    }
                    columnSizes.setSpaceSizes(spaces);
                    // Listeners are told that column spacing changed so the panel can update.
                    columnSizes.notifyListeners(SizesAndPositionsEvent.SPACE);
                }
            }

            // Returning false appears to keep this layout from being inherited by other views.
            @Override
            public boolean inherits() {
                return false;
            }
        };

        // The history is taken from the map after the selection keys were removed.
        History history = getHistory(map);

        // The view is sliced in cluster order and wrapped by DatasetUtil.shallowCopy; the leaf-id
        // metadata below is added to this result.
        Dataset reorderedDataset = DatasetUtil.shallowCopy(
                DatasetUtil.sliceView(
                        filteredSortedDataset,
                        reorderedRowIndices,
                        reorderedColumnIndices
                )
        );

        // A "gene id" row field is appended as the last metadata entry and filled with the
        // dendrogram's leaf ids in row order. The code assumes there is one leaf for each row of
        // the reordered dataset.
        if (rowDendrogram != null) {
            String[] leafNodeIds = rowDendrogram.getLeafNodeIds();
            reorderedDataset.getRowMetadata().add("gene id", String.class);
            int geneIdMetadataIndex = reorderedDataset.getRowMetadata().getMetadataCount() -1;
            Vector v = reorderedDataset.getRowMetadata().get(geneIdMetadataIndex);
            int nrows = leafNodeIds.length;
            for (int j = 0; j < nrows; j++) {
                v.setValue(j, leafNodeIds[j]);
            }
        }

        // The new project takes the row dendrogram in its constructor and the map's "project"
        // entry as its last argument. The column dendrogram is attached afterwards through the
        // setter.
        Project newProject = new DefaultProject(reorderedDataset, rowDendrogram, null, (Project) map.get("project"));
        if (columnDendrogram != null) {
            String[] leafNodeIds = columnDendrogram.getLeafNodeIds();
            // An "array id" column field receives the column dendrogram's leaf ids in the same way
            // as the row ids above.
            reorderedDataset.getColumnMetadata().add("array id", String.class);
            int arrayIdMetadataIndex = reorderedDataset.getColumnMetadata().getMetadataCount() -1;
            Vector v = reorderedDataset.getColumnMetadata().get(arrayIdMetadataIndex);
            int ncols = leafNodeIds.length;
            for (int j = 0; j < ncols; j++) {
                v.setValue(j, leafNodeIds[j]);
            }
            newProject.setColumnDendrogram(columnDendrogram);
        }

        // The result node carries the grouping customizer. It is wrapped in a folder node named by
        // the map's "Operation" entry, which is the value execute returns.
        ProjectGENEEResultTreeNode resultNode = new ProjectGENEEResultTreeNode(newProject, history, componentCustomizer);

        return new GENEEFolderNode((String) map.get("Operation"), history, resultNode);
    }
}
