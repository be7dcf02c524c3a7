package beldetia.descriptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class DescriptorsTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    /**
     * Returns the dissimilarity of two molecules by a descriptor kind.
     */
    private static float dissimilarity(String type, String a, String b) throws Exception {
        MolecularDescriptor d1 = MolecularDescriptor.newInstance(type);
        MolecularDescriptor d2 = MolecularDescriptor.newInstance(type);
        d1.generate(mol(a));
        d2.generate(mol(b));
        return d1.getDissimilarity(d2);
    }

    @Test
    public void similarityOrdering() throws Exception {
        // toluene is closer to ethylbenzene than ethanol is, by every descriptor
        for (String type : new String[]{"ChemicalFingerprint", "ECFP", "PharmacophoreFingerprint", "BCUT",
            "ShapeDescriptor"}) {
            float near = dissimilarity(type, "Cc1ccccc1", "CCc1ccccc1");
            float far = dissimilarity(type, "Cc1ccccc1", "CCO");
            assertTrue(type + ": " + near + " < " + far, near < far);
            if (!type.equals("ShapeDescriptor")) {
                // the same structure in another atom order (3D coordinates depend on the order)
                assertEquals(type, 0f, dissimilarity(type, "Cc1ccccc1", "c1ccccc1C"), 1e-4f);
            }
        }
    }

    @Test
    public void tanimotoAndData() throws Exception {
        ChemicalFingerprint a = new ChemicalFingerprint(new CFParameters());
        ChemicalFingerprint b = new ChemicalFingerprint(new CFParameters());
        a.generate(mol("CCO"));
        b.generate(mol("CCO"));
        assertEquals(0f, a.getTanimoto(b), 0f);
        assertEquals(1024, a.toBinaryString().length());
        // the byte form gives the same descriptor back
        ChemicalFingerprint c = new ChemicalFingerprint();
        c.fromData(a.toData());
        assertEquals(0f, c.getDissimilarity(b), 0f);
        // metrics: Tversky with weights only on the query side
        b.generate(mol("CCOC"));
        a.setScreeningConfiguration("<ScreeningConfiguration Metric=\"Tversky\" Parameters=\"1,0\"/>");
        // every bit of ethanol is a bit of methyl ethyl ether, except those of the O end
        assertTrue(a.getDissimilarity(b) < a.getTanimoto(b));
    }

    @Test(expected = MDGeneratorException.class)
    public void noMolecule() throws Exception {
        new ECFP(new ECFPParameters()).generate((Molecule) null);
    }

    @Test
    public void similarityCalculator() throws Exception {
        SimilarityCalculator<int[]> sc = SimilarityCalculatorFactory.create("tanimoto", 0, 2);
        sc.setQueryFingerprint(new int[]{0b1111, 0});
        assertEquals(0.5, sc.getDissimilarity(new int[]{0b0011, 0}), 1e-9);
        sc = SimilarityCalculatorFactory.create("tversky" + SimilarityCalculatorFactory.SEPARATOR + "0;1", 0, 2);
        sc.setQueryFingerprint(new int[]{0b1111, 0});
        // only the target's own bits count: none here
        assertEquals(0.0, sc.getDissimilarity(new int[]{0b11111111, 0}) - 0.5, 1e-9);
    }
}
