package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Set;

import org.junit.Test;
import org.tornenex.genee.clustering.hierarchical.Node;
import org.tornenex.genee.heatmap.ApplicationArgsLauncher;
import org.tornenex.genee.heatmap.Project;

public class OpenFileTest {

    /**
     * File > Open hands the chosen files to the open-file listeners, as Application.open does.
     */
    @Test
    public void fileOpenReadsTheFileByItsSuffix() throws Exception {
        GeneeTestApplication.start();
        Project project = GeneeTestApplication.open("tree.cdt").getProject();
        assertEquals(3, project.getOriginalDataset().getRowCount());
        assertEquals(3, project.getOriginalDataset().getColumnCount());
        assertEquals(5f, project.getOriginalDataset().getValue(2, 2), 0f);
    }

    @Test
    public void commandLineOpensDataWithRowDendrogram() throws Exception {
        GeneeTestApplication.start();
        String cdt = GeneeTestApplication.file("tree.cdt").getPath();
        String gtr = GeneeTestApplication.file("tree.gtr").getPath();
        Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents("tree.cdt");
        new ApplicationArgsLauncher(new Application.BasicApplicationArgs(
                new String[]{"--data", cdt, "--row-dend", gtr})).open();
        Project project = GeneeTestApplication.waitForNewDocument("tree.cdt", before).getProject();
        assertNotNull(project.getRowDendrogram());
        Node[] roots = project.getRowDendrogram().getRootNodes();
        assertEquals(1, roots.length);
        // the tree file holds correlations; the root joins at 1 - 0.1
        assertEquals(0.9f, roots[0].getDistance(), 1e-6f);
    }
}
