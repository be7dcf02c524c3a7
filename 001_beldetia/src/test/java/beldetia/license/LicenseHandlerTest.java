package beldetia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checksRefuseEvenWithALicenseFileSet() throws Exception {
        LicenseHandler h = LicenseHandler.getInstance();
        File lic = tmp.newFile("license.cxl");
        h.setLicenseFile(lic.getPath());
        try {
            h.checkLicense("JKlustor", "");
            fail("no license is accepted");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("JKlustor"));
        }
        assertFalse(h.isLicensed("Markush Search", "any environment"));
        assertFalse(LicenseManager.isLicensed("Structure Checker"));
        assertEquals(0, h.getLicenses("JChem Cartridge", "").size());
        try {
            LicenseManager.setLicenseFile("/no/such/license.cxl");
            fail("a missing file is reported");
        } catch (LicenseProcessingException e) {
            // as genee's MoleculeUtil expects
        }
    }
}
