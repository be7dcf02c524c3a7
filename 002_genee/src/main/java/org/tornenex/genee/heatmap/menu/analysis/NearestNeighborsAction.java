/*
 * Finds which rows, or which columns, of the current dataset best match a reference profile and
 * opens the ranked result as a new project. The reference is either the selected rows or columns,
 * collapsed to one profile when several are chosen, or a numeric column annotation. customizeMap
 * turns the selection into a sliced dataset stored under selected.dataset, and execute reads that
 * entry, so in the selection modes customizeMap must run first. execute scores every row against
 * the reference with MarkerSelection and the chosen metric. It attaches the results to a copy of
 * the dataset and wraps a project sorted by that score, optionally filtered by rank, in a folder
 * node.
 */
package org.tornenex.genee.heatmap.menu.analysis;

import gnu.trove.list.array.TFloatArrayList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.filter.CombinedFilter;
import org.tornenex.genee.filter.Filters;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.actions.MarkerSelectionAction;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.IntegerInputParameter;
import org.tornenex.genee.gui.parameters.RadioButtonParameter;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.marker.MarkerSelection;
import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.math.stat.function.Mean;
import org.tornenex.genee.math.stat.function.Median;
import org.tornenex.genee.math.stat.function.bivariate.BivariateFloatListFunction;
import org.tornenex.genee.math.stat.function.bivariate.CityBlock;
import org.tornenex.genee.math.stat.function.bivariate.CosineSimilarity;
import org.tornenex.genee.math.stat.function.bivariate.EuclideanDistance;
import org.tornenex.genee.math.stat.function.bivariate.JaccardDistance;
import org.tornenex.genee.math.stat.function.bivariate.KendallsTauCorrelation;
import org.tornenex.genee.math.stat.function.bivariate.OneMinusPearsonCorrelation;
import org.tornenex.genee.math.stat.function.bivariate.PearsonCorrelation;
import org.tornenex.genee.math.stat.function.bivariate.SpearmanCorrelation;
import org.tornenex.genee.math.stat.function.bivariate.SpearmanDistance;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.FloatList;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.TroveFloatList;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class NearestNeighborsAction extends AbstractInputAction {

    private static final String COLUMN_ANNOTATION = "Column annotation";
    private static final String SELECTED_ROWS = "Selected rows";
    private static final String SELECTED_COLUMNS = "Selected columns";
    private static final String COMPUTE_NEAREST_NEIGHBORS_OF = "Compute nearest neighbors of";

    /**
     * Offered as the metric choices, with the first entry as the default. execute sorts ascending
     * only for the metrics it lists as distances, so any metric added here sorts descending unless
     * it is also added to that test.
     */
    public static BivariateFloatListFunction[] FUNCTIONS = new BivariateFloatListFunction[] {
            new PearsonCorrelation(),
            new OneMinusPearsonCorrelation(),
            new SpearmanCorrelation(),
            new SpearmanDistance(),
            new KendallsTauCorrelation(),
            new EuclideanDistance(),
            new CityBlock(),
            new CosineSimilarity(),
            new JaccardDistance()
    };

    public static final String METRIC = "Metric";

    private static final String COLLAPSE_METHOD = "Method to collapse if > 1 row/column selected";

    /**
     * Kept as a field so beforeWindowShown can refill its choices each time the dialog opens.
     */
    private ComboBoxParameter numericColumnAnnotationComboBoxParameter;

    public NearestNeighborsAction() {
        super("Nearest Neighbors");

        setDescription("Compute the nearest neighbors of the selected row(s) or a numeric column annotation");

        addParameter(METRIC, new ComboBoxParameter(FUNCTIONS, FUNCTIONS[0]), true);


        // Read in execute; zero or any negative number skips the rank filter, so every row stays
        // visible.
        addParameter("Markers", new IntegerInputParameter(100), "The number of markers to show initially. Enter zero to show all markers. Select Tools>Filter Rows to change.", true);

        // Any negative count is passed on as exhaustive permutation to MarkerSelection.
        addParameter("Permutations", new IntegerInputParameter(1000), "Enter -1 to perform all possible permutations. Number of possible " +
                "exhaustive permutations is n!.\nColumns are permuted if finding the neighbors of a column annotation or selected row(s). Rows are permuted when computing the neighbors of selected column(s).", false);

        // The index order matters: the listener below and the initial disabled state treat index 2
        // as the column annotation mode.
        final RadioButtonParameter nearestNeighborsOfButtons =
                new RadioButtonParameter(new String[]{SELECTED_ROWS, SELECTED_COLUMNS, COLUMN_ANNOTATION}, 0);

        addParameter(COMPUTE_NEAREST_NEIGHBORS_OF, nearestNeighborsOfButtons, true);

        numericColumnAnnotationComboBoxParameter = new ComboBoxParameter(String.class);
        addParameter(COLUMN_ANNOTATION, numericColumnAnnotationComboBoxParameter, false);

        // Starts disabled because the default radio choice is index 0, selected rows.
        getInputPanelBuilder().setEnabled(COLUMN_ANNOTATION, false);

        addParameter(COLLAPSE_METHOD,
                new ComboBoxParameter(new FloatListFunction[] {new Mean(), new Median()}, 0), false);

        addParameter("Random number seed", new IntegerInputParameter(779948241), false);

        // Keeps the two dependent inputs exclusive: the annotation list is usable only in
        // annotation mode, the collapse method only in the two selection modes.
        nearestNeighborsOfButtons.getButtonGroupHelper().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getInputPanelBuilder().setEnabled(COLUMN_ANNOTATION, nearestNeighborsOfButtons.getSelectedIndex() == 2);
                getInputPanelBuilder().setEnabled(COLLAPSE_METHOD, nearestNeighborsOfButtons.getSelectedIndex() != 2);
            }
        });
    }

    /**
     * Rebuilds the annotation list from the original dataset's column metadata each time the
     * dialog is shown, then restores the choice that was selected before.
     */
    public boolean beforeWindowShown() {
        super.beforeWindowShown();
        Project project = Application.getProject();
        Object selection = numericColumnAnnotationComboBoxParameter.getSelectedItem();
        numericColumnAnnotationComboBoxParameter.removeAllItems();
        MetadataModel metadata = project.getOriginalDataset().getColumnMetadata();
        int nmetadata = metadata.getMetadataCount();
        for (int i = 0; i < nmetadata; i++) {
            Vector v = metadata.get(i);
            Class<?> c = v.getColumnClass();
            // Only annotations whose column class is Number or a subclass, such as Integer or
            // Float, are listed; text annotations are left out.
            if (Number.class.isAssignableFrom(c)) {
                numericColumnAnnotationComboBoxParameter.addItem(v.getName());
            }
        }
        numericColumnAnnotationComboBoxParameter.setSelectedItem(selection);
        return true;
    }

    /**
     * Only the two selection modes add selected.dataset; in annotation mode the map is left as the
     * superclass built it.
     */
    protected void customizeMap(Project project, Map map) {
        super.customizeMap(project, map);
        if (SELECTED_ROWS.equals(map.get(COMPUTE_NEAREST_NEIGHBORS_OF))) {
            int[] modelRowIndices = project.getModelRowIndices(true, false);
            // An empty or absent selection aborts with a message before execute runs.
            if (modelRowIndices == null || modelRowIndices.length == 0) {
                throw new RuntimeException("Please select one or more rows in the dataset.");
            }
            // The view keeps the selected model rows and lists every column in the project's
            // current column sort order.
            Dataset dataset = DatasetUtil.sliceView(project.getOriginalDataset(),
                    modelRowIndices, project.getColumnSortOrder());
            map.put("selected.dataset", dataset);
        } else if (SELECTED_COLUMNS.equals(map.get(COMPUTE_NEAREST_NEIGHBORS_OF))) {
            int[] modelColumnIndices = project.getModelColumnIndices(true, false);
            if (modelColumnIndices == null || modelColumnIndices.length == 0) {
                throw new RuntimeException("Please select one or more columns in the dataset.");
            }
            // Mirrors the row case: the selected columns, with every row in the current row sort
            // order.
            Dataset dataset = DatasetUtil.sliceView(project.getOriginalDataset(),
                    project.getRowSortOrder(), modelColumnIndices);
            map.put("selected.dataset", dataset);
        }
    }

    protected MutableTreeNode execute(Map map, ProgressNotifier status) throws Exception {
        Project project = (Project) map.get("project");
        Dataset dataset = (Dataset) map.get("dataset");
        String neighborsOf = (String) map.get(COMPUTE_NEAREST_NEIGHBORS_OF);
        // For column neighbors both datasets are transposed so columns become rows; the permuted
        // columns of the transposed view are then the original rows, which is why the flag is
        // named after rows.
        boolean permuteRows = SELECTED_COLUMNS.equals(neighborsOf);
        if (permuteRows) {
            dataset = DatasetUtil.transposeView(dataset);
        }
        BivariateFloatListFunction function = (BivariateFloatListFunction) map.get(METRIC);
        FloatList referenceList;
        if (SELECTED_ROWS.equals(neighborsOf) || SELECTED_COLUMNS.equals(map.get(COMPUTE_NEAREST_NEIGHBORS_OF))) {
            Dataset selectedDataset = (Dataset) map.get("selected.dataset");
            if (permuteRows) {
                selectedDataset = DatasetUtil.transposeView(selectedDataset);
            }
            // Several selected profiles are collapsed column by column: NaN values are dropped and
            // the chosen Mean or Median summarizes the rest. Example: values 1, NaN and 3 in one
            // column give the list {1, 3}, so either summary stores 2.
            if (selectedDataset.getRowCount() > 1) {
                referenceList = new ArrayFloatList(selectedDataset.getColumnCount());
                FloatListFunction summary = (FloatListFunction) map.get(COLLAPSE_METHOD);
                for (int j = 0, ncols = selectedDataset.getColumnCount(); j < ncols; j++) {
                    TFloatArrayList listForColumn = new TFloatArrayList();
                    for (int i = 0, nrows = selectedDataset.getRowCount(); i < nrows; i++) {
                        float value = selectedDataset.getValue(i, j);
                        if (Float.isNaN(value) == false) {
                            listForColumn.add(value);
                        }
                    }
                    float mean = summary.evaluate(new TroveFloatList(listForColumn));
                    referenceList.setValue(j, mean);
                }
            }
            else {
                // A single selection is used directly as the reference through a row view of its
                // first row.
                referenceList = new DatasetRowView(selectedDataset).setIndex(0);
            }
        } else {
            String columnAnnotation = (String) map.get(COLUMN_ANNOTATION);
            // The annotation is looked up by name on the dataset being scored; a name that is not
            // found aborts with a message.
            Vector vector = dataset.getColumnMetadata().get(columnAnnotation);
            if (vector == null) {
                throw new RuntimeException("Please select a column annotation.");
            }
            // The annotation's values, one per column, become the reference profile.
            referenceList = VectorUtil.asFloatList(vector);
        }

        // Both values come from IntegerInputParameter entries and are unboxed here.
        int permutations = (Integer) map.get("Permutations");
        int seed = (Integer) map.get("Random number seed");
        // The reference list plays the role the class annotation plays in marker selection: every
        // row of the dataset is scored against it with the chosen metric, and the columns are
        // permuted.
        MarkerSelection ms = new MarkerSelection(dataset,
                null /*annotation*/,
                permutations /*number of permutations*/,
                2 /*default p-value*/,
                false /*two-tailed*/,
                permutations < 0 /*exhaustive permutation*/,
                function,
                seed,
                null /*progress notifier*/,
                false /*trimmed mean*/,
                referenceList /*neighbors to.  for example, if we're computing column neighbors of the selected row,
                               * this is the original data for that row, just like marker selection*/);
        ms.execute();

        // Results are attached to the dataset returned by shallowCopy, which becomes the new
        // project's data.
        dataset = DatasetUtil.shallowCopy(dataset);
        MarkerSelectionAction.addResults(dataset, ms);

        int numMarkers = (Integer) map.get("Markers");

        History history = getHistory(map);

        // The new project is built from the scored copy together with the current project.
        Project newProject = new DefaultProject(dataset, project);
        // The key names the score column produced for the metric, so the closest neighbors sort
        // first: DESCENDING for similarities, ASCENDING for distances.
        boolean distance = function instanceof OneMinusPearsonCorrelation || function instanceof SpearmanDistance
                || function instanceof EuclideanDistance || function instanceof CityBlock
                || function instanceof JaccardDistance;
        SortKeys.VectorSortKey sortKey = new SortKeys.VectorSortKey(ms.getFunction().toString(),
                distance ? SortOrder.ASCENDING : SortOrder.DESCENDING, true);
        // This single key replaces any earlier row sort order, so rows open ranked from closest to
        // farthest.
        newProject.setRowSortOrder(Arrays.asList(new ProjectSortKey[]{sortKey}));

        ProjectGENEEResultTreeNode resultNode =
                new ProjectGENEEResultTreeNode(newProject, history);

        // Only show the N top-ranked and N bottom-ranked markers
        if (numMarkers > 0) {
            // Two TopFilter instances read the Rank annotation, one counting from the top and one
            // from the bottom, each with N taken from the Markers input; with Markers at 100, each
            // filter covers 100 rows, so up to 200 are shown.
            CombinedFilter combinedFilter = new CombinedFilter();
            Filters.TopFilter topFilter = new Filters.TopFilter();
            topFilter.setTop(true);
            topFilter.setMetadataColumnName("Rank");
            topFilter.setN(numMarkers);
            combinedFilter.add(topFilter);
            Filters.TopFilter bottomFilter = new Filters.TopFilter();
            bottomFilter.setTop(false);
            bottomFilter.setMetadataColumnName("Rank");
            bottomFilter.setN(numMarkers);
            combinedFilter.add(bottomFilter);
            newProject.setRowFilter(combinedFilter);
            // Fired after the filter is installed on the project, so its listeners see the new
            // filter.
            combinedFilter.fireFilterChanged();
        }

        // The result node is wrapped in a folder named by the map's Operation entry and sharing
        // the same history.
        return new GENEEFolderNode((String) map.get("Operation"), history, resultNode);
    }
}
