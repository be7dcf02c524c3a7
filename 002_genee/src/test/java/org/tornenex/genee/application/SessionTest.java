package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.tornenex.genee.filter.AbstractFilter;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.persistence.SessionSaver;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;

public class SessionTest {

    /**
     * Quitting saves the new results as a session (the Shutdown step); the next start opens it.
     */
    @Test
    public void savedSessionReopensWithItsData() throws Exception {
        GeneeTestApplication.start();
        ProjectGENEEResultTreeNode node = GeneeTestApplication.open("tree.cdt");
        GENEEFolderNode folder = (GENEEFolderNode) node.getParent();
        final HeatMapPanel heatMap = (HeatMapPanel) node.getDisplayInfo().getComponent();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                heatMap.setRowSize(21);
            }
        });

        Map<GENEEFolderNode, String> names = Collections.singletonMap(folder, "test session");
        Shutdown shutdown = new Shutdown();
        shutdown.setNewSessionName(names);
        shutdown.execute();

        GENEEFolderNode[] sessions = SessionSaver.open(Collections.singleton("test session"));
        assertEquals(1, sessions.length);
        Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents("tree.cdt");
        Application.add(sessions[0]);
        ProjectGENEEResultTreeNode restored = GeneeTestApplication.waitForNewDocument("tree.cdt", before);
        assertTrue(restored.isNodeAncestor(sessions[0]));
        assertEquals("test session", sessions[0].getSessionName());
        Dataset data = restored.getProject().getOriginalDataset();
        assertEquals(3, data.getRowCount());
        assertEquals(-5f, data.getValue(2, 0), 0f);
        assertEquals("r3", data.getRowMetadata().get("id").getValue(2));
        // the view settings come back with the data
        assertEquals(21f, ((HeatMapPanel) restored.getDisplayInfo().getComponent()).getRowSize(), 0f);
    }

    /**
     * The annotations of a restored session keep their order and their display settings.
     */
    @Test
    public void savedSessionKeepsAnnotationOrderAndSettings() throws Exception {
        GeneeTestApplication.start();
        ProjectGENEEResultTreeNode node = GeneeTestApplication.open("annot.gct");
        node.getProject().getOriginalDataset().getRowMetadata().get("score").setProperty("Color Visible", true);
        Shutdown shutdown = new Shutdown();
        shutdown.setNewSessionName(Collections.singletonMap((GENEEFolderNode) node.getParent(), "annotations"));
        shutdown.execute();

        GENEEFolderNode[] sessions = SessionSaver.open(Collections.singleton("annotations"));
        Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents("annot.gct");
        Application.add(sessions[0]);
        ProjectGENEEResultTreeNode restored = GeneeTestApplication.waitForNewDocument("annot.gct", before);
        MetadataModel rows = restored.getProject().getOriginalDataset().getRowMetadata();
        assertEquals("[id, Description, score]", Arrays.toString(new String[]{rows.getColumnName(0),
                rows.getColumnName(1), rows.getColumnName(2)}));
        assertEquals(Boolean.TRUE, rows.get("score").getProperty("Color Visible"));
        assertEquals(Boolean.TRUE, rows.get("Description").getProperty("Text Visible"));
        // the heat map shows the colour bar
        assertTrue(((HeatMapPanel) restored.getDisplayInfo().getComponent()).getRowCategoryPanel().getPreferredSize().width > 0);
    }

    /**
     * A session holding a clustered heat map whose rows are filtered opens again, with the rows
     * shown and without the tree, whose leaves are no longer all there.
     */
    @Test
    public void savedSessionWithFilteredClusteredRowsReopens() throws Exception {
        GeneeTestApplication.start();
        GeneeTestApplication.file("tree.gtr");
        ProjectGENEEResultTreeNode node = GeneeTestApplication.open("tree.cdt");
        final Project project = node.getProject();
        assertNotNull(project.getRowDendrogram());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                AbstractFilter filter = new AbstractFilter() {
                    private Dataset dataset;

                    public void init(Object object) {
                        dataset = (Dataset) object;
                    }

                    public boolean accept(int index) {
                        return dataset.getValue(index, 0) > 0;
                    }

                    public boolean isEmpty() {
                        return false;
                    }
                };
                project.setRowFilter(filter);
                filter.fireFilterChanged();
            }
        });
        Shutdown shutdown = new Shutdown();
        shutdown.setNewSessionName(Collections.singletonMap((GENEEFolderNode) node.getParent(), "filtered"));
        shutdown.execute();

        GENEEFolderNode[] sessions = SessionSaver.open(Collections.singleton("filtered"));
        Project restored = ((ProjectGENEEResultTreeNode) sessions[0].getFirstLeaf()).getProject();
        assertEquals(2, restored.getOriginalDataset().getRowCount());
        assertNull(restored.getRowDendrogram());
    }
}
