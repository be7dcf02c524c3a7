package beldetia.reaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class StandardizerTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    private static int aromaticBonds(Molecule m) {
        int n = 0;
        for (int j = 0; j < m.getBondCount(); j++) {
            if (m.getBond(j).getType() == MolBond.AROMATIC) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void xmlConfiguration() throws Exception {
        Standardizer st = new Standardizer("<StandardizerConfiguration><Actions>"
                + "<Removal ID=\"strip\" Method=\"keepLargest\" Measure=\"atomCount\"/>"
                + "<Aromatize ID=\"aromatize\"/>"
                + "<RemoveExplicitH ID=\"removeexplicith\"/>"
                + "</Actions></StandardizerConfiguration>");
        Molecule m = mol("[H]OC1=CC=CC=C1.[Na+].[Cl-]");
        st.standardize(m);
        assertEquals(7, m.getAtomCount());
        assertEquals(6, aromaticBonds(m));
        assertArrayEquals(new String[]{"strip", "aromatize", "removeexplicith"}, st.getAppliedTaskIDs());
    }

    @Test
    public void actionStringGroupsAndInactiveTasks() throws Exception {
        Standardizer st = new Standardizer("aromatize..removeexplicitH");
        st.setInactiveTasks("removeexplicith");
        Molecule m = mol("[H]C1=CC=CC=C1");
        st.standardize(m);
        assertEquals(7, m.getAtomCount());
        assertEquals(6, aromaticBonds(m));
        st.removeInactiveTasks("removeexplicith");
        st.standardize(m);
        assertEquals(6, m.getAtomCount());
        // an action of the target group does not run while the query group is active
        Standardizer grouped = new Standardizer("<StandardizerConfiguration><Actions>"
                + "<Aromatize Groups=\"target\"/></Actions></StandardizerConfiguration>");
        grouped.setActiveGroup("query");
        Molecule k = mol("C1=CC=CC=C1");
        grouped.standardize(k);
        assertEquals(0, aromaticBonds(k));
        grouped.setActiveGroup("target");
        grouped.standardize(k);
        assertEquals(6, aromaticBonds(k));
    }

    @Test
    public void transformAndNeutralize() throws Exception {
        Standardizer st = new Standardizer("transform:[N+:1](=[O:2])[O-:3]>>[N+0:1](=[O:2])=[O+0:3]..neutralize");
        Molecule m = mol("C[N+](=O)[O-].CC(=O)[O-]");
        st.standardize(m);
        int charged = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            charged += m.getAtom(i).getCharge() != 0 ? 1 : 0;
        }
        assertEquals(0, charged);
        assertTrue(st.isLastTaskClean() == false);
        st.setFinalClean();
        assertTrue(st.isLastTaskClean());
    }

    @Test(expected = StandardizerException.class)
    public void unknownAction() throws Exception {
        new Standardizer("aromatize..frobnicate");
    }
}
