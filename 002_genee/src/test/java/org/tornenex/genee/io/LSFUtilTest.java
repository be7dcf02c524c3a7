package org.tornenex.genee.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
        File dir = new File("/Users/exampleuser");
        // what this test makes, deleted afterwards
        File made = dir.exists() ? new File(dir, "out.txt") : dir.getParentFile().exists() ? dir : dir.getParentFile();
        assumeTrue(dir.mkdirs() || dir.isDirectory());
        File listing = new File(dir, "out.txt");
        try {
            Files.write(listing.toPath(), String.join("\n",
                    "JOBID   USER    STAT  QUEUE      FROM_HOST   EXEC_HOST   JOB_NAME     SUBMIT_TIME",
                    "1201    ana     RUN   week       node1       node7       other.csv    Dec 17 10:00",
                    "1202    ana     PEND  hour       node1                   *I52LO.csv   Dec 17 10:05")
                    .getBytes(StandardCharsets.UTF_8));
            assertEquals(0, ImageToolsTest.run(tmp.getRoot(), LSFUtil.class));
        } finally {
            FileUtils.deleteQuietly(made);
        }
        assertEquals("BJob [fromHost=node1, user=ana, queue=hour, jobId=1202, status=PEND, execHost=, "
                + "jobName=*I52LO.csv, submitTime=Dec 17 10:05]",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "LSFUtil.log").toPath())).trim());
    }
}
