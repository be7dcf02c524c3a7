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

    @Test
    public void transformSetsTheHydrogensOfChangedAtoms() throws Exception {
        Molecule m = mol("CC(=O)O");
        new Standardizer("transform:[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O-:3]").standardize(m);
        assertEquals("C2H3O2-", m.getFormula());
    }

    @Test
    public void groupsMapsAndWedges() throws Exception {
        Molecule alias = mol("OC*");
        alias.getAtom(2).setAtno(beldetia.struc.MolAtom.PSEUDO);
        alias.getAtom(2).setAliasstr("Ph");
        new Standardizer("aliastogroup").standardize(alias);
        assertEquals("C7H8O", alias.getFormula());
        assertEquals(1, alias.getSgroupCount());

        Molecule ether = mol("CCOCC");
        new Standardizer("<StandardizerConfiguration><Actions><CreateGroup>"
                + "<GroupDefinition abbr=\"OEt\">*OCC</GroupDefinition>"
                + "</CreateGroup></Actions></StandardizerConfiguration>").standardize(ether);
        assertEquals(1, ether.getSgroupCount());
        assertEquals(3, ether.getSgroup(0).getAtomCount());

        Molecule rxn = mol("CC(=O)O.OCC>>CC(=O)OCC.O");
        new Standardizer("mapreaction").standardize(rxn);
        assertEquals("[CH3:1][C:2](=[O:3])[OH:4].[OH:7][CH2:5][CH3:6]>>[CH3:1][C:2](=[O:3])[O:4][CH2:5][CH3:6].[OH2:7]",
                rxn.toFormat("smiles"));
        Molecule mapped = mol("CC[OH:5]");
        new Standardizer("map").standardize(mapped);
        assertEquals("[CH3:6][CH2:7][OH:5]", mapped.toFormat("smiles"));

        // a wedge drawn with its wide end at the centre is turned round
        Molecule ala = mol("N[C@@H](C)C(=O)O");
        ala.clean(2, null);
        MolBond w = ala.getBond(0);
        MolBond turned = new MolBond(w.getAtom2(), w.getAtom1());
        turned.setFlags((w.getFlags() & MolBond.STEREO1_MASK) == MolBond.UP ? MolBond.DOWN : MolBond.UP, MolBond.STEREO1_MASK);
        ala.removeBond(w);
        ala.add(turned);
        assertEquals(3, ala.getChirality(1));
        new Standardizer("convertwedgeinterpretation..wedgeclean").standardize(ala);
        assertEquals(8, ala.getChirality(1));
    }

    @Test
    public void wedgeCleanKeepsCentresWithoutRS() throws Exception {
        // no centre of myo-inositol has an R/S label, yet all six keep their configuration
        Molecule m = mol("O[C@H]1[C@H](O)[C@@H](O)[C@H](O)[C@@H](O)[C@H]1O");
        m.clean(2, null);
        String before = m.toFormat("smiles");
        new Standardizer("wedgeclean").standardize(m);
        assertEquals(before, m.toFormat("smiles"));
    }

    @Test
    public void refusesWhatItCannotDo() throws Exception {
        try {
            new Standardizer("mesomerize");
            org.junit.Assert.fail("mesomerize accepted");
        } catch (StandardizerException e) {
            // no resonance engine
        }
        try {
            new Standardizer("tautomerize").standardize(mol("Oc1ccccn1"));
            org.junit.Assert.fail("tautomerized without licence");
        } catch (StandardizerException e) {
            assertTrue(e.getMessage().contains("license"));
        }
    }

    @Test(expected = StandardizerException.class)
    public void unknownAction() throws Exception {
        new Standardizer("aromatize..frobnicate");
    }
}
