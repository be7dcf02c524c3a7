package org.tornenex.genee.gui.actions;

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
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.IntegerInputParameter;
import org.tornenex.genee.gui.parameters.TwoClassComparison;
import org.tornenex.genee.gui.parameters.TwoClassComparisonInputParameter;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.marker.MarkerSelection;
import org.tornenex.genee.math.stat.function.bivariate.BivariateFloatListFunction;
import org.tornenex.genee.math.stat.function.bivariate.FoldChange;
import org.tornenex.genee.math.stat.function.bivariate.LogFoldChange;
import org.tornenex.genee.math.stat.function.bivariate.RatioOfMeans;
import org.tornenex.genee.math.stat.function.bivariate.SignalToNoise;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * Comparative marker selection: scores every row for each two-class comparison, estimates p-values
 * by permuting the class labels and opens one heat map per comparison, sorted by score, showing the
 * top and bottom markers.
 */
public class MarkerSelectionAction extends AbstractInputAction {

    private static final String COMPARISON = "Comparison(s)";
    private static final String METRIC = "Metric";
    private static final String MARKERS = "Markers";
    private static final String PERMUTATIONS = "Permutations";
    private static final String SEED = "Random number seed";

    public MarkerSelectionAction() {
        super("Marker Selection");
        setDescription("Find the rows that best distinguish two classes of columns");
        addParameter(COMPARISON, new TwoClassComparisonInputParameter(), true);
        addParameter(METRIC, new ComboBoxParameter(new BivariateFloatListFunction[]{new SignalToNoise(),
                new FoldChange(), new LogFoldChange(), new RatioOfMeans()}, 0), true);
        addParameter(MARKERS, new IntegerInputParameter(100), "The number of markers to show initially. Enter zero to show all markers. Select Tools>Filter Rows to change.", true);
        addParameter(PERMUTATIONS, new IntegerInputParameter(1000), "Enter -1 to perform all possible permutations.", false);
        addParameter(SEED, new IntegerInputParameter(779948241), false);
    }

    /**
     * Adds the score (named after the metric), rank (1 for the highest score; none for a row
     * without a score, so the markers kept by rank leave it out), p-value and FDR of each row to
     * the dataset's row metadata.
     */
    public static void addResults(Dataset dataset, MarkerSelection ms) {
        addColumn(dataset, ms.getFunction().toString(), ms.getScores());
        int[] ranks = ms.getRanks();
        Vector rank = MetadataUtil.addRowVector(dataset.getRowMetadata(), "Rank", Integer.class);
        for (int i = 0; i < ranks.length; i++) {
            if (!Float.isNaN(ms.getScores()[i])) {
                rank.setValue(i, ranks[i]);
            }
        }
        addColumn(dataset, "p-value", ms.getPValues());
        addColumn(dataset, "FDR", ms.getFDR());
    }

    private static void addColumn(Dataset dataset, String name, float[] values) {
        Vector v = MetadataUtil.addRowVector(dataset.getRowMetadata(), name, Float.class);
        for (int i = 0; i < values.length; i++) {
            v.setValue(i, values[i]);
        }
    }

    @Override
    public boolean beforeWindowShown() {
        getInputPanelBuilder().getInputParameter(COMPARISON).init(Application.getProject());
        return true;
    }

    @Override
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier progressNotifier) throws Exception {
        Project project = (Project) map.get(PROJECT_KEY);
        TwoClassComparison[] comparisons = (TwoClassComparison[]) map.get(COMPARISON);
        if (comparisons == null || comparisons.length == 0) {
            throw new IllegalArgumentException("Please define the two classes to compare.");
        }
        BivariateFloatListFunction function = (BivariateFloatListFunction) map.get(METRIC);
        int permutations = (Integer) map.get(PERMUTATIONS);
        int seed = (Integer) map.get(SEED);
        int numMarkers = (Integer) map.get(MARKERS);
        History history = getHistory(map);
        GENEEFolderNode folder = new GENEEFolderNode((String) map.get(OPERATION_KEY), history);
        for (TwoClassComparison comparison : comparisons) {
            MarkerSelection ms = new MarkerSelection(project.getOriginalDataset(), comparison, permutations, 2, false,
                    permutations < 0, function, seed, progressNotifier, false, null);
            ms.execute();
            Dataset dataset = DatasetUtil.shallowCopy(project.getOriginalDataset());
            addResults(dataset, ms);
            // the columns of the two classes, "A" and "B", under the comparison's name
            Vector classes = MetadataUtil.addColumnVector(dataset.getColumnMetadata(), comparison.getComparisonName(),
                    String.class, true);
            classes.setProperty(MetadataUtil.COLOR_VISIBLE_KEY, true);
            for (int j : comparison.getClassOneIndices()) {
                classes.setValue(j, "A");
            }
            for (int j : comparison.getClassTwoIndices()) {
                classes.setValue(j, "B");
            }

            Project newProject = new DefaultProject(dataset, project);
            ProjectSortKey sortKey = new SortKeys.VectorSortKey(function.toString(), SortOrder.DESCENDING, true);
            newProject.setRowSortOrder(Arrays.asList(sortKey));
            if (numMarkers > 0) {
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
                combinedFilter.fireFilterChanged();
            }
            folder.add(new ProjectGENEEResultTreeNode(newProject, history));
        }
        return folder;
    }
}
