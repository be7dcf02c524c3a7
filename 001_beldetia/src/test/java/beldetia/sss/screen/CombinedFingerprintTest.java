package beldetia.sss.screen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.AfterEnumSHCreator;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.util.ServiceUtil;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.Molecule;

import org.junit.Test;

public class CombinedFingerprintTest {

    private static boolean contains(int[] target, int[] query) {
        for (int i = 0; i < query.length; i++) {
            if ((target[i] & query[i]) != query[i]) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void substructureScreening() throws Exception {
        CombinedFingerprint cfp = new CombinedFingerprint(1, "[OX2H]\nc1ccccc1", null, 16, 6, 2);
        Molecule query = MolImporter.importMol("c1ccccc1O", "smarts");
        Molecule target = MolImporter.importMol("Cc1ccc(O)cc1", "smiles");
        Molecule other = MolImporter.importMol("CCCCC=O", "smiles");
        int[] q = cfp.getCombinedFingerprints(query, null, true, true, true, true)[1];
        int[] t = cfp.getCombinedFingerprints(target, null, false, false, true, true)[1];
        int[] o = cfp.getCombinedFingerprints(other, null, false, false, true, true)[1];
        // a substructure sets no bit that its superstructure lacks
        assertTrue(contains(t, q));
        assertFalse(contains(o, q));
        // the structural keys are the last int: both keys are in the target
        assertTrue((t[16] & 3) == 3);
        // a query that is a key, and one that is more
        cfp.getCombinedFingerprints(MolImporter.importMol("c1ccccc1", "smiles"), null, true, true, true, true);
        assertTrue(cfp.queryIsKey());
        cfp.getCombinedFingerprints(MolImporter.importMol("c1ccccc1O", "smiles"), null, true, true, true, true);
        assertFalse(cfp.queryIsKey());
    }

    @Test
    public void queryWithBondsBeyondItsKeyIsNoKey() throws Exception {
        // cyclobutane holds the four atoms of the butane key but one bond more
        CombinedFingerprint cfp = new CombinedFingerprint(1, "CCCC", null, 16, 6, 2);
        cfp.getCombinedFingerprints(MolImporter.importMol("C1CCC1", "smiles"), null, true, true, true, true);
        assertFalse(cfp.queryIsKey());
    }

    @Test
    public void structuralKeysFromStructures() throws Exception {
        StrucFPConfig conf = new StrucFPConfig();
        String kekule = MolImporter.importMol("C1=CC=CC=C1", "smiles").toFormat("mol");
        conf.setMolStrings(java.util.Arrays.asList(kekule, "[OX2H]"), true);
        CombinedFingerprint cfp = new CombinedFingerprint(1, conf.getConfig(), null, 16, 6, 2);
        int[] t = cfp.getCombinedFingerprints(MolImporter.importMol("c1ccccc1O", "smiles"), null, false, false, true, true)[1];
        assertTrue((t[16] & 3) == 3);
    }

    @Test
    public void screenHandlerService() throws Exception {
        ScreenHandlerBytes shb = ServiceUtil.loadService(AfterEnumSHCreator.class).constructScreenHandler()
                .getBytesHandler();
        DefaultScreenOptions sub = new DefaultScreenOptions(new SearchOptions(SearchConstants.SUBSTRUCTURE));
        byte[] q = shb.generateQueryDescriptor(MolImporter.importMol("OCCO", "smiles"), sub);
        assertTrue(shb.accept(q, shb.generateTargetDescriptor(MolImporter.importMol("OCC(O)CO", "smiles")), sub));
        assertFalse(shb.accept(q, shb.generateTargetDescriptor(MolImporter.importMol("CCCO", "smiles")), sub));
        DefaultScreenOptions dup = new DefaultScreenOptions(new SearchOptions(SearchConstants.DUPLICATE));
        assertFalse(shb.accept(q, shb.generateTargetDescriptor(MolImporter.importMol("OCC(O)CO", "smiles")), dup));
    }

    @Test
    public void intersectedQueryDescriptorPassesTheTargetsOfEachQuery() throws Exception {
        ScreenHandlerBytes shb = ServiceUtil.loadService(AfterEnumSHCreator.class).constructScreenHandler()
                .getBytesHandler();
        DefaultScreenOptions full = new DefaultScreenOptions(new SearchOptions(SearchConstants.FULL));
        byte[] q = shb.intersect(shb.generateQueryDescriptor(MolImporter.importMol("CCCO", "smiles"), full),
                shb.generateQueryDescriptor(MolImporter.importMol("CCO", "smiles"), full));
        assertTrue(shb.accept(q, shb.generateTargetDescriptor(MolImporter.importMol("CCCO", "smiles")), full));
        assertTrue(shb.accept(q, shb.generateTargetDescriptor(MolImporter.importMol("CCO", "smiles")), full));
    }

    @Test
    public void tanimoto() {
        assertTrue(Similarity.getTanimoto(new byte[]{3, 0}, new byte[]{1, 0}) == 0.5);
        assertTrue(Similarity.getTanimoto(new byte[]{0}, new byte[]{0}) == 1.0);
    }
}
