package org.tornenex.genee.gui.actions;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.junit.Test;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

/**
 * Tools > Hierarchical Clustering on 4 rows g1..g4 over 4 columns c1..c4: g1 and g3 are close, g2
 * and g4 are close, and so are c1 and c3, c2 and c4.
 */
public class HierarchicalClusteringActionTest {

    /**
     * Rows and columns selected only to cluster the other dimension in their space: the rows and
     * columns themselves are all clustered, since "Cluster selected rows only" and "Cluster
     * selected columns only" are off.
     */
    @Test
    public void rowsAndColumnsSelectedForTheOtherSpaceAreAllClustered() throws Exception {
        float[][] values = {{1, 10, 1.1f, 10.5f}, {2, 20, 2.1f, 21}, {1.1f, 10.2f, 1.2f, 10}, {2.2f, 20.5f, 2, 20}};
        Dataset dataset = new RowMajorArray2DDataset("d", 4, 4);
        dataset.getRowMetadata().add("id", String.class);
        dataset.getColumnMetadata().add("id", String.class);
        for (int i = 0; i < 4; i++) {
            dataset.getRowMetadata().setValue(i, "id", "g" + (i + 1));
            dataset.getColumnMetadata().setValue(i, "id", "c" + (i + 1));
            for (int j = 0; j < 4; j++) {
                dataset.setValue(i, j, values[i][j]);
            }
        }
        Project project = new DefaultProject(dataset);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dataset", dataset);
        map.put("project", project);
        map.put("active.node", new ProjectGENEEResultTreeNode(project, null));
        map.put("Operation", "Hierarchical Clustering");
        map.put("Linkage method", LinkageMethod.AVERAGE_LINKAGE);
        map.put("Row distance metric", ClusteringActionUtil.EUCLIDEAN);
        map.put("Column distance metric", ClusteringActionUtil.EUCLIDEAN);
        map.put("Group rows", false);
        map.put("Group columns", false);
        map.put("Cluster selected rows only", false);
        map.put("Cluster selected columns only", false);
        map.put("Cluster rows in space of selected columns only", true);
        map.put("Cluster columns in space of selected rows only", true);
        map.put("Selected row indices", new int[]{0, 1});
        map.put("Selected column indices", new int[]{0, 1});
        MutableTreeNode folder = new HierarchicalClusteringAction().execute(map, null);
        Dataset d = ((ProjectGENEEResultTreeNode) folder.getChildAt(0)).getProject().getOriginalDataset();
        String order = "";
        for (int i = 0; i < 4; i++) {
            order += d.getRowMetadata().getValue(i, "id");
        }
        for (int j = 0; j < 4; j++) {
            order += d.getColumnMetadata().getValue(j, "id");
        }
        // each name takes two characters
        for (String[] pair : new String[][] {{"g1", "g3"}, {"g2", "g4"}, {"c1", "c3"}, {"c2", "c4"}}) {
            assertEquals(order, 2, Math.abs(order.indexOf(pair[0]) - order.indexOf(pair[1])));
        }
    }
}
