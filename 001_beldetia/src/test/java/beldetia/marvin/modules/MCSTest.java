package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class MCSTest {

    private static int[] elements(Molecule m) {
        int[] c = new int[m.getAtomCount()];
        for (int i = 0; i < c.length; i++) {
            c[i] = m.getAtom(i).getAtno();
        }
        return c;
    }

    /**
     * The largest common substructure is kept, also when more than the result limit of smaller
     * ones were found before it.
     */
    @Test
    public void largestKeptAfterManySmallerOnes() throws Exception {
        Molecule m1 = MolImporter.importMol("CC(C)(C)C(C)(C)C(C)(C)C");
        Molecule m2 = MolImporter.importMol("CC(C)(C)CC(C)(C)CC(C)(C)C");
        for (boolean all : new boolean[] {false, true}) {
            MCS mcs = new MCS();
            mcs.setMolecules(m1, elements(m1), m2, elements(m2));
            mcs.setAllCS(all);
            assertTrue(mcs.findFirst());
            assertEquals(9, mcs.getCSSize(0));
        }
    }
}
