package org.tornenex.genee.io.matrix.geneset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.geneset.DefaultGeneSet;
import org.tornenex.genee.matrix.geneset.DefaultGeneSetMatrix;
import org.tornenex.genee.matrix.geneset.GeneSetMatrix;

/**
 * Gene sets saved as gmt, gmx and grp and read back, and a gene-set file opened as a dataset.
 */
public class GeneSetIOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static GeneSetMatrix createSets() {
        GeneSet a = new DefaultGeneSet("A", "first", new LinkedHashSet<String>(Arrays.asList("x", "y")));
        GeneSet b = new DefaultGeneSet("B", "second", new LinkedHashSet<String>(Arrays.asList("y", "z", "w")));
        return new DefaultGeneSetMatrix("sets", a, b);
    }

    private static void assertSets(GeneSetMatrix read) {
        assertEquals(2, read.getNumGeneSets());
        assertEquals("B", read.get(1).getName());
        assertEquals("second", read.get(1).getDescription());
        assertEquals(Arrays.asList("y", "z", "w"), Arrays.asList(read.get(1).getMembers().toArray()));
        assertTrue(read.get(0).contains("x"));
    }

    @Test
    public void gmtAndGmxWrittenAndReadBack() throws Exception {
        String gmt = new File(tmp.getRoot(), "s.gmt").getPath();
        GeneSetIO.saveGmt(createSets(), gmt);
        assertSets(GeneSetIO.readGeneSetMatrix(gmt));

        String gmx = new File(tmp.getRoot(), "s.gmx").getPath();
        GeneSetIO.saveGmx(createSets(), gmx);
        assertSets(GeneSetIO.readGeneSetMatrix(gmx));
    }

    @Test
    public void grpWrittenAndReadBackAsOneSetNamedAfterTheFile() throws Exception {
        String grp = new File(tmp.getRoot(), "members.grp").getPath();
        GeneSetIO.saveGrp(createSets().get(1), grp);
        GeneSetMatrix read = GeneSetIO.readGeneSetMatrix(grp);
        assertEquals(1, read.getNumGeneSets());
        assertEquals("members", read.get(0).getName());
        assertEquals(3, read.get(0).size());
    }

    @Test
    public void gmtOpenedAsMembershipDataset() throws Exception {
        String gmt = new File(tmp.getRoot(), "s.gmt").getPath();
        GeneSetIO.saveGmt(createSets(), gmt);
        Dataset d = ProjectIO.readProject(gmt).getOriginalDataset();
        assertEquals(4, d.getRowCount());
        assertEquals(2, d.getColumnCount());
        assertEquals(Boolean.TRUE, d.getProperty("isBinary"));
        int y = -1;
        for (int i = 0; i < 4; i++) {
            if ("y".equals(d.getRowMetadata().getValue(i, "id"))) {
                y = i;
            }
        }
        assertEquals(1f, d.getValue(y, 0), 0);
        assertEquals(1f, d.getValue(y, 1), 0);
    }

    @Test(expected = java.io.IOException.class)
    public void unknownExtensionIsRefused() throws Exception {
        GeneSetIO.readGeneSetMatrix(new File(tmp.getRoot(), "s.txt").getPath());
    }
}
