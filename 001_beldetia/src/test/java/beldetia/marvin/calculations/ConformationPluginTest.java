package beldetia.marvin.calculations;

import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConformationPluginTest {

    /**
     * The command line writes distinct conformations of the input to out_1.sdf.
     */
    @Test
    public void commandLineWritesConformers() throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        String in = getClass().getResource("/beldetia/marvin/butanol.sdf").getFile();
        String out = new File(dir, "out").getPath();
        try {
            ConformationPlugin.main(new String[] {"-mc", "3", "-timelimit", "60", "-o", out, in});
            MolImporter mi = new MolImporter(out + "_1.sdf");
            int n = 0;
            Molecule m;
            while ((m = mi.read()) != null) {
                assertEquals15(m);
                n++;
            }
            mi.close();
            assertTrue("conformers: " + n, n >= 3);
        } finally {
            new File("debugTrajctory.sdf").delete();
        }
    }

    private static void assertEquals15(Molecule m) {
        assertTrue(m.getAtomCount() == 15 && m.getDim() == 3);
    }
}
