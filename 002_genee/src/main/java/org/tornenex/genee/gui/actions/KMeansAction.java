package org.tornenex.genee.gui.actions;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.clustering.kmeans.KMeansClusterer;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.parameters.IntegerInputParameter;
import org.tornenex.genee.gui.parameters.RadioButtonParameter;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * K-means clustering of the rows or the columns: the clusters are added as an annotation, and the
 * new heat map is sorted and grouped by it.
 */
public class KMeansAction extends AbstractInputAction {

    private static final String CLUSTERS = "Number of clusters";

    private static final String ITERATIONS = "Maximum iterations";

    private static final String SEED = "Random number seed";

    private static final String CLUSTER = "Cluster";

    private static final String ROWS = "Rows";

    private static final String COLUMNS = "Columns";

    public KMeansAction() {
        super("K-Means");
        addParameter(CLUSTERS, new IntegerInputParameter(3), true);
        addParameter(ITERATIONS, new IntegerInputParameter(1000), true);
        addParameter(CLUSTER, new RadioButtonParameter(new String[]{ROWS, COLUMNS}, 0), true);
        addParameter(SEED, new IntegerInputParameter(779948241), true);
        setShowSelectedAndMasked(true);
    }

    @Override
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier progressNotifier) throws Exception {
        Project parent = (Project) map.get(PROJECT_KEY);
        boolean rows = ROWS.equals(map.get(CLUSTER));
        Dataset dataset = DatasetUtil.shallowCopy((Dataset) map.get(DATASET_KEY));
        KMeansClusterer clusterer = new KMeansClusterer();
        clusterer.setIterations((Integer) map.get(ITERATIONS));
        int[] assignments = clusterer.cluster(rows ? dataset : DatasetUtil.transposeView(dataset),
                (Integer) map.get(CLUSTERS), new Random((Integer) map.get(SEED)));
        Vector v = rows ? MetadataUtil.addRowVector(dataset.getRowMetadata(), "k-means cluster", Integer.class, true)
                : MetadataUtil.addColumnVector(dataset.getColumnMetadata(), "k-means cluster", Integer.class, true);
        v.setProperty(MetadataUtil.COLOR_VISIBLE_KEY, true);
        v.removeProperty(MetadataUtil.CONTINUOUS_KEY);
        for (int i = 0; i < assignments.length; i++) {
            v.setValue(i, assignments[i] + 1);
        }
        Project project = new DefaultProject(dataset, parent);
        ProjectSortKey key = new SortKeys.VectorSortKey(v.getName(), SortOrder.ASCENDING, rows);
        if (rows) {
            project.setRowGroupBy(new ProjectSortKey[]{key});
            project.setRowSortOrder(Arrays.asList(key));
        } else {
            project.setColumnGroupBy(new ProjectSortKey[]{key});
            project.setColumnSortOrder(Arrays.asList(key));
        }
        History history = getHistory(map);
        return new GENEEFolderNode((String) map.get(OPERATION_KEY), history, new ProjectGENEEResultTreeNode(project, history));
    }
}
