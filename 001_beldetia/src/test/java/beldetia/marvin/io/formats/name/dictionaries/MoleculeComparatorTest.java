package beldetia.marvin.io.formats.name.dictionaries;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MoleculeComparatorTest {

    /**
     * Structures differing in stereo only are equal when stereo is ignored; the start compares two
     * structures of different formula and prints the difference.
     */
    @Test
    public void compare() throws Exception {
        MoleculeComparator c = new MoleculeComparator();
        c.ignoreStereo();
        assertTrue(c.eq(MolImporter.importMol("C[C@H](N)O"), MolImporter.importMol("C[C@@H](N)O")));
        assertFalse(MoleculeComparator.equal(MolImporter.importMol("CCO"), MolImporter.importMol("CCN")));
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            MoleculeComparator.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String text = out.toString("UTF-8");
        assertTrue(text.contains(" != "));
        assertTrue(text.trim().endsWith("false"));
    }
}
