package org.tornenex.genee.compound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEETreeNode;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.application.WindowManager;
import org.tornenex.genee.gui.actions.NullWindowManager;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.ProjectIO;

public class CombinationIndexActionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static JTextArea find(Component c) {
        if (c instanceof JTextArea) {
            return (JTextArea) c;
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            JTextArea found = find(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Counts scaled to the untreated row (200) give the fraction affected. ABT alone follows
     * fa/(1-fa) = dose (Dm 1, m 1), Triptolide alone (dose/10)^0.5 (Dm 10, m 0.5), both through the
     * untreated point that the fit includes; the 1:10 mix follows Triptolide dose/4 (Dm 4, m 1). The
     * 1:5 row is not of the ratio asked for and would spoil the mix's line. The counts are read from
     * a gct file, and again from the gctx that the program writes of it.
     */
    @Test
    public void medianEffectsOfEachDrugAndTheFixedRatioMix() throws Exception {
        // its result is a window
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        float third = 200f / 3;
        float[][] rows = { // ABT, Triptolide, count
                {0, 0, 200}, {0.5f, 0, 2 * third}, {1, 0, 100}, {2, 0, third},
                {0, 2.5f, 2 * third}, {0, 10, 100}, {0, 40, third},
                {0.2f, 2, 2 * third}, {0.4f, 4, 100}, {0.8f, 8, third}, {0.2f, 1, 10}};
        StringBuilder gct = new StringBuilder("#1.3\n" + rows.length
                + "\t1\t2\t0\nid\tABT concentration\tTriptolide concentration\tcount\n");
        for (int i = 0; i < rows.length; i++) {
            gct.append("w").append(i).append('\t').append(rows[i][0]).append('\t').append(rows[i][1]).append('\t')
                    .append(rows[i][2]).append('\n');
        }
        File file = tmp.newFile("counts.gct");
        Files.write(file.toPath(), gct.toString().getBytes("UTF-8"));
        Project fromGct = ProjectIO.readProject(file.getPath());
        String gctx = ProjectIO.writeProject(fromGct, "gctx", new File(tmp.getRoot(), "counts").getPath());
        for (Project project : new Project[]{fromGct, ProjectIO.readProject(gctx)}) {
            assertMedianEffects(project);
        }
    }

    /** Scaling needs a row where both concentrations are 0; without one the action says so. */
    @Test
    public void scalingWithoutAnUntreatedRowIsRefused() throws Exception {
        File file = tmp.newFile("counts.gct");
        Files.write(file.toPath(), ("#1.3\n2\t1\t2\t0\nid\tABT concentration\tTriptolide concentration\tcount\n"
                + "w0\t1\t0\t100\nw1\t0\t10\t50\n").getBytes("UTF-8"));
        WindowManager wm = Application.getWindowManager();
        Application.setWindowManager(new NullWindowManager());
        Application.getWindowManager().setNode(new ProjectGENEEResultTreeNode(ProjectIO.readProject(file.getPath()), null));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("Ratios to include (comma separated)", "10");
        map.put("Scale to untreated", true);
        try {
            new CombinationIndexAction().execute(map, null);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.toString(), String.valueOf(e.getMessage()).startsWith("No untreated row"));
        } finally {
            Application.setWindowManager(wm);
        }
    }

    private static void assertMedianEffects(Project project) throws Exception {
        // the action reads the current project, as from the Tools menu of its heat map
        WindowManager wm = Application.getWindowManager();
        if (wm == null) {
            Application.setWindowManager(new NullWindowManager());
        }
        GENEETreeNode current = Application.getWindowManager().getNode();
        Application.getWindowManager().setNode(new ProjectGENEEResultTreeNode(project, null));
        GENEEWindow window;
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Ratios to include (comma separated)", "10");
            map.put("Scale to untreated", true);
            window = new CombinationIndexAction().execute(map, null);
        } finally {
            Application.getWindowManager().setNode(current);
            Application.setWindowManager(wm);
            // the action also saves the scaled counts under a fixed name in the working directory
            new File("C:\\Documents and Settings\\user.HOST01\\Desktop\\test-ch.xls").delete();
        }
        String text = find(window.getContentPane()).getText();
        window.dispose();
        Map<String, float[]> effects = new HashMap<String, float[]>();
        Matcher m = Pattern.compile("([\\w/]+), Dm: ([^,]+), m: ([^,]+),").matcher(text);
        while (m.find()) {
            effects.put(m.group(1), new float[]{Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3))});
        }
        assertEquals(text, 3, effects.size());
        assertEquals(1f, effects.get("ABT")[0], 1e-3f);
        assertEquals(1f, effects.get("ABT")[1], 1e-3f);
        assertEquals(10f, effects.get("Triptolide")[0], 1e-2f);
        assertEquals(0.5f, effects.get("Triptolide")[1], 1e-3f);
        assertEquals(4f, effects.get("Triptolide/ABT")[0], 1e-2f);
        assertEquals(1f, effects.get("Triptolide/ABT")[1], 1e-3f);
    }
}
