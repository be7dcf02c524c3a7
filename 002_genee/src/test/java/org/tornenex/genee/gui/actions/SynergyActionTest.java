package org.tornenex.genee.gui.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

/**
 * Tools > Synergy on two compounds A and B in two cells: A alone at 1 and 2, B alone at 1, the
 * combinations A1+B1 and A2+B1, and an untreated row; values are viability (0-100).
 */
public class SynergyActionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // compound A, concentration A, compound B, concentration B, viability in cells c1 and c2
    private static final Object[][] ROWS = {
            {"A", 0f, "B", 0f, 100f, 100f},
            {"A", 1f, "B", 0f, 80f, 90f},
            {"A", 2f, "B", 0f, 60f, 70f},
            {"A", 0f, "B", 1f, 70f, 50f},
            {"A", 1f, "B", 1f, 30f, 40f},
            {"A", 2f, "B", 1f, 10f, 50f}};

    private static MutableTreeNode runSynergy(String formula, File exportDir) throws Exception {
        return runSynergy(formula, exportDir, exportDir != null);
    }

    private static MutableTreeNode runSynergy(String formula, File exportDir, boolean save) throws Exception {
        return runSynergy(formula, exportDir, save, 1);
    }

    /**
     * The rows repeated once per batch; with more than one, the "batch" field is an additional field.
     */
    private static MutableTreeNode runSynergy(String formula, File exportDir, boolean save, int batches) throws Exception {
        Dataset dataset = new RowMajorArray2DDataset("viability", ROWS.length * batches, 2);
        String[] fields = {"compound A", "concentration A", "compound B", "concentration B"};
        for (int k = 0; k < fields.length; k++) {
            dataset.getRowMetadata().add(fields[k], k % 2 == 0 ? String.class : Float.class);
        }
        dataset.getRowMetadata().add("batch", String.class);
        for (int i = 0; i < ROWS.length * batches; i++) {
            Object[] row = ROWS[i % ROWS.length];
            for (int k = 0; k < fields.length; k++) {
                dataset.getRowMetadata().setValue(i, fields[k], row[k]);
            }
            dataset.getRowMetadata().setValue(i, "batch", "b" + i / ROWS.length);
            dataset.setValue(i, 0, (Float) row[4]);
            dataset.setValue(i, 1, (Float) row[5]);
        }
        dataset.getColumnMetadata().add("cell", String.class).setValue(0, "c1");
        dataset.getColumnMetadata().setValue(1, "cell", "c2");
        Project project = new DefaultProject(dataset);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dataset", dataset);
        map.put("project", project);
        map.put("active.node", new ProjectGENEEResultTreeNode(project, null));
        map.put("Operation", "Synergy");
        map.put("Input values are", "Viability (0-100)");
        map.put("Compound one field", "compound A");
        map.put("Compound two field", "compound B");
        map.put("Concentration one field", "concentration A");
        map.put("Concentration two field", "concentration B");
        map.put("Additional fields that identify a treament", batches > 1 ? new Object[]{"batch"} : new Object[0]);
        map.put("Synergy calculation", formula);
        map.put("Save synergy heat maps", save);
        // the dialog leaves an empty directory field out of the map
        if (exportDir != null) {
            map.put("Directory to save synergy heat maps", new File[]{exportDir});
        }
        return new SynergyAction().execute(map, null);
    }

    private static float[] values(MutableTreeNode folder, int child) {
        Dataset d = ((ProjectGENEEResultTreeNode) folder.getChildAt(child)).getProject().getOriginalDataset();
        float[] values = new float[d.getRowCount() * d.getColumnCount()];
        for (int i = 0; i < d.getRowCount(); i++) {
            for (int j = 0; j < d.getColumnCount(); j++) {
                values[i * d.getColumnCount() + j] = d.getValue(i, j);
            }
        }
        return values;
    }

    /**
     * In inhibition A1 is .2/.1, A2 .4/.3, B1 .3/.5, A1+B1 .7/.6 and A2+B1 .9/.5; the standard
     * synergy is combo - (a + b), its mean per cell the score, and the heat maps are saved.
     */
    @Test
    public void standardSynergyScoresAndHeatMaps() throws Exception {
        File dir = new File(tmp.getRoot(), "maps");
        MutableTreeNode folder = runSynergy("Standard, formula is combo - (a + b)", dir);
        assertEquals(3, folder.getChildCount());
        assertArrayEquals(new float[]{.2f, 0f, .2f, -.3f}, values(folder, 0), 1e-5f);
        assertArrayEquals(new float[]{30, 40, 10, 50}, values(folder, 1), 0);
        assertArrayEquals(new float[]{.2f, -.15f}, values(folder, 2), 1e-5f);
        assertTrue(new File(dir, "synergy_and_viability_pairs.png").length() > 0);
    }

    /**
     * Bliss independence: combo - (a + b - a * b).
     */
    @Test
    public void blissSynergy() throws Exception {
        MutableTreeNode folder = runSynergy("Bliss independence model, formula is combo - (a + b - a * b)", null);
        assertArrayEquals(new float[]{.26f, .05f, .32f, -.15f}, values(folder, 0), 1e-5f);
    }

    /**
     * Save synergy heat maps checked with the directory left empty asks for a directory.
     */
    @Test
    public void savingHeatMapsWithoutADirectoryAsksForOne() throws Exception {
        try {
            runSynergy("Standard, formula is combo - (a + b)", null, true);
            org.junit.Assert.fail();
        } catch (RuntimeException e) {
            assertEquals("Please provide a directory to save the heat maps.", e.getMessage());
        }
    }

    /**
     * Save synergy heat maps unchecked with a directory still given saves nothing there.
     */
    @Test
    public void heatMapsAreNotSavedWhenSavingIsOff() throws Exception {
        File dir = new File(tmp.getRoot(), "maps");
        runSynergy("Standard, formula is combo - (a + b)", dir, false);
        assertTrue(!dir.exists() || dir.list().length == 0);
    }

    /**
     * With an additional field, the saved picture holds each treatment's heat maps: two batches
     * give each cell two pairs of heat maps side by side, twice as wide as one batch's.
     */
    @Test
    public void savedHeatMapsShowEachTreatment() throws Exception {
        File one = new File(tmp.getRoot(), "one");
        File two = new File(tmp.getRoot(), "two");
        runSynergy("Standard, formula is combo - (a + b)", one, true, 1);
        runSynergy("Standard, formula is combo - (a + b)", two, true, 2);
        assertEquals(2 * javax.imageio.ImageIO.read(new File(one, "synergy_and_viability_pairs.png")).getWidth(),
                javax.imageio.ImageIO.read(new File(two, "synergy_and_viability_pairs.png")).getWidth());
    }
}
