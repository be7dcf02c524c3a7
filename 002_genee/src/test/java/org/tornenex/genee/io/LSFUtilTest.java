package org.tornenex.genee.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.cmap.scripts.MapAndTagScriptsTest;
import org.tornenex.genee.cmdline.ImageToolsTest;

/**
 * The main, started as its own program, finds the job in the saved wide bjobs listing at its fixed
 * path (skipped where that can't be made).
 */
public class LSFUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainFindsTheJobByNameInTheListing() throws Exception {
        // what this test makes, deleted afterwards
        List<File> made = new ArrayList<File>();
        File listing = new File(MapAndTagScriptsTest.fixedDir("/Users/exampleuser", made), "out.txt");
        made.add(listing);
        try {
            Files.write(listing.toPath(), String.join("\n",
                    "JOBID   USER    STAT  QUEUE      FROM_HOST   EXEC_HOST   JOB_NAME     SUBMIT_TIME",
                    "1201    ana     RUN   week       node1       node7       other.csv    Dec 17 10:00",
                    "1202    ana     PEND  hour       node1                   *I52LO.csv   Dec 17 10:05")
                    .getBytes(StandardCharsets.UTF_8));
            assertEquals(0, ImageToolsTest.run(tmp.getRoot(), LSFUtil.class));
        } finally {
            MapAndTagScriptsTest.delete(made);
        }
        assertEquals("BJob [fromHost=node1, user=ana, queue=hour, jobId=1202, status=PEND, execHost=, "
                + "jobName=*I52LO.csv, submitTime=Dec 17 10:05]",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "LSFUtil.log").toPath())).trim());
    }
}
