package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;

import java.util.Properties;

import org.junit.Test;

public class RefractivityPluginTest {

    @Test
    public void runRefusesWithoutLicense() throws Exception {
        RefractivityPlugin p = new RefractivityPlugin();
        Properties params = new Properties();
        params.setProperty("type", "refractivity,increments");
        params.setProperty("precision", "3");
        p.setParameters(params);
        assertEquals(2, p.getResultTypes().length);
        p.setMolecule(MolImporter.importMol("CCO"));
        try {
            p.run();
            fail();
        } catch (LicenseException e) {
            assertEquals("No valid license found for Refractivity Plugin.", e.getMessage());
        }
    }
}
