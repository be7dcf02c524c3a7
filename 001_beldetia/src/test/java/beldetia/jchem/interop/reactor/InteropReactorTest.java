package beldetia.jchem.interop.reactor;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class InteropReactorTest {

    private static int products(String reaction, String reactant) throws Exception {
        CachedReactData data = new CachedReactData(reaction, null, null);
        return new InteropReactor().reactCore(data,
                new Reactant[]{new Reactant(MolImporter.importMol(reactant))}, null).length;
    }

    /**
     * Mercury (Hg) and sodium (#11) are no hydrogens, so the reactants keep implicit hydrogens
     * and a terminal carbon keeps one connection.
     */
    @Test
    public void elementsBesideHydrogenMapNoHydrogens() throws Exception {
        assertEquals(1, products("[CH3;D1:1][Hg:2]>>[CH3:1]Cl.[Hg:2]", "C[Hg]Cl"));
        assertEquals(1, products("[C;D1:1][#11:2]>>[C:1]Cl.[#11:2]", "C[Na]"));
    }
}
