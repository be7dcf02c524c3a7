package org.tornenex.genee.cmap.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextArea;
import javax.swing.tree.MutableTreeNode;

import org.junit.Test;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.AbstractGenericInputAction;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class CustomSignatureQueryActionTest {

    private static void findTextAreas(Container c, List<JTextArea> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextArea) {
                found.add((JTextArea) child);
            } else if (child instanceof Container) {
                findTextAreas((Container) child, found);
            }
        }
    }

    /**
     * Tags typed in the form are looked up in the dataset rows; an instance whose column ranks the
     * up tags first and the down tags last connects positively, the reverse negatively.
     */
    @Test
    public void typedTagsScoreEachInstance() throws Exception {
        // six tags, three instances
        float[][] values = {
                {9, 1, 5}, {8, 2, 5}, {3, 3, 3}, {4, 4, 4}, {1, 8, 5}, {2, 9, 5}};
        Dataset dataset = new RowMajorArray2DDataset("signatures", values);
        Vector ids = dataset.getRowMetadata().add("id", String.class);
        for (int i = 0; i < values.length; i++) {
            ids.setValue(i, "t" + i);
        }
        Vector instances = dataset.getColumnMetadata().add("id", String.class);
        instances.setValue(0, "a");
        instances.setValue(1, "b");
        instances.setValue(2, "c");

        CustomSignatureQueryAction action = new CustomSignatureQueryAction();
        List<JTextArea> areas = new ArrayList<JTextArea>();
        findTextAreas(action.getInputPanelBuilder().getFormBuilder().getPanel(), areas);
        areas.get(0).setText("t0\nt1\nunknown\n");
        areas.get(1).setText("t4\nt5");

        Map<String, Object> map = new HashMap<String, Object>();
        map.put(AbstractGenericInputAction.DATASET_KEY, dataset);
        map.put(AbstractGenericInputAction.OPERATION_KEY, "Query");
        map.put("Query Name", "my query");
        action.customizeMap(null, map);
        MutableTreeNode result = action.execute(map, null);

        assertTrue(result instanceof GENEEFolderNode);
        ProjectGENEEResultTreeNode node = (ProjectGENEEResultTreeNode) result.getChildAt(0);
        assertEquals("my query", node.toString());
        Dataset scores = node.getProject().getOriginalDataset();
        assertEquals(3, scores.getRowCount());
        assertEquals("b", scores.getRowMetadata().get("id").getValue(1));
        assertEquals("Score", scores.getColumnMetadata().get("id").getValue(0));
        assertEquals(1f, scores.getValue(0, 0), 1e-6f);
        assertEquals(-1f, scores.getValue(1, 0), 1e-6f);
        assertTrue(scores.getValue(0, 1) > 0 && scores.getValue(0, 2) < 0);
    }

    /** Numeric row ids (Entrez genes), which reading a gct turns into numbers, are found by their text. */
    @Test
    public void typedTagsFindNumericIds() throws Exception {
        File gct = File.createTempFile("entrez", ".gct");
        gct.deleteOnExit();
        Files.write(gct.toPath(), ("#1.2\n4\t1\nName\tDescription\ta\n7157\tna\t4\n672\tna\t3\n1956\tna\t2\n"
                + "5290\tna\t1\n").getBytes(StandardCharsets.UTF_8));
        Dataset dataset = ProjectIO.readProject(gct.getPath()).getOriginalDataset();
        CustomSignatureQueryAction action = new CustomSignatureQueryAction();
        List<JTextArea> areas = new ArrayList<JTextArea>();
        findTextAreas(action.getInputPanelBuilder().getFormBuilder().getPanel(), areas);
        areas.get(0).setText("7157\n672");
        areas.get(1).setText("5290");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(AbstractGenericInputAction.DATASET_KEY, dataset);
        action.customizeMap(null, map);
        MutableTreeNode result = action.execute(map, null);
        Dataset scores = ((ProjectGENEEResultTreeNode) result.getChildAt(0)).getProject().getOriginalDataset();
        assertEquals(1f, scores.getValue(0, 0), 1e-6f);
    }

    /** Ranks past 32767 (a whole-genome matrix) still count from the top of each column. */
    @Test
    public void tagsRankedLowInALargeDatasetScoreByTheirRanks() throws Exception {
        int n = 40000;
        float[][] values = new float[n][2];
        for (int i = 0; i < n; i++) {
            values[i][0] = n - i;
            values[i][1] = i;
        }
        Dataset dataset = new RowMajorArray2DDataset("signatures", values);
        Vector ids = dataset.getRowMetadata().add("id", String.class);
        for (int i = 0; i < n; i++) {
            ids.setValue(i, "t" + i);
        }
        CustomSignatureQueryAction action = new CustomSignatureQueryAction();
        List<JTextArea> areas = new ArrayList<JTextArea>();
        findTextAreas(action.getInputPanelBuilder().getFormBuilder().getPanel(), areas);
        areas.get(0).setText("t39998\nt39999");
        areas.get(1).setText("t0\nt1");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(AbstractGenericInputAction.DATASET_KEY, dataset);
        action.customizeMap(null, map);
        Dataset scores = ((ProjectGENEEResultTreeNode) action.execute(map, null).getChildAt(0)).getProject().getOriginalDataset();
        assertEquals(-1f, scores.getValue(0, 0), 1e-6f);
        assertEquals(1f, scores.getValue(1, 0), 1e-6f);
    }

    @Test(expected = IllegalArgumentException.class)
    public void tagsNotInTheDatasetAreRefused() throws Exception {
        Dataset dataset = new RowMajorArray2DDataset("signatures", new float[][]{{1}, {2}});
        Vector ids = dataset.getRowMetadata().add("id", String.class);
        ids.setValue(0, "t0");
        ids.setValue(1, "t1");
        CustomSignatureQueryAction action = new CustomSignatureQueryAction();
        List<JTextArea> areas = new ArrayList<JTextArea>();
        findTextAreas(action.getInputPanelBuilder().getFormBuilder().getPanel(), areas);
        areas.get(0).setText("t0");
        areas.get(1).setText("x");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(AbstractGenericInputAction.DATASET_KEY, dataset);
        action.customizeMap(null, map);
        action.execute(map, null);
    }
}
