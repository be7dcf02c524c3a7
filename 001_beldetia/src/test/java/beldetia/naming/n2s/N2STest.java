package beldetia.naming.n2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.parse.VonBaeyerStr;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class N2STest {

    private static String smiles(Molecule m) {
        return m.toFormat("smiles:u");
    }

    private static String expected(String smiles) throws Exception {
        return MolImporter.importMol(smiles).toFormat("smiles:u");
    }

    @Test
    public void importRefusedWithoutLicense() throws Exception {
        try {
            N2S.importName("ethanol", new Options(), "");
            fail();
        } catch (LicenseException e) {
            assertEquals("No valid license found for Name to Structure.", e.getMessage());
        }
        try {
            MolImporter.importMol("ethanol", "name");
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Name to Structure"));
        }
    }

    /**
     * Behind the check: systematic names go through the old parser, common names through the
     * dictionary; the next-generation parser reads the same names; a CAS number with a wrong
     * check digit stops the search.
     */
    @Test
    public void convertersBehindTheCheck() throws Exception {
        assertEquals(expected("CC(C)CO"), smiles(N2S.importSingleName("2-methylpropan-1-ol")));
        assertEquals(expected("CC(=O)Oc1ccccc1C(=O)O"), smiles(N2S.importSingleName("Aspirin")));
        try {
            N2S.importSingleName("50-00-1");
            fail();
        } catch (NameFormatException.FilteredCase e) {
            assertTrue(e.getMessage().contains("check digit"));
        }
        try {
            N2S.importSingleName("notachemicalword");
            fail();
        } catch (NameFormatException e) {
            assertTrue(e.getMessage().contains("notachemicalword"));
        }
        assertNull(new ElementConverter().convert("iron"));
        Options o = new Options(Boolean.TRUE, false, true, false, false, 5, false, false);
        N2S.getState().options.nextGen = o.nextGen;
        N2S.getState().options.vieuxCon = o.vieuxCon;
        N2S.getState().options.systematic = o.systematic;
        assertEquals(expected("ClCC(Cl)Cl"), smiles(N2S.importSingleName("1,1,2-trichloroethane")));
    }

    /**
     * Behind the check: a dotted or HTML-encoded Greek letter of a name is read as that letter.
     */
    @Test
    public void gammaInName() throws Exception {
        assertEquals(expected("O=C1CCCO1"), smiles(N2S.importSingleName(".gamma.-butyrolactone")));
        assertEquals(expected("O=C1CCCO1"),
                smiles(N2S.importSingleName(Standardize.decodeHTML("&gamma;-butyrolactone"))));
    }

    /**
     * Behind the check: the start's default name, the abbreviation DNS, is found in the dictionary.
     */
    @Test
    public void defaultNameOfTheStart() throws Exception {
        N2S.getState().options.systematic = null;
        assertEquals(expected("CN(C)c1cccc2c1cccc2S(=O)(=O)O"), smiles(N2S.importSingleName("DNS")));
    }

    /**
     * A von Baeyer ring of two alternating elements, one of them with a two-letter symbol, is
     * built: silicon and oxygen on bicyclo[3.3.1].
     */
    @Test
    public void vonBaeyerRingOfSiliconAndOxygen() throws Exception {
        LocantList numbering = new LocantList();
        for (int n : new int[] {3, 3, 1}) {
            numbering.addLocant(new RingNumber(n));
        }
        Molecule m = new VonBaeyerStr(numbering, 8, 14).createParentMolecule();
        assertEquals(9, m.getAtomCount());
        assertEquals(10, m.getBondCount());
    }

    /**
     * Behind the check: reloading the user dictionary reads the file that was set again.
     */
    @Test
    public void userDictionaryReloadsItsFile() throws Exception {
        java.io.File dict = java.io.File.createTempFile("dict", ".txt");
        java.nio.file.Files.write(dict.toPath(), "mydrug\tCCO\n".getBytes("UTF-8"));
        N2S.setUserDefineDictionary(dict.getPath());
        try {
            java.nio.file.Files.write(dict.toPath(), "mydrug\tCCCO\n".getBytes("UTF-8"));
            N2S.reloadUserDefineDictionary();
            assertEquals(expected("CCCO"), smiles(Dictionary.getUserDict().convert("mydrug")));
        } finally {
            N2S.resetUserDefineDictionaryPath();
        }
    }

    @Test
    public void debuggerCompareParsers() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            NameImportDebugger.main(new String[] {"propan-2-ol"});
        } finally {
            System.setOut(old);
        }
        String text = out.toString("UTF-8");
        assertTrue(text.contains("Name: propan-2-ol"));
        assertTrue(text.contains("REVOLUTION 2"));
        assertTrue(text.contains(expected("CC(C)O")));
    }
}
