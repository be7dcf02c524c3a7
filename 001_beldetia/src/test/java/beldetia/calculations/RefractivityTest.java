package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class RefractivityTest {

    /**
     * Ethanol: 2 C + hydroxyl O + 6 H = 2·2.418 + 1.525 + 6·1.100; benzene adds three C=C
     * increments.
     */
    @Test
    public void atomicIncrementsSum() throws Exception {
        Refractivity r = new Refractivity();
        r.setMolecule(MolImporter.importMol("CCO"));
        r.calcAtomicRefrac();
        assertFalse(r.getCriticalErrorFlag());
        assertEquals(12.961, r.getRefractivity(), 1e-9);
        assertEquals(1.525, r.getAtomRefracIncrement(2)[1], 1e-9);
        assertEquals(1.1, r.getAtomRefracIncrement(2)[2], 1e-9);
        r.setMolecule(MolImporter.importMol("c1ccccc1"));
        r.calcAtomicRefrac();
        assertEquals(6 * 2.418 + 6 * 1.1 + 3 * 1.733, r.getRefractivity(), 1e-9);
    }

    /**
     * Aromatic naphthalene and furan get the values of their Kekulé forms: five and two C=C.
     */
    @Test
    public void aromaticFormCountsKekuleDoubleBonds() throws Exception {
        Refractivity r = new Refractivity();
        r.setMolecule(MolImporter.importMol("c1ccc2ccccc2c1"));
        r.calcAtomicRefrac();
        assertEquals(10 * 2.418 + 8 * 1.1 + 5 * 1.733, r.getRefractivity(), 1e-9);
        r.setMolecule(MolImporter.importMol("c1ccoc1"));
        r.calcAtomicRefrac();
        assertEquals(4 * 2.418 + 1.643 + 4 * 1.1 + 2 * 1.733, r.getRefractivity(), 1e-9);
    }

    @Test
    public void unknownElementIsCriticalError() throws Exception {
        Refractivity r = new Refractivity();
        r.setMolecule(MolImporter.importMol("C[Se]C"));
        r.calcAtomicRefrac();
        assertTrue(r.getCriticalErrorFlag());
    }
}
