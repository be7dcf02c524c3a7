package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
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

    /**
     * File > Open of a text table shows the import dialog; the rows above the numbers become
     * column annotations named in the first column, as in a gct file.
     */
    @Test
    public void textTableImportNamesAColumnAnnotationByItsFirstCell() throws Exception {
        GeneeTestApplication.start();
        File txt = new File(GeneeTestApplication.file("small.gct").getParentFile(), "types.txt");
        Files.write(txt.toPath(), "gene\tsymbol\ts1\ts2\ntissue\t\tliver\tlung\ng1\tTP53\t1\t2\n".getBytes("UTF-8"));
        Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents("types.txt");
        Application.open(txt.getPath());
        GuiDriver.click(GuiDriver.waitForDialog("Import types.txt"), "OK");
        Project project = GeneeTestApplication.waitForNewDocument("types.txt", before).getProject();
        assertEquals("lung", project.getOriginalDataset().getColumnMetadata().getValue(1, "tissue"));
    }

    @Test
    public void openingDataWithAMapFileImportsTheMapFile() throws Exception {
        GeneeTestApplication.start();
        File map = new File(GeneeTestApplication.file("small.gct").getParentFile(), "probes.map");
        Files.write(map.toPath(), "probe\tgene\np1\tTP53\n".getBytes("UTF-8"));
        for (OpenFileListener l : Application.getOpenFileActionListeners()) {
            l.open(new String[]{GeneeTestApplication.file("small.gct").getPath(), map.getPath()}, null);
        }
        GuiDriver.click(GuiDriver.waitForDialog("Import probes.map"), "Cancel");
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
