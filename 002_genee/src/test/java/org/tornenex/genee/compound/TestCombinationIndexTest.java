package org.tornenex.genee.compound;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.cmdline.ImageToolsTest;

/**
 * The console check TestCombinationIndex, started as its own program.
 */
public class TestCombinationIndexTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainFitsTheCombinationIndexThePaperGives() throws Exception {
        assertEquals(0, ImageToolsTest.run(tmp.getRoot(), TestCombinationIndex.class));
        List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "TestCombinationIndex.log").toPath());
        float fitted = Float.parseFloat(lines.get(0).replace("0.05 = ", ""));
        float paper = Float.parseFloat(lines.get(1).replace("Paper 0.05 - ", ""));
        // the fitted median effects give the CI of the paper's fitted parameters
        assertEquals(11.94f, paper, 0.01f);
        assertEquals(paper, fitted, 0.01f * paper);
    }
}
