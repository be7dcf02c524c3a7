package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JMenuItem;
import javax.swing.tree.TreeNode;

import org.junit.Test;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.luminex.PrismPreprocessAction;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class PrismTest {

    /**
     * Tools > PRISM (a development build's item) scales each plate's wells to the median of its
     * untreated wells (=100), collapses the replicates of each compound and concentration and
     * z-scores them against the untreated wells.
     */
    @Test
    public void scalesToUntreatedAndCollapsesReplicates() throws Exception {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("Plate field", "plate");
        map.put("Concentration fields", new String[]{"conc"});
        map.put("Fields that identify a treatment", new String[]{"compound", "conc"});
        TreeNode folder = run("screen", map);
        Dataset medians = find(folder, "Untreated Medians");
        assertEquals(105f, medians.getValue(0, 0), 1e-3);
        assertEquals(190f, medians.getValue(1, 1), 1e-3);
        Dataset scaled = find(folder, "Scale to untreated=100");
        assertEquals(50 / 105f * 100, scaled.getValue(2, 0), 1e-3);
        // replicates of drugA at 1 on both plates: median of 47.62 and 47.37
        Dataset collapsed = null;
        for (int i = 0; i < folder.getChildCount(); i++) {
            ProjectGENEEResultTreeNode node = (ProjectGENEEResultTreeNode) folder.getChildAt(i);
            if ("Rescaled".equals(node.getDisplayInfo().getComponent().getName())) {
                collapsed = node.getProject().getOriginalDataset();
            }
        }
        int row = -1;
        for (int i = 0; i < collapsed.getRowCount(); i++) {
            if ("drugA".equals(collapsed.getRowMetadata().get("compound").getValue(i))
                    && ((Number) collapsed.getRowMetadata().get("conc").getValue(i)).floatValue() == 1f) {
                row = i;
            }
        }
        assertEquals((50 / 105f + 45 / 95f) * 50, collapsed.getValue(row, 0), 1e-3);
        assertEquals(4, collapsed.getRowCount());

        // per compound over its concentrations: the average z-score, and the share of the
        // untreated values at or below the compound's mean (drugA lies below all four, drugB above
        // two of them)
        Dataset averageZ = find(folder, "Average Z Score");
        Dataset pValues = find(folder, "P Values");
        int drugA = "drugA".equals(pValues.getRowMetadata().get("compound").getValue(0)) ? 0 : 1;
        assertEquals(0f, pValues.getValue(drugA, 0), 0);
        assertEquals(0.5f, pValues.getValue(1 - drugA, 0), 0);
        assertEquals(0.5f, pValues.getValue(1 - drugA, 1), 0);
        Dataset z = find(folder, "Z Scores");
        float[] drugAZ = new float[2];
        for (int i = 0; i < z.getRowCount(); i++) {
            if ("drugA".equals(z.getRowMetadata().get("compound").getValue(i))) {
                drugAZ[((Number) z.getRowMetadata().get("conc").getValue(i)).floatValue() == 1f ? 0 : 1] = z.getValue(i, 1);
            }
        }
        assertEquals((drugAZ[0] + drugAZ[1]) / 2, averageZ.getValue(drugA, 1), 1e-4);
    }

    /**
     * Background wells picked by a numeric field: the value typed (text) finds the wells whose
     * number it is, and each plate's background median is subtracted.
     */
    @Test
    public void subtractsTheBackgroundOfANumericField() throws Exception {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("Plate field", "plate");
        map.put("Concentration fields", new String[]{"conc"});
        map.put("Fields that identify a treatment", new String[]{"compound", "conc"});
        map.put("Background wells field", "conc");
        map.put("Background wells value", "0");
        Dataset background = find(run("screen bg", map), "Background");
        // the plates' untreated (conc 0) wells: 100 and 110 on P1, 90 and 100 on P2
        assertEquals(105f, background.getValue(0, 0), 1e-3);
        assertEquals(95f, background.getValue(1, 0), 1e-3);
    }

    /**
     * Censoring P2's c1 (untreated median 95) leaves P1's two untreated wells as c1's null
     * distribution, one of the two at or below drugB (on P1 only).
     */
    @Test
    public void censoredWellsLeaveTheNullDistribution() throws Exception {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("Plate field", "plate");
        map.put("Concentration fields", new String[]{"conc"});
        map.put("Fields that identify a treatment", new String[]{"compound", "conc"});
        map.put("Censor plates whose untreated median is below", true);
        map.put("Censor value", 100f);
        Dataset pValues = find(run("screen censored", map), "P Values");
        int drugB = "drugB".equals(pValues.getRowMetadata().get("compound").getValue(0)) ? 0 : 1;
        assertEquals(0.5f, pValues.getValue(drugB, 0), 0);
    }

    /** Runs Tools > PRISM on wells (rows) of two plates by two cell lines (columns). */
    private static TreeNode run(String name, final Map<String, Object> map) throws Exception {
        GeneeTestApplication.start();
        float[][] values = {{100, 200}, {110, 220}, {50, 200}, {10, 100}, {90, 180}, {100, 200}, {45, 190}, {8, 90},
                {100, 215}, {95, 196}};
        String[] compounds = {"DMSO", "DMSO", "drugA", "drugA", "DMSO", "DMSO", "drugA", "drugA", "drugB", "drugB"};
        float[] concentrations = {0, 0, 1, 10, 0, 0, 1, 10, 1, 1};
        String[] plates = {"P1", "P1", "P1", "P1", "P2", "P2", "P2", "P2", "P1", "P2"};
        Dataset dataset = new RowMajorArray2DDataset(name, values);
        Vector compound = dataset.getRowMetadata().add("compound", String.class);
        Vector plate = dataset.getRowMetadata().add("plate", String.class);
        Vector conc = MetadataUtil.addRowVector(dataset.getRowMetadata(), "conc", Float.class);
        for (int i = 0; i < values.length; i++) {
            compound.setValue(i, compounds[i]);
            plate.setValue(i, plates[i]);
            conc.setValue(i, concentrations[i]);
        }
        Vector cellLine = dataset.getColumnMetadata().add("id", String.class);
        cellLine.setValue(0, "c1");
        cellLine.setValue(1, "c2");
        java.util.Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents(name);
        History history = new History("test");
        Application.add(new GENEEFolderNode(name, history, new ProjectGENEEResultTreeNode(new DefaultProject(dataset), history)));
        final ProjectGENEEResultTreeNode screen = GeneeTestApplication.waitForNewDocument(name, before);

        final PrismPreprocessAction prism = (PrismPreprocessAction) GuiDriver.menuItem("PRISM\u2026").getAction();
        GuiDriver.edt(new Callable<Void>() {
            public Void call() throws Exception {
                prism.execute(map);
                return null;
            }
        });
        return GuiDriver.waitFor(new Callable<TreeNode>() {
            public TreeNode call() {
                for (int i = 0; i < screen.getChildCount(); i++) {
                    if ("PRISM".equals(screen.getChildAt(i).toString())) {
                        return screen.getChildAt(i);
                    }
                }
                return null;
            }
        }, "the PRISM results");
    }

    private static Dataset find(TreeNode folder, String name) {
        for (int i = 0; i < folder.getChildCount(); i++) {
            ProjectGENEEResultTreeNode node = (ProjectGENEEResultTreeNode) folder.getChildAt(i);
            if (name.equals(node.getProject().getOriginalDataset().getName())) {
                return node.getProject().getOriginalDataset();
            }
        }
        throw new AssertionError("no result " + name);
    }
}
