/*
 * Builds a distance or similarity matrix between the rows, or the columns, of the current
 * project's dataset, optionally clusters it, and returns the result as a new heat-map project
 * inside a folder node. The constructor and addGroupBy build the dialog, and beforeWindowShown
 * fills the group-by list and the metric choices. customizeMap then stores a sliced dataset in the
 * parameter map through addToMap, which execute reads back. In column mode the slice is
 * transposed, so execute always measures distances between the rows of what it receives. When
 * clustering is on, execute reorders the matrix by the dendrogram and installs a customizer that
 * aligns row and column sizes in the heat map.
 */
package org.tornenex.genee.gui.actions;

import gnu.trove.list.array.TIntArrayList;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Map;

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
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.molecule.AbstractMoleculeDistanceFunction;
import org.tornenex.genee.compound.MoleculeUtil;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.gui.parameters.CheckBoxListParameter;
import org.tornenex.genee.gui.parameters.CheckBoxParameter;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.DefaultInputLabel;
import org.tornenex.genee.gui.parameters.HiddenInputLabel;
import org.tornenex.genee.heatmap.DefaultHeatMapColorScheme;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.heatmap.HeatMapColorSchemeSupplier;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SizesAndPositions;
import org.tornenex.genee.heatmap.SizesAndPositionsEvent;
import org.tornenex.genee.heatmap.SizesAndPositionsListener;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.math.stat.function.bivariate.BivariateFloatListFunction;
import org.tornenex.genee.math.stat.function.bivariate.CityBlock;
import org.tornenex.genee.math.stat.function.bivariate.CosineSimilarity;
import org.tornenex.genee.math.stat.function.bivariate.EuclideanDistance;
import org.tornenex.genee.math.stat.function.bivariate.KendallsTauCorrelation;
import org.tornenex.genee.math.stat.function.bivariate.OneMinusPearsonCorrelation;
import org.tornenex.genee.math.stat.function.bivariate.SpearmanDistance;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

abstract public class DistanceMatrixAction extends AbstractInputAction {
    public static final String DISTANCE_FUNCTION="Metric";
    
    /**
     * The combo box offers these metrics, with the first as its default; the two anonymous
     * subclasses override toString only to change the display name, which execute also records
     * under DISTANCE_FUNCTION_NAME.
     */
    public static BivariateFloatListFunction[] FUNCTIONS = {
        new OneMinusPearsonCorrelation() {
            public String toString() {
                return "Pearson correlation";
            }
        },
        new SpearmanDistance() {
            public String toString() {
                return "Spearman rank correlation";
            }
        },
        new KendallsTauCorrelation(),
        new EuclideanDistance(),
        new CityBlock(),
        new CosineSimilarity()
    };
    private static final String CLUSTER_MATRIX = "Cluster the distance/similarity matrix";
    private static final String COLUMN_DISTANCE_MATRIX_ROW_SPACE = "Compute distance/similarity matrix in space of selected rows only";
    private static final String GROUP_BY = "Group by";
    private static final String GROUP_COLUMNS_ENABLED = "Group columns in heat map";
    private static final String GROUP_ROWS_ENABLED = "Group rows in heat map";
    private static final String INCLUDE_SELECTED_COLUMNS = "Include selected columns only";
    private static final String INCLUDE_SELECTED_ROWS = "Include selected rows only";
    private static final String ROW_DISTANCE_MATRIX_COLUMN_SPACE = "Compute distance/similarity matrix in space of selected columns only";
    private static final String LINKAGE_METHOD = "Linkage method";
    /**
     * Its selected value is either one of FUNCTIONS or a BasicMapEntry wrapping a molecule metric
     * that beforeWindowShown may add, and execute branches on which of the two it receives.
     */
    private ComboBoxParameter distanceFunctionsComboBox;
    private CheckBoxListParameter groupByParameter;
    /**
     * True for a row matrix and false for a column matrix; it picks the dialog labels, the
     * metadata used for grouping and whether addToMap transposes the slice.
     */
    private boolean row;
    private ComboBoxParameter linkageComboBox;
    private static final String DISTANCE_FUNCTION_NAME = "distance.function.name";
    private static final String COLUMNS_PREFIX = "columns.";
    private static final String ROWS_PREFIX = "columns.";


    /**
     * The title, the selection checkboxes and the group-by label all depend on row, so the mode is
     * fixed when the action is created.
     */
    public DistanceMatrixAction(boolean row) {
        super((row? "Row" : "Column")+ " Distance/Similarity Matrix");
        this.row = row;
        distanceFunctionsComboBox = new ComboBoxParameter(FUNCTIONS, FUNCTIONS[0]);
        addParameter(DISTANCE_FUNCTION, distanceFunctionsComboBox, false);
        if(row) {
            addParameter(new HiddenInputLabel(INCLUDE_SELECTED_ROWS), new CheckBoxParameter(INCLUDE_SELECTED_ROWS), false);
            addParameter(new HiddenInputLabel(ROW_DISTANCE_MATRIX_COLUMN_SPACE), new CheckBoxParameter(ROW_DISTANCE_MATRIX_COLUMN_SPACE), false);
        }
        else {
            addParameter(new HiddenInputLabel(INCLUDE_SELECTED_COLUMNS), new CheckBoxParameter(INCLUDE_SELECTED_COLUMNS), false);
            addParameter(new HiddenInputLabel(COLUMN_DISTANCE_MATRIX_ROW_SPACE), new CheckBoxParameter(COLUMN_DISTANCE_MATRIX_ROW_SPACE), false);
        }
        // Clustering is on by default, and toggling it enables or disables the linkage choice
        // beneath it, which defaults to average linkage.
        final CheckBoxParameter clusterCheckBox = new CheckBoxParameter(CLUSTER_MATRIX, true);
        clusterCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                linkageComboBox.setEnabled(clusterCheckBox.isSelected());
            }
        });
        addParameter(new HiddenInputLabel(CLUSTER_MATRIX), clusterCheckBox, false);
        linkageComboBox = new ComboBoxParameter(new LinkageMethod[]{
            LinkageMethod.SINGLE_LINKAGE,
            LinkageMethod.COMPLETE_LINKAGE,
            LinkageMethod.AVERAGE_LINKAGE
        }, LinkageMethod.AVERAGE_LINKAGE);
        addIndentedParameter(LINKAGE_METHOD, linkageComboBox, false, 1);
        addGroupBy();
    }

    /**
     * Runs each time before the dialog opens, so the group-by choices always reflect the metadata
     * names of the current project's original dataset, sorted case-insensitively (for example "b",
     * "A", "c" become "A", "b", "c").
     */
    public boolean beforeWindowShown() {
        Project project = Application.getProject();
        String[] rowFields =
                row? MetadataUtil.getNames(project.getOriginalDataset().getRowMetadata()).toArray(new String[0]):MetadataUtil.getNames(project.getOriginalDataset().getColumnMetadata()).toArray(new String[0]);
        Arrays.sort(rowFields, String.CASE_INSENSITIVE_ORDER);
        groupByParameter.init(rowFields);
        
        // Molecule metrics are added only for users who pass this check; any failure is printed
        // and the dialog still opens with the standard metrics, since the method returns true
        // regardless.
        if (UserUtil.isBroadUser())
          try {
            ClusteringActionUtil.addMoleculeMetrics(distanceFunctionsComboBox, row?project.getOriginalDataset().getRowMetadata():project.getOriginalDataset().getColumnMetadata());
          }
          catch(Throwable x) {
            x.printStackTrace();
          }
        return true;
    }


    /**
     * Stores the project and a sliced dataset in the map that execute later reads.
     */
    protected void customizeMap(Project p, Map<String, Object> map) {
        addToMap(p, map, ROWS_PREFIX);
    }


    /**
     * Reads the dataset stored by addToMap; when no separate column-side dataset is present, both
     * sides use the same object, and that identity check drives several branches below.
     */
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier status) throws Exception {
        Object distanceFunction = map.get(DISTANCE_FUNCTION);
        Dataset datasetOnRows = (Dataset)map.get(ROWS_PREFIX+"dataset");//rowDataset of selected rows and columns in submitable format
        Dataset datasetOnColumns = map.get(COLUMNS_PREFIX+"dataset")==null?datasetOnRows:((Dataset)map.get(COLUMNS_PREFIX+"dataset"));
        // A symmetric matrix needs at least two items; a single row or column fails with a message
        // naming the current mode.
        if(datasetOnRows==datasetOnColumns && datasetOnRows.getRowCount()<2)
            throw new RuntimeException("Please select at least two "+(row?"rows":"columns"));

        // The result has one row per item on the rows side and one column per item on the column
        // side; its name joins both dataset names only when they differ.
        RowMajorArray2DDataset distanceDataset = new RowMajorArray2DDataset(
                datasetOnRows==datasetOnColumns?datasetOnRows.getName():(datasetOnRows.getName()+"-"+datasetOnColumns.getName()),
                datasetOnRows.getRowCount(), datasetOnColumns.getRowCount());

        if (distanceFunction instanceof BivariateFloatListFunction) {
            BivariateFloatListFunction f = (BivariateFloatListFunction)map.get(DISTANCE_FUNCTION);
            
            map.put(DISTANCE_FUNCTION_NAME, f.toString());
            
            DatasetRowView datasetOnRowsView = new DatasetRowView(datasetOnRows);
            DatasetRowView datasetOnColumnsView = new DatasetRowView(datasetOnColumns);
            // Only the lower triangle, diagonal included, is evaluated and then mirrored, so n
            // items cost n(n+1)/2 calls; for n = 3 that is 6 calls instead of 9. This relies on
            // the metric being symmetric and on both sides having the same row count.
            int n = datasetOnRows.getRowCount();
            for(int i = 0; i< n; i++) {
                datasetOnRowsView.setIndex(i);
                for(int j = 0; j<=i; j++) {
                    datasetOnColumnsView.setIndex(j);
                    float dist = f.evaluate(datasetOnRowsView, datasetOnColumnsView);
                    distanceDataset.setValue(i, j, dist);
                    distanceDataset.setValue(j, i, dist);
                }
            }
        }
        else {
          // Any value that is not a BivariateFloatListFunction is assumed to be the BasicMapEntry
          // added for molecule metrics, and MoleculeUtil fills the whole matrix from the rows-side
          // dataset.
          BasicMapEntry<AbstractMoleculeDistanceFunction> option = (BasicMapEntry<AbstractMoleculeDistanceFunction>)distanceFunction;
          
          map.put(DISTANCE_FUNCTION_NAME, option.toString());
          
          MoleculeUtil.fillDistanceMatrix(datasetOnRows, distanceDataset, option.getValue());
        }

        // The group-by fields are used only when the mode's group checkbox is ticked; an empty
        // selection leaves groupByFields null, so clustering then runs without groups.
        boolean groupBy = row ? (Boolean)map.get(GROUP_ROWS_ENABLED) : (Boolean)map.get(GROUP_COLUMNS_ENABLED);
        Object groupByArray[] = groupBy?(Object[])map.get(GROUP_BY):null;
        String[] groupByFields = null;
        if(groupByArray!=null && groupByArray.length>0) {
            groupByFields = new String[groupByArray.length];
            for(int i = 0; i < groupByArray.length; i++)
                groupByFields[i] = (String)groupByArray[i];
        }
        boolean clusterMatrix = (Boolean)map.get(CLUSTER_MATRIX);
        // Both axes of the matrix describe the same items, so the column metadata is the rows-side
        // metadata when only one dataset is involved, and the column-side dataset's row metadata
        // otherwise.
        distanceDataset.setRowMetadata(datasetOnRows.getRowMetadata());
        if (datasetOnRows == datasetOnColumns) {
            distanceDataset.setColumnMetadata(distanceDataset.getRowMetadata());
        }
        else {
            distanceDataset.setColumnMetadata(datasetOnColumns.getRowMetadata());
        }

        Dataset _distanceDataset = distanceDataset;
        Dendrogram rowDendrogram = null;
        Dendrogram columnDendrogram = null;
        // The default customizer turns off per-field color schemes and uses absolute colors scaled
        // to the matrix's own minimum and maximum; it is replaced below when clustering is on.
        ComponentCustomizer cc = 
          new ComponentCustomizer() {
            public void customize(Component c) {
                final HeatMapPanel p = (HeatMapPanel)c;
                ((HeatMapColorSchemeSupplier)p.getColorScheme()).setSeparateColorSchemesForRowMetadataField(null);
                p.getColorScheme().setRelative(false);
                p.getColorScheme().setGlobalMin(DatasetUtil.min(p.getProject().getOriginalDataset()));
                p.getColorScheme().setGlobalMax(DatasetUtil.max(p.getProject().getOriginalDataset()));
            }

            public boolean inherits() {
                return false;
            }
        };

        if(clusterMatrix) {
            LinkageMethod linkageMethod = (LinkageMethod)map.get(LINKAGE_METHOD);
            // The clustering helper takes a jagged lower triangle: row i holds i values for
            // columns 0 to i-1, and row 0 stays null. For n = 4 the rows have lengths 0, 1, 2 and
            // 3, which holds every pair exactly once.
            float distanceMatrix[][] = new float[distanceDataset.getRowCount()][];

            int n = distanceDataset.getRowCount();
            for(int i = 1; i < n; i++)
                distanceMatrix[i] = new float[i];
            for(int i = 1; i < n; i++)
                for(int j = 0; j < i; j++)
                    distanceMatrix[i][j] = distanceDataset.getValue(i, j);
            // The helper clusters the rows using the chosen linkage and group-by fields, and it
            // yields the row order, an optional column order, the dendrograms and the grouping
            // that the customizer below uses.
            final HCLClusterHelper clusterHelper = new HCLClusterHelper(distanceDataset, distanceMatrix, (float[][])null, null, false, groupByFields, linkageMethod, null, clusterMatrix, null, null);
            final Map<Identifier, TIntArrayList> groupByToRowIndices = clusterHelper.getGroupByToRowIndices();
            // Replaces the default customizer with one that installs a fresh absolute color
            // scheme, adds gaps between groups and keeps the two axes the same size.
            cc = new ComponentCustomizer() {
                public void customize(Component c) {
                    final HeatMapPanel p = (HeatMapPanel)c;
                    ((HeatMapColorSchemeSupplier)p.getColorScheme()).setSeparateColorSchemesForRowMetadataField(null);
                    HeatMapColorScheme cs = new DefaultHeatMapColorScheme();
                    cs.setRelative(false);
                    cs.setGlobalMin(DatasetUtil.min(p.getProject().getOriginalDataset()));
                    cs.setGlobalMax(DatasetUtil.max(p.getProject().getOriginalDataset()));
                    ((HeatMapColorSchemeSupplier)p.getColorScheme()).setColorScheme(cs);


                    // Mirrors any length, space or size change from one axis onto the other. It
                    // detaches itself from both axes first, because other.notifyListeners would
                    // otherwise call it again and bounce the change back and forth without end; it
                    // reattaches once the copy is done.
                    SizesAndPositionsListener sizesAndPositionsListener = new SizesAndPositionsListener() {
                        public void sizesAndPositionsChanged(SizesAndPositionsEvent e) {
                            p.getRowSizesAndPositions().removeSizesAndPositionsListener(this);
                            p.getColumnSizesAndPositions().removeSizesAndPositionsListener(this);

                            SizesAndPositions source = (SizesAndPositions)e.getSource();
                            SizesAndPositions other = source==p.getColumnSizesAndPositions()?p.getRowSizesAndPositions():p.getColumnSizesAndPositions();
                            if(e.isLengthChanged())
                                other.setLength(source.getLength());
                            else if(e.isSpacesChanged())
                                other.setSpaceSizes(source.getSpaceSizes());
                            else if(e.isSizeChanged())
                                other.setSize(source.getSize());
                            other.notifyListeners(e!=null?e.getType():SizesAndPositionsEvent.LENGTH);


                            p.getRowSizesAndPositions().addSizesAndPositionsListener(this);
                            p.getColumnSizesAndPositions().addSizesAndPositionsListener(this);
                        }
                    };

                    SizesAndPositions rowSizes = p.getRowSizesAndPositions();
                    SizesAndPositions columnSizes = p.getColumnSizesAndPositions();
                    // Places one gap after the last row of each group, following the helper's
                    // group order. With groups of 3 and 2 rows, index reaches 3 and then 5, so
                    // spaces[2] and spaces[4] receive the gap size. The group sizes must add up to
                    // no more than the axis length.
                    if(groupBy) {
                        float spaces[] = new float[rowSizes.getLength()];
                        int index = 0;
                        float spaceSize = rowSizes.getSpaceSize();
                        for(Object group : groupByToRowIndices.keySet()) {
                            TIntArrayList indicesForGroup = groupByToRowIndices.get(group);
                            index+=indicesForGroup.size();
                            spaces[index-1] = spaceSize;
                        }

                        rowSizes.setSpaceSizes(spaces);
                        rowSizes.notifyListeners(SizesAndPositionsEvent.SPACE);
                        // The same gap array goes on the columns, so the symmetric matrix shows
                        // the same blocks on both axes.
                        columnSizes.setSpaceSizes(spaces);
                        columnSizes.notifyListeners(SizesAndPositionsEvent.SPACE);
                    }
                    // Sizes are linked only for the square single-dataset matrix, where row i and
                    // column i are the same item.
                    if(datasetOnRows == datasetOnColumns) {
                        rowSizes.addSizesAndPositionsListener(sizesAndPositionsListener);
                        columnSizes.addSizesAndPositionsListener(sizesAndPositionsListener);
                    }
                }

                public boolean inherits() {
                    return false;
                }
            };

            rowDendrogram = clusterHelper.getRowDendrogram();
            columnDendrogram = clusterHelper.getColumnDendrogram();
            // With no separate column clustering, the column tree reuses the row tree, and the
            // slice below reorders columns by the row order, which keeps the diagonal on the
            // diagonal.
            if(columnDendrogram == null)
                columnDendrogram = rowDendrogram;
            _distanceDataset = DatasetUtil.sliceView(distanceDataset, clusterHelper.getRowOrder(), clusterHelper.getColumnOrder()==null?clusterHelper.getRowOrder():clusterHelper.getColumnOrder());
            
            map.put(ROWS_PREFIX+"dataset", DatasetUtil.sliceView(datasetOnRows, clusterHelper.getRowOrder(), null));
            if (datasetOnColumns != datasetOnRows) {
                map.put(COLUMNS_PREFIX+"dataset", DatasetUtil.sliceView(datasetOnColumns, clusterHelper.getColumnOrder(), null));
            }
        }
        // These two metrics store distances, so each cell is turned back into a similarity by 1 -
        // value; for example 0.25 becomes 0.75, and a diagonal of 0 becomes 1.
        if(distanceFunction instanceof OneMinusPearsonCorrelation || distanceFunction instanceof SpearmanDistance) {
            int nrows = distanceDataset.getRowCount();
            for(int i =0; i < nrows; i++) {
                int ncols = distanceDataset.getColumnCount();
                for(int j = 0; j < ncols; j++) {
                    float value = -distanceDataset.getValue(i, j)+1;
                    distanceDataset.setValue(i, j, value);
                }
            }
        }

        // The new project wraps a shallow copy of the matrix, which is reordered when clustering
        // ran, together with the dendrograms; both dendrograms stay null when clustering is off.
        Project project = new DefaultProject(DatasetUtil.shallowCopy(_distanceDataset));
        project.setRowDendrogram(rowDendrogram);
        project.setColumnDendrogram(columnDendrogram);

        // Removing the dataset entry first keeps it out of the history that getHistory builds from
        // the map.
        map.remove(ROWS_PREFIX+"dataset");
        
        History history = getHistory(map);
        
    
        ProjectGENEEResultTreeNode resultNode = new ProjectGENEEResultTreeNode(project, history, cc);
        // The folder node takes its title from the map's "Operation" entry and holds the single
        // result node with the chosen customizer.
        return new GENEEFolderNode((String)map.get("Operation"), history, resultNode);
    }


    /**
     * The group-by list and its label start disabled, and the checkbox listener enables the list,
     * its children and the label together, so they always follow the checkbox state.
     */
    private void addGroupBy() {
        final CheckBoxParameter groupByCheckBox = new CheckBoxParameter(row?GROUP_ROWS_ENABLED:GROUP_COLUMNS_ENABLED);
        addParameter(new HiddenInputLabel(row?GROUP_ROWS_ENABLED:GROUP_COLUMNS_ENABLED), groupByCheckBox, false);

        this.groupByParameter = new CheckBoxListParameter();
        final DefaultInputLabel groupByLabel = addIndentedParameter(DistanceMatrixAction.GROUP_BY, groupByParameter, false, 1);
        groupByLabel.setEnabled(false);
        groupByParameter.getJComponent().setEnabled(false);
        UIUtil.setChildrenEnabledRecursively(groupByParameter.getJComponent(), groupByCheckBox.isEnabled() && groupByCheckBox.isSelected());
        groupByCheckBox.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
                groupByParameter.getJComponent().setEnabled(groupByCheckBox.isSelected());
                UIUtil.setChildrenEnabledRecursively(groupByParameter.getJComponent(), groupByCheckBox.isEnabled() && groupByCheckBox.isSelected());
                groupByLabel.setEnabled(groupByCheckBox.isSelected());

            }
        });
    }

    /**
     * Builds the slice that execute works on. The included items come from the selection when the
     * "selected only" box is ticked, and so do the dimensions they are measured in when the "space
     * of selected" box is ticked; otherwise both come from the project's current model indices.
     */
    private void addToMap(Project p, Map<String, Object> map, String keyPrefix) {
        map.put(keyPrefix+"project", p);
        Dataset dataset;
        if (row) {
            int[] rowIndices = ((Boolean)map.get(INCLUDE_SELECTED_ROWS)).booleanValue()?p.getRowSelectionModel().getSelectedModelIndices():
              p.getModelRowIndices(false, false);
            int[] columnIndices = ((Boolean)map.get(ROW_DISTANCE_MATRIX_COLUMN_SPACE)).booleanValue()?p.getColumnSelectionModel().getSelectedModelIndices():p.getModelColumnIndices(false, false);
            // An empty index array, such as a ticked box with nothing selected, falls back to
            // every index of the original dataset; a null array is passed to sliceView unchanged.
            if (rowIndices != null && rowIndices.length == 0)
                rowIndices = IOUtil.seqInt(p.getOriginalDataset().getRowCount());
            if (columnIndices != null && columnIndices.length == 0)
                columnIndices = IOUtil.seqInt(p.getOriginalDataset().getColumnCount());
            dataset = DatasetUtil.sliceView(p.getOriginalDataset(), rowIndices, columnIndices);
        }
        else {
            int[] rowIndices = ((Boolean)map.get(COLUMN_DISTANCE_MATRIX_ROW_SPACE)).booleanValue()?p.getRowSelectionModel().getSelectedModelIndices():
              p.getModelRowIndices(false,false);
            int[] columnIndices = ((Boolean)map.get(INCLUDE_SELECTED_COLUMNS)).booleanValue()?p.getColumnSelectionModel().getSelectedModelIndices():
              p.getModelColumnIndices(false, false);
            if (rowIndices != null && rowIndices.length == 0)
                rowIndices = IOUtil.seqInt(p.getOriginalDataset().getRowCount());
            if (columnIndices != null && columnIndices.length == 0)
                columnIndices = IOUtil.seqInt(p.getOriginalDataset().getColumnCount());
            dataset = DatasetUtil.sliceView(p.getOriginalDataset(), rowIndices, columnIndices);
        }
        // In column mode the slice is transposed, so its rows are the chosen columns and execute
        // can always compare rows.
        if (!row)
            dataset = DatasetUtil.transposeView(dataset);
        map.put(keyPrefix+"dataset", dataset);
    }
}
