package beldetia.marvin.io.formats.name.nameexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;

import org.junit.Test;

public class NamingCentralTest {

    private static String name(String smiles) throws Exception {
        return new NamingCentral().getName(MolImporter.importMol(smiles));
    }

    @Test
    public void exportRefusedWithoutLicense() throws Exception {
        try {
            MolExporter.exportToFormat(MolImporter.importMol("CCCC"), "name");
            fail();
        } catch (LicenseException e) {
            assertEquals("No valid license found for Structure to Name Plugin.", e.getMessage());
        }
    }

    /**
     * Behind the check: chains with branches, substituted benzene, fused systems, dictionary
     * names; unsupported structures fail.
     */
    @Test
    public void namesBehindTheCheck() throws Exception {
        assertEquals("2,4-dimethylhexane", name("CCC(C)CC(C)C"));
        assertEquals("1,3-dimethylbenzene", name("Cc1cccc(C)c1"));
        assertEquals("toluene", name("Cc1ccccc1"));
        assertEquals("naphthalene", name("c1ccc2ccccc2c1"));
        assertEquals("anthracene", name("c1ccc2cc3ccccc3cc2c1"));
        assertEquals("tetracene", name("c1ccc2cc3cc4ccccc4cc3cc2c1"));
        assertEquals("caffeine", name("Cn1cnc2c1c(=O)n(C)c(=O)n2C"));
        try {
            name("CC(=O)NCCSc1ccncc1");
            fail();
        } catch (IUPACNamer.Error e) {
            assertEquals("Name generation failed", e.getMessage());
        }
        assertArrayEquals(new int[] {1, 2, 1, 3, 4}, NamingCentral.getNumbering(MolImporter.importMol("CC(C)CC")));
    }

    /**
     * Behind the check: a common name (the name export's common option) is found for a structure
     * written in Kekule form too.
     */
    @Test
    public void commonNameOfKekuleForm() throws Exception {
        Options.common = true;
        try {
            assertEquals("caffeine", name("CN1C=NC2=C1C(=O)N(C)C(=O)N2C"));
        } finally {
            Options.resetToDefault();
        }
    }
}
