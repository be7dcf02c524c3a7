package beldetia.struc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.sgroup.MultipleSgroup;

public class MoleculeTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    @Test
    public void buildsAndEditsTheGraph() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6);
        MolAtom o = new MolAtom(8);
        MolAtom n = new MolAtom(7);
        m.add(c);
        m.add(o);
        m.add(n);
        m.add(new MolBond(c, o, MolBond.DOUBLE));
        MolBond cn = new MolBond(c, n);
        m.add(cn);
        assertEquals(2, c.getBondCount());
        assertSame(n, c.getBondTo(n).getOtherAtom(c));
        assertEquals(2, n.getImplicitHcount());
        assertEquals("CH3NO", m.getFormula());
        assertArrayEquals(new int[] {1, 2}, m.getCtab()[0]);
        m.removeAtom(o);
        assertEquals(1, m.getBondCount());
        assertEquals(1, c.getBondCount());
        assertEquals(1, m.indexOf(n));
        Molecule copy = m.cloneMolecule();
        copy.getAtom(0).setAtno(14);
        assertEquals(6, m.getAtom(0).getAtno());
        m.fuse(copy);
        assertEquals(4, m.getAtomCount());
        assertEquals(2, m.getFragCount());
        assertEquals(2, m.convertToFrags().length);
    }

    /** A copy keeps which atoms of a multiple group make up the unit shown. */
    @Test
    public void aCopyKeepsTheRepeatingUnitOfAMultipleGroup() throws Exception {
        Molecule m = mol("CCCC");
        MultipleSgroup sg = new MultipleSgroup(m);
        for (int i = 0; i < 4; i++) {
            sg.add(m.getAtom(i));
        }
        sg.setRepeatingUnitAtom(m.getAtom(0), true);
        m.addSgroup(sg);
        Molecule copy = m.cloneMolecule();
        MultipleSgroup c = (MultipleSgroup) copy.getSgroup(0);
        assertTrue(c.isRepeatingUnitAtom(copy.getAtom(0)));
        assertFalse(c.isRepeatingUnitAtom(copy.getAtom(1)));
    }

    @Test
    public void aFusedCopyKeepsItsWedges() throws Exception {
        Molecule m = mol("C[C@H](N)O");
        m.clean(2, null);
        Molecule fused = new Molecule();
        fused.fuse(m.cloneMolecule());
        // drawn with its wedges (as the Markush viewer's panes do)
        assertEquals(2, fused.getDim());
    }

    @Test
    public void aromatizesAndDearomatizes() throws Exception {
        Molecule m = mol("C1=CC=CC=C1O");
        m.aromatize();
        for (int i = 0; i < 6; i++) {
            assertEquals(MolBond.AROMATIC, m.getBond(i).getType());
        }
        assertEquals(MolBond.SINGLE, m.getBond(6).getType());
        assertTrue(m.dearomatize());
        int doubles = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            doubles += m.getBond(i).getType() == MolBond.DOUBLE ? 1 : 0;
        }
        assertEquals(3, doubles);
        assertEquals("C6H6O", m.getFormula());
        // the basic and loose models too; only the loose one takes exocyclic double bonds
        m.aromatize(Molecule.AROM_BASIC);
        assertEquals("c1ccccc1O", m.toFormat("smiles"));
        Molecule quinone = mol("O=C1C=CC(=O)C=C1");
        quinone.aromatize(Molecule.AROM_BASIC);
        assertEquals(MolBond.DOUBLE, quinone.getBond(2).getType());
        quinone.aromatize(Molecule.AROM_LOOSE);
        assertEquals(MolBond.AROMATIC, quinone.getBond(2).getType());
        // a SMARTS query (query bonds, an atom list) keeps its aromatic atoms and query features
        Molecule q = MolImporter.importMol("c1ccccc1[#7,#8]", "smarts");
        q.aromatize();
        assertEquals("c1c(cccc1)[#7,#8]", q.toFormat("smarts"));
    }

    @Test
    public void addsAndRemovesHydrogens() throws Exception {
        Molecule m = mol("CC(=O)O");
        m.hydrogenize(true);
        assertEquals(8, m.getAtomCount());
        assertEquals(0, m.getAtom(0).getImplicitHcount());
        m.hydrogenize(false);
        assertEquals(4, m.getAtomCount());
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        Molecule d = mol("[2H]C");
        d.implicitizeHydrogens(0);
        assertEquals("isotopes stay", 2, d.getAtomCount());
    }

    @Test
    public void addsHydrogensIn3DAtBondLength() throws Exception {
        Molecule m = mol("ClC(F)Br");
        m.clean(3, null);
        m.hydrogenize(true);
        MolAtom h = m.getAtom(4);
        assertEquals(1.09, h.getLocation().distance(h.getLigand(0).getLocation()), 1e-6);
    }

    @Test
    public void removingHydrogensKeepsTheHydrogenCount() throws Exception {
        for (String s : new String[] {"[H]n1cccc1", "[Na][H]", "[H]P([H])([H])([H])[H]"}) {
            Molecule m = mol(s);
            String formula = m.getFormula();
            m.implicitizeHydrogens(0);
            assertEquals(s, formula, m.getFormula());
        }
    }

    @Test
    public void addsHydrogensIn2DKeepingTheParity() throws Exception {
        Molecule m = mol("C[C@@H]1CC[C@H](O)CC1");
        m.clean(2, null);
        int p1 = m.getParity(1), p4 = m.getParity(4);
        for (boolean add : new boolean[] {true, false}) {
            m.hydrogenize(add);
            assertEquals(p1, m.getParity(1));
            assertEquals(p4, m.getParity(4));
        }
    }

    @Test
    public void findsRingsAndFragments() throws Exception {
        Molecule m = mol("c1ccc2ccccc2c1CC.O");
        assertEquals(2, m.getSSSR().length);
        assertEquals(6, m.getSSSR()[0].length);
        assertTrue(m.isRingBond(0));
        assertFalse(m.isRingBond(m.indexOf(m.getAtom(10).getBondTo(m.getAtom(11)))));
        assertEquals(2, m.getFragCount());
        int[] ids = m.getFragIds();
        assertNotEquals(ids[0], ids[m.getAtomCount() - 1]);
    }

    @Test
    public void computesMassesAndInvariants() throws Exception {
        Molecule m = mol("OCCO");
        assertEquals(62.068, m.getMass(), 0.01);
        assertEquals(62.0368, m.getExactMass(), 0.001);
        int[] gi = new int[4];
        assertEquals(2, m.getGrinv(gi));
        assertEquals(gi[0], gi[3]);
        assertEquals(gi[1], gi[2]);
        assertNotEquals(gi[0], gi[1]);
        long cc = m.getGrinvCC();
        m.getAtom(0).setCharge(-1);
        assertNotEquals(cc, m.getGrinvCC());
    }

    @Test
    public void readsChiralityAndCisTrans() throws Exception {
        Molecule l = mol("N[C@@H](C)C(=O)O");
        Molecule d = mol("N[C@H](C)C(=O)O");
        assertEquals(8, l.getChirality(1));
        assertEquals(16, d.getChirality(1));
        assertEquals(0, l.getChirality(0));
        assertEquals(3, mol("NC(C)C(=O)O").getChirality(1));
        l.clean(2, null);
        assertEquals("clean keeps the configuration", 8, l.getChirality(1));
        assertTrue(l.setChirality(1, 16));
        assertEquals(16, l.getChirality(1));
        assertEquals(d.toFormat("smiles:u"), l.toFormat("smiles:u"));

        Molecule e = mol("F/C=C/F");
        MolBond db = e.getBond(1);
        assertEquals(MolBond.TRANS, e.getStereo2(db, e.getAtom(0), e.getAtom(3), false));
        e.clean(2, null);
        assertEquals(MolBond.TRANS, db.calcStereo2(e.getAtom(0), e.getAtom(3)));
        assertTrue(e.canBeCT(db));
        Molecule same = mol("C=C(F)F");
        assertFalse(same.canBeCT(same.getBond(0)));
    }

    @Test
    public void keepsTheCisTransOfAnOxime() throws Exception {
        // the nitrogen's lone pair is its second ligand
        assertEquals("C/C=N\\O", mol("C/C=N\\O").toFormat("smiles"));
    }

    @Test
    public void cipRanksTiedAtomsByTheirOwnBranches() throws Exception {
        // CH(CH3)CH2OH outranks CH(CH2NH2)CH2CH3: O beats N on the higher sub-branches
        assertEquals(8, mol("F[C@H](C(C)CO)C(CN)CC").getChirality(1));
        assertEquals(0, mol("CC1CCC(C)CC1").getChirality(1));
    }

    @Test
    public void cleansIn3DQuietly() throws Exception {
        Molecule m = mol("CC(=O)Oc1ccccc1C(O)=O");
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(bo, true));
        try {
            m.clean(3, null);
        } finally {
            System.setErr(err);
        }
        assertEquals("", bo.toString());
        assertEquals(3, m.getDim());
        boolean flat = true;
        for (int i = 0; i < m.getAtomCount(); i++) {
            flat &= Math.abs(m.getAtom(i).getZ()) < 0.01;
        }
        assertFalse(flat);
    }

    @Test
    public void cleansIn3DKeepingStereoAndEachFragment() throws Exception {
        Molecule d = mol("N[C@H](C)C(=O)O");
        d.clean(3, null);
        assertEquals("D-alanine stays R", 16, d.getChirality(1));
        Molecule z = mol("C/C=C\\C");
        z.clean(3, null);
        assertEquals(MolBond.CIS, z.getBond(1).calcStereo2(z.getAtom(0), z.getAtom(3)));
        Molecule salt = mol("CC(=O)[O-].[Na+]");
        salt.clean(3, null);
        assertTrue(salt.getAtom(4).getX() - salt.getAtom(2).getX() > 2);
        assertEquals(5, MolImporter.importMol(salt.toFormat("mol2"), "mol2").getAtomCount());
    }

    @Test
    public void writesStereoFrom3DOnlyAtStereocenters() throws Exception {
        Molecule iso = mol("CC(C)C");
        iso.clean(3, null);
        assertEquals("CC(C)C", iso.toFormat("smiles"));
        Molecule d = mol("N[C@H](C)C(=O)O");
        d.clean(3, null);
        assertEquals("N[C@H](C)C(=O)O", d.toFormat("smiles"));
    }

    @Test
    public void cleansIn3DASaltWithExplicitHydrogens() throws Exception {
        Molecule m = MolImporter.importMol("CCN.Cl");
        m.addExplicitHydrogens(0);
        m.clean(3, null);
        MolAtom cl = m.getAtom(3), h = cl.getLigand(0);
        assertTrue(Math.abs(h.getX() - cl.getX()) + Math.abs(h.getY() - cl.getY()) + Math.abs(h.getZ() - cl.getZ()) > 0.5);
    }

    @Test
    public void cleansEthyleneWithExplicitHydrogensIn3DWithNoAtomsOnOnePlace() throws Exception {
        Molecule m = mol("C=C");
        m.hydrogenize(true);
        m.clean(3, null);
        assertAtomsApart(m);
    }

    @Test
    public void cleansMethylPhosphateIn3DWithNoAtomsOnOnePlace() throws Exception {
        Molecule m = mol("COP(=O)(O)O");
        m.clean(3, null);
        assertAtomsApart(m);
    }

    private static void assertAtomsApart(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = 0; j < i; j++) {
                assertTrue(i + "-" + j, m.getAtom(i).getLocation().distance(m.getAtom(j).getLocation()) > 0.9);
            }
        }
    }

    @Test
    public void writesGivenRingFusionStereo() throws Exception {
        String trans = "[H][C@@]12CCCC[C@]1([H])CCCC2";
        assertEquals(trans, mol(trans).toFormat("smiles"));
    }

    @Test
    public void cleansReactionsIn2DSideBySideWithTheArrowBetween() throws Exception {
        RxnMolecule r = (RxnMolecule) mol("CCO.CC(=O)O>>CC(=O)OCC");
        r.clean(2, null);
        RxnMolecule back = (RxnMolecule) MolImporter.importMol(r.toFormat("mrv"), "mrv");
        DPoint3[] arrow = back.getReactionArrow();
        assertTrue(back.getReactant(0).getEnclosingCube()[1].x < back.getReactant(1).getEnclosingCube()[0].x);
        assertTrue(back.getReactant(1).getEnclosingCube()[1].x < arrow[0].x);
        assertTrue(arrow[0].x < arrow[1].x);
        assertTrue(arrow[1].x < back.getProduct(0).getEnclosingCube()[0].x);
    }

    @Test
    public void checksValence() throws Exception {
        assertTrue(mol("C(C)(C)(C)(C)C").hasValenceError());
        assertFalse(mol("C[N+](C)(C)C").hasValenceError());
        assertFalse(mol("c1ccccc1").hasValenceError());
    }

    @Test
    public void keepsRgroupsAndReactionComponents() throws Exception {
        RgMolecule rg = new RgMolecule();
        Molecule root = mol("c1ccccc1*");
        root.getAtom(6).setAtno(MolAtom.RGROUP);
        root.getAtom(6).setRgroup(1);
        rg.setRoot(root);
        rg.addRgroup(1, mol("C"));
        rg.addRgroup(1, mol("O"));
        assertEquals(1, rg.getRgroupCount());
        assertEquals(2, rg.getRgroupMemberCount(0));
        assertEquals(9, rg.getGraphUnion().getAtomCount());
        assertEquals(7, rg.getAtomCount());
        // R-logic packed as the readers set it: R1, then R2, rest-H
        int logic = 1 | 0x8000 | (2 << 16) | 0x80000000;
        rg.setRlogic(0, logic);
        rg.setRlogicRange(0, "1-2");
        RgMolecule back = (RgMolecule) MolImporter.importMol(rg.toFormat("mrv"));
        assertEquals(2, back.getRgroupMemberCount(back.findRgroupIndex(1)));
        assertEquals(logic, back.getRlogic(0));
        assertEquals("1-2", back.getRlogicRange(0));

        // a plain molecule as root: its S-groups (a repeating unit) are the R-group molecule's
        RgMolecule wrap = new RgMolecule();
        wrap.setRoot(MolImporter.importMol("*CC(*)C |$star_e;;;star_e;$,Sg:n:1,2:n:ht|", "cxsmiles"));
        assertEquals(1, wrap.getSgroupCount());
        assertEquals(1, wrap.cloneMolecule().getSgroupCount());

        RxnMolecule r = (RxnMolecule) MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC.O");
        assertEquals(2, r.getReactantCount());
        assertEquals(2, r.getProductCount());
        assertEquals(14, r.getAtomCount());
        assertSame(r, RxnMolecule.getReaction(r));
    }
}
