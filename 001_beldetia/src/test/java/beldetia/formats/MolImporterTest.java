package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

public class MolImporterTest {

    private static byte[] sdf() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(bo, "sdf");
        String[] smi = {"CCO ethanol", "c1ccccc1 benzene", "CC(=O)O acetic acid"};
        for (int i = 0; i < smi.length; i++) {
            Molecule m = MolImporter.importMol(smi[i]);
            m.setProperty("ID", String.valueOf(i + 1));
            m.setProperty("NOTE", "first line\nsecond line");
            ex.write(m);
        }
        ex.close();
        return bo.toByteArray();
    }

    @Test
    public void readsSdfWithDataFieldsAsProperties() throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(sdf()));
        assertEquals("sdf", mi.getFormat());
        Molecule m = mi.read();
        assertEquals("ethanol", m.getName());
        assertEquals("1", m.getProperty("ID"));
        assertEquals("first line\nsecond line", m.getProperty("NOTE"));
        assertEquals("CCO", m.toFormat("smiles"));
        assertEquals("benzene", mi.read().getName());
        assertEquals("3", mi.read().getProperty("ID"));
        assertNull(mi.read());
        mi.close();
    }

    @Test
    public void skipsAndSeeksRecords() throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(sdf()));
        assertTrue(mi.skipRecord());
        assertEquals("benzene", mi.read().getName());
        mi.seekRecord(0);
        assertEquals("ethanol", mi.read().getName());
        mi.seekRecord(2);
        assertEquals("acetic acid", mi.read().getName());
        assertFalse(mi.skipRecord());
    }

    @Test
    public void unpacksGzip() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bo);
        gz.write(sdf());
        gz.close();
        MolImporter mi = new MolImporter(new ByteArrayInputStream(bo.toByteArray()));
        assertEquals("sdf", mi.getFormat());
        int n = 0;
        while (mi.read() != null) {
            n++;
        }
        assertEquals(3, n);
    }

    /** A compressed molfile whose name has an accented letter reads back with that name. */
    @Test
    public void readsCompressedMolfileWithAccentedName() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.setName("Caf\u00e9");
        String packed = MdlCompressor.convert(m.toFormat("mol"), MdlCompressor.COMPRESS);
        assertEquals("Caf\u00e9", MolImporter.importMol(packed).getName());
    }

    @Test
    public void guessesFormats() throws Exception {
        Molecule m = MolImporter.importMol("C[C@H](N)C(=O)O");
        m.clean(2, null);
        String[][] cases = {
            {m.toFormat("mol"), "mol"},
            {m.toFormat("sdf"), "sdf"},
            {m.toFormat("mrv"), "mrv"},
            {"CCO name", "smiles"},
            {"CCO |$R;;$|", "cxsmiles"},
            {"InChI=1S/CH4/h1H4", "inchi"},
            {"$RDFILE 1\n$MFMT\n" + m.toFormat("mol"), "rdf"},
            {"3\nwater\nO 0 0 0\nH 0.96 0 0\nH -0.24 0.93 0\n", "xyz"},
        };
        for (String[] c : cases) {
            MolInputStream mis = new MolInputStream(new ByteArrayInputStream(c[0].getBytes(StandardCharsets.UTF_8)));
            assertEquals(c[0], c[1], mis.getFormat());
        }
    }

    @Test
    public void readsRdfReactionsAndMoleculesWithData() throws Exception {
        Molecule r = MolImporter.importMol("CC=O>>CCO");
        r.setProperty("YIELD", "95");
        Molecule p = MolImporter.importMol("CCN");
        p.setProperty("X", "1");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(bo, "rdf");
        ex.write(r);
        ex.write(p);
        ex.close();
        MolImporter mi = new MolImporter(new ByteArrayInputStream(bo.toByteArray()));
        Molecule a = mi.read();
        assertTrue(a instanceof RxnMolecule);
        assertEquals(1, ((RxnMolecule) a).getReactantCount());
        assertEquals("95", a.getProperty("YIELD"));
        Molecule b = mi.read();
        assertEquals("CCN", b.toFormat("smiles"));
        assertEquals("1", b.getProperty("X"));
        assertNull(mi.read());
    }

    @Test
    public void readsAReactionWrittenAsMolBackAsMol() throws Exception {
        String rxn = MolImporter.importMol("CC=O.N>>CC=N.O").toFormat("mol");
        Molecule r = MolImporter.importMol(rxn, "mol");
        assertTrue(r instanceof RxnMolecule);
        assertEquals(2, ((RxnMolecule) r).getProductCount());
    }

    @Test
    public void importMolKeepsTheReactionOfADocument() throws Exception {
        Molecule m = MolImporter.importMol("CC=O.N>>CC=N.O");
        m.clean(2, null);
        Molecule r = MolImporter.importMol(MolExporter.exportToBinFormat(m, "skc"));
        assertTrue(r instanceof RxnMolecule);
        assertEquals(2, ((RxnMolecule) r).getReactantCount());
    }

    @Test
    public void readsParitiesOfMolfilesWithoutCoordinatesInAtomOrder() throws Exception {
        // the ring closure makes the bond to atom 1 come after the bond to atom 3
        Molecule m = MolImporter.importMol("C1CO[C@@H]1F");
        for (String f : new String[] {"mol", "mol:V3"}) {
            assertEquals(f, m.toFormat("smiles:u"), MolImporter.importMol(m.toFormat(f), "mol").toFormat("smiles:u"));
        }
    }

    @Test
    public void readsTheParitiesOfAV3000MolfileWithAromaticBonds() throws Exception {
        Molecule m = MolImporter.importMol("N[C@@H](Cc1ccccc1)C(=O)O");
        assertEquals(m.toFormat("smiles:u"), MolImporter.importMol(m.toFormat("mol:V3"), "mol").toFormat("smiles:u"));
    }

    @Test
    public void readsTheAromaticSulfurOfAMolfileWithoutHydrogen() throws Exception {
        StringBuilder sb = new StringBuilder("thiophene\n\n\n  5  5  0  0  0  0  0  0  0  0999 V2000\n");
        for (String el : new String[] {"C", "C", "C", "S", "C"}) {
            sb.append("    0.0000    0.0000    0.0000 ").append(el).append("   0  0  0  0  0  0  0  0  0  0  0  0\n");
        }
        sb.append("  1  2  4  0\n  2  3  4  0\n  3  4  4  0\n  4  5  4  0\n  1  5  4  0\nM  END\n");
        Molecule m = MolImporter.importMol(sb.toString(), "mol");
        assertEquals("C4H4S", m.getFormula());
        assertEquals("c1ccsc1", m.toFormat("smiles"));
    }

    @Test
    public void readsMol2WithoutTheFormatNamed() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)O", "smiles");
        m.clean(3, null);
        Molecule r = MolImporter.importMol(m.toFormat("mol2"));
        assertEquals("mol2", r.getInputFormat());
        assertEquals("CC(=O)O", r.toFormat("smiles"));
    }

    @Test
    public void readsXyzWithBondOrders() throws Exception {
        StringBuilder sb = new StringBuilder("12\nbenzene\n");
        for (int k = 0; k < 6; k++) {
            double c = Math.cos(k * Math.PI / 3);
            double s = Math.sin(k * Math.PI / 3);
            sb.append(String.format(java.util.Locale.ROOT, "C %.4f %.4f 0.0\nH %.4f %.4f 0.0\n", 1.39 * c, 1.39 * s, 2.47 * c, 2.47 * s));
        }
        Molecule m = MolImporter.importMol(sb.toString(), "xyz");
        assertEquals("C6H6", m.getFormula());
        assertEquals(12, m.getBondCount());
        m.hydrogenize(false);
        m.aromatize();
        assertEquals("c1ccccc1", m.toFormat("smiles"));
    }

    @Test
    public void readsSmartsInQueryMode() throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream("[#6]~[N,O]\n".getBytes()), "smiles");
        mi.setQueryMode(true);
        Molecule q = mi.read();
        assertTrue(q.isQuery());
        assertEquals("[#6]~[N,O]", q.toFormat("smarts"));
    }

    @Test
    public void readsACxsmilesRadicalWithOneHydrogenLess() throws Exception {
        Molecule m = MolImporter.importMol("CC |^1:1|");
        assertEquals("C2H5", m.getFormula());
        assertEquals("C[CH2]", m.toFormat("smiles"));
    }

    @Test
    public void rejectsBadInput() throws IOException {
        try {
            MolImporter.importMol("C1CC(", "smiles");
            fail("unclosed ring read");
        } catch (MolFormatException e) {
            // expected
        }
        try {
            MolImporter.importMol("CCO", "nosuchformat");
            fail("unknown format read");
        } catch (MolFormatException e) {
            // expected
        }
    }
}
