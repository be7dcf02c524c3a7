package beldetia.jchem;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The duplicate filter: it always ends the JVM, so it runs in a process of
 * its own, as a new user with no database settings runs it (its temporary
 * table goes to the default database in the working directory).
 */
public class UniqueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesEachStructureOnce() throws Exception {
        File dotDir = tmp.newFolder("dot");
        File in = tmp.newFile("in.smi");
        FileOutputStream os = new FileOutputStream(in);
        // benzene three times in different forms, ethanol twice
        os.write("c1ccccc1\nCCO\nC1=CC=CC=C1\nOCC\nCCN\nc1ccccc1\n"
                .getBytes(StandardCharsets.US_ASCII));
        os.close();
        File out = new File(tmp.getRoot(), "unique.smi");
        Process p = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dbeldetia.dotdir=" + dotDir.getPath(),
                "-Dderby.stream.error.file=" + new File(tmp.getRoot(), "derby.log").getPath(),
                "beldetia.jchem.Unique", "-f", "smiles", "-o", out.getPath(), in.getPath())
                .directory(tmp.getRoot())
                .redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "unique.log"))
                .start();
        assertEquals(0, p.waitFor());
        List<String> lines = new ArrayList<String>();
        for (String l : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
            if (l.trim().length() > 0) {
                lines.add(l.trim());
            }
        }
        assertEquals(lines.toString(), 3, lines.size());
    }
}
