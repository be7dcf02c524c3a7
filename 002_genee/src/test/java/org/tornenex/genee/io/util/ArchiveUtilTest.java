package org.tornenex.genee.io.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipRecursivelyKeepsRelativePathsAndExtractUnpacksThem() throws Exception {
        File root = tmp.newFolder("out");
        write(new File(root, "a/b.txt"), "row\t1\n");
        write(new File(root, "c.gct"), "#1.2\n");
        File zip = new File(tmp.getRoot(), "data.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            ArchiveUtil.zipRecursively(root.getCanonicalPath(), root, out);
        }
        File dest = tmp.newFolder("dest");
        ArchiveUtil.extract(zip, dest);
        assertEquals("row\t1\n", read(new File(dest, "a/b.txt")));
        assertEquals("#1.2\n", read(new File(dest, "c.gct")));
    }

    @Test
    public void gzipThenExtractByNameGivesTheFileBack() throws Exception {
        File f = new File(tmp.getRoot(), "values.txt");
        write(f, "1.5\t2.5\n");
        ArchiveUtil.gzip(f);
        File gz = new File(tmp.getRoot(), "values.txt.gz");
        File dest = tmp.newFolder("unpacked");
        ArchiveUtil.extract(gz, dest);
        assertEquals("1.5\t2.5\n", read(new File(dest, "values.txt")));
        assertFalse(new File(dest, "values.txt.gz").exists());
    }
}
