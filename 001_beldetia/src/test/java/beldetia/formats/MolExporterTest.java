package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class MolExporterTest {

    private static String canonical(Molecule m) {
        return m.toFormat("smiles:u");
    }

    @Test
    public void roundTripsThroughEachFormat() throws Exception {
        String[] smiles = {"N[C@@H](C)C(=O)O", "C/C=C/C(F)Cl", "c1ccc2ccccc2c1", "Cc1ccc2[nH]ccc2c1",
            "[NH4+].[O-]C(=O)C", "[13CH3]O"};
        String[] formats = {"mol", "mol:V3", "sdf", "rdf", "mrv", "mrv:b", "smiles", "cxsmiles:+c", "inchi", "mol2"};
        for (String s : smiles) {
            for (boolean clean : new boolean[] {false, true}) {
                Molecule m = MolImporter.importMol(s);
                if (clean) {
                    m.clean(2, null);
                }
                String expected = canonical(m);
                for (String f : formats) {
                    if (f.equals("inchi") && s.contains(".")) {
                        continue;
                    }
                    if (f.equals("mol2") && s.matches(".*[@/+\\-].*|.*\\[13.*")) {
                        // Mol2 keeps no stereo without 3D coordinates, no formal charges, no isotopes
                        continue;
                    }
                    String text = MolExporter.exportToFormat(m, f);
                    Molecule back = MolImporter.importMol(text, f.replaceAll(":.*", ""));
                    if (f.equals("inchi")) {
                        back.hydrogenize(false);
                        back.aromatize();
                        Molecule a = m.cloneMolecule();
                        a.aromatize();
                        assertEquals(s + " via " + f, canonical(a), canonical(back));
                    } else {
                        assertEquals(s + " via " + f + (clean ? " (2D)" : ""), expected, canonical(back));
                    }
                }
            }
        }
    }

    @Test
    public void appliesTheOptionsCallersPass() throws Exception {
        Molecule a = MolImporter.importMol("OCC");
        Molecule b = MolImporter.importMol("CCO");
        assertEquals(a.toFormat("smiles:u"), b.toFormat("smiles:u"));

        Molecule ph = MolImporter.importMol("[H]OC1=CC=CC=C1");
        assertEquals("Oc1ccccc1", MolExporter.exportToFormat(ph, "smiles:a-H"));

        Molecule ar = MolImporter.importMol("c1ccccc1");
        assertTrue(ar.toFormat("sdf").contains("  4  0"));
        String kek = ar.toFormat("sdf:-a");
        assertFalse(kek.contains("  4  0"));
        assertTrue(kek.contains("  2  0"));

        Molecule e = MolImporter.importMol("CCO");
        String inchi = e.toFormat("inchi:AuxNone,Woff");
        assertEquals("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3", inchi);
        assertEquals("InChIKey=LFQSCWFLJHTTHZ-UHFFFAOYSA-N", e.toFormat("inchikey"));

        Molecule c = MolImporter.importMol("CO");
        c.clean(2, null);
        assertTrue(c.toFormat("cxsmiles:+c").matches("CO \\|\\(.*\\)\\|"));
        e.setProperty("ID", "7");
        assertEquals("CCO\t7", e.toFormat("smiles:TID"));
    }

    @Test
    public void writesFieldsAndFooterToStreams() throws Exception {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        MolExporter ex = new MolExporter(bo, "mrv", false, new String[] {"KEEP"}, null);
        Molecule m = MolImporter.importMol("CC");
        m.setProperty("KEEP", "yes");
        m.setProperty("DROP", "no");
        ex.write(m);
        ex.write(m);
        ex.close();
        String s = bo.toString("UTF-8");
        assertTrue(s.startsWith("<?xml") && s.trim().endsWith("</cml>"));
        assertTrue(s.contains("KEEP") && !s.contains("DROP"));
        MolImporter mi = new MolImporter(new java.io.ByteArrayInputStream(bo.toByteArray()));
        assertEquals("yes", mi.read().getProperty("KEEP"));
        assertEquals("CC", mi.read().toFormat("smiles"));
    }

    @Test
    public void keepsStereoOfZeroDimensionalMoleculesInMrv() throws Exception {
        Molecule m = MolImporter.importMol("F/C=C/Cl");
        Molecule back = MolImporter.importMol(m.toFormat("mrv"));
        MolBond db = back.getBond(1);
        assertEquals(MolBond.TRANS, db.calcStereo2());
    }

    @Test
    public void keepsTheAromaticityOfSmartsAtomsInMrv() throws Exception {
        Molecule q = MolImporter.importMol("c1cc[n+]cc1C", "smarts");
        assertEquals(q.toFormat("smarts"), MolImporter.importMol(q.toFormat("mrv"), "mrv").toFormat("smarts"));
    }

    @Test
    public void keepsRgroupMemberAttachmentsInMrv() throws Exception {
        beldetia.struc.RgMolecule rg = new beldetia.struc.RgMolecule();
        Molecule root = MolImporter.importMol("CC*");
        root.getAtom(2).setAtno(beldetia.struc.MolAtom.RGROUP);
        root.getAtom(2).setRgroup(1);
        rg.setRoot(root);
        Molecule member = MolImporter.importMol("CO");
        member.getAtom(1).setAttach(1);
        rg.addRgroup(1, member);
        beldetia.struc.RgMolecule back = (beldetia.struc.RgMolecule) MolImporter.importMol(rg.toFormat("mrv"));
        assertEquals(1, back.getRgroupMember(0, 0).getAtom(1).getAttach());
    }

    @Test
    public void keepsTheCentreOfMulticenterGroupsInMrv() throws Exception {
        Molecule m = MolImporter.importMol("C1=CC=C[CH-]1.[Fe+2]");
        beldetia.struc.sgroup.MulticenterSgroup sg = new beldetia.struc.sgroup.MulticenterSgroup(m);
        for (int i = 0; i < 5; i++) {
            sg.add(m.getAtom(i));
        }
        beldetia.struc.MolAtom centre = new beldetia.struc.MolAtom(beldetia.struc.MolAtom.MULTICENTER, 0, 0);
        m.add(centre);
        sg.setCentralAtom(centre);
        m.addSgroup(sg);
        m.add(new MolBond(m.getAtom(5), centre, MolBond.COORDINATE));
        Molecule back = MolImporter.importMol(m.toFormat("mrv"));
        assertEquals(back.getAtom(6), ((beldetia.struc.sgroup.MulticenterSgroup) back.getSgroup(0)).getCentralAtom());
        assertEquals(beldetia.struc.MolAtom.MULTICENTER, back.getAtom(6).getAtno());
    }

    @Test
    public void keepsAtomAndBondSetsInMrv() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.getAtom(2).setSetSeq(1);
        m.getBond(1).setSetSeq(2);
        Molecule back = MolImporter.importMol(m.toFormat("mrv"));
        assertEquals(1, back.getAtom(2).getSetSeq());
        assertEquals(2, back.getBond(1).getSetSeq());
    }

    @Test
    public void keepsTheNameInMol2() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.setName("ethanol");
        assertEquals("ethanol", MolImporter.importMol(m.toFormat("mol2"), "mol2").getName());
    }

    @Test
    public void writesQueryFeaturesToMolfiles() throws Exception {
        Molecule q = MolImporter.importMol("[#6]~[#7,#8]-,:[#6]", "smarts");
        Molecule back = MolImporter.importMol(q.toFormat("mol"));
        assertEquals(beldetia.struc.MolAtom.LIST, back.getAtom(1).getAtno());
        assertEquals(2, back.getAtom(1).getList().length);
        assertEquals(MolBond.ANY, back.getBond(0).getType());
        assertEquals(MolBond.SINGLE_OR_AROMATIC, back.getBond(1).getType());
        assertEquals("[#6]~[#7,#8][#6]", back.toFormat("smarts"));
    }

    @Test
    public void writesNoValenceForAromaticAtomsOfMolfiles() throws Exception {
        String mol = MolImporter.importMol("Oc1ccsc1").toFormat("mol");
        assertTrue(mol, mol.contains("\n  1  2  1  0") && mol.contains("\n  2  3  4  0"));
        for (String line : mol.split("\n")) {
            if (line.matches(" +-?\\d+\\.\\d{4} .*")) {
                assertEquals(line, "  0", line.substring(48, 51));
            }
        }
    }

    @Test
    public void writesReactionSmartsWithArrowAndMaps() throws Exception {
        Molecule r = MolImporter.importMol("c1ccccc1.[Cl:2]Cl>[Fe]>c1ccccc1[Cl:2]");
        String sma = r.toFormat("smarts").trim();
        assertEquals("c1:c:c:c:c:c:1.[Cl:2]-Cl>[Fe]>c1:c:c:c:c:c:1-[Cl:2]", sma);
        beldetia.struc.RxnMolecule back = (beldetia.struc.RxnMolecule) MolImporter.importMol(sma, "smarts");
        assertEquals(2, back.getReactantCount());
        assertEquals(1, back.getAgentCount());
        assertEquals(2, back.getProduct(0).getAtom(6).getAtomMap());
        assertEquals("[C:1](=O)O>>[C:1](=O)N", MolImporter.importMol("[C:1](=O)O>>[C:1](=O)N", "smarts").toFormat("cxsmarts").trim());
    }

    @Test
    public void writesAromaticReactionsAsRxnfiles() throws Exception {
        Molecule r = MolImporter.importMol("CC(=O)O.Oc1ccccc1>>CC(=O)Oc1ccccc1.O");
        assertTrue(r.toFormat("rdf").contains("$RFMT\n$RXN") && r.toFormat("mol").startsWith("$RXN"));
        assertEquals(canonical(r), canonical(MolImporter.importMol(r.toFormat("rxn"))));
    }

    @Test
    public void writesEachFormatListedAsExportable() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)O");
        m.clean(2, null);
        for (MFileFormat f : MFileFormatUtil.findFormats(null, MFileFormat.F_EXPORT, MFileFormat.F_EXPORT)) {
            if (f.isExportable() && f != MFileFormat.NAME) { // names are written behind their licence
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                MolExporter ex = new MolExporter(bo, f.getName());
                ex.write(m);
                ex.close();
                assertTrue(f.getName(), bo.size() > 0);
            }
        }
    }

    @Test
    public void refusesUnknownFormats() {
        try {
            MolExporter.exportToFormat(new Molecule(), "nosuchformat");
            fail("unknown format written");
        } catch (MolExportException e) {
            // expected
        }
    }
}
