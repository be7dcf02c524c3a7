package org.tornenex.genee.io.matrix.cls;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.matrix.DefaultClassVector;

public class ClsReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DefaultClassVector read(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new ClsReader().read(f.getPath());
    }

    @Test
    public void labelsAndNumberedClasses() throws Exception {
        DefaultClassVector labels = read("tumor.cls", "4 2 1\n# normal tumor\ntumor normal tumor tumor\n");
        assertEquals("tumor", labels.getDescription());
        assertEquals(4, labels.size());
        assertEquals("normal", labels.getClassName(labels.getAssignment(1)));
        assertEquals("tumor", labels.getClassName(labels.getAssignment(3)));

        DefaultClassVector numbers = read("n.cls", "3 2 1\n# A B\n1 0 1\n");
        assertEquals("B", numbers.getClassName(numbers.getAssignment(0)));
        assertEquals("A", numbers.getClassName(numbers.getAssignment(1)));
    }

    @Test(expected = java.io.IOException.class)
    public void wrongLabelCountIsRefused() throws Exception {
        read("bad.cls", "3 2 1\n# A B\nA B\n");
    }
}
