package beldetia.marvin.io.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.inchi.InchiExport;
import beldetia.marvin.io.formats.inchi.InchiImport;
import beldetia.marvin.io.formats.jtf.JTFRecordReader;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class GaussianAndInchiTest {

    private static Molecule ethanol3D() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.hydrogenize(true);
        m.clean(3, null);
        return m;
    }

    private static Molecule read(String text, String fmt) throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), fmt);
        Molecule m = mi.read();
        mi.close();
        return m;
    }

    /**
     * Cube keeps coordinates through Bohr and back; gjf writes Cartesian lines, gzmat a
     * Z-matrix with its variables.
     */
    @Test
    public void gaussianFormats() throws Exception {
        Molecule m = ethanol3D();
        String cube = (String) MolExporter.exportToObject(m, "cube");
        Molecule back = read(cube, "cube");
        assertEquals(9, back.getAtomCount());
        assertEquals(m.getAtom(2).getX(), back.getAtom(2).getX(), 1e-4);
        assertEquals(8, back.getBondCount());
        m.setProperty("Gaussian_commandline", "# HF/3-21G");
        String gjf = (String) MolExporter.exportToObject(m, "gjf");
        assertTrue(gjf.contains("# HF/3-21G\n") && gjf.contains("\nO,"));
        String gzmat = (String) MolExporter.exportToObject(m, "gzmat");
        assertTrue(gzmat, gzmat.contains("\nO 2 B2 1 A1\n") && gzmat.contains("\nB2 1.4"));
    }

    /**
     * A cube file lists every atom: read back, its atoms get no implicit hydrogens and its
     * double bonds are found again.
     */
    @Test
    public void cubeKeepsHydrogenCountsAndDoubleBonds() throws Exception {
        Molecule m = MolImporter.importMol("CC=O");
        m.hydrogenize(true);
        m.clean(3, null);
        Molecule back = read((String) MolExporter.exportToObject(m, "cube"), "cube");
        assertEquals("C2H4O", back.getFormula());
        back.hydrogenize(false);
        assertEquals("CC=O", back.toFormat("smiles"));
    }

    /**
     * A Gaussian log: the last orientation block gives the coordinates, the SCF energy a
     * property, and the SMILES title the bond orders.
     */
    @Test
    public void gaussianLogImport() throws Exception {
        Molecule m = MolImporter.importMol("CC=O");
        m.hydrogenize(true);
        m.clean(3, null);
        StringBuilder log = new StringBuilder(" Entering Gaussian System\n ------\n %chk=t\n ------\n ------\n"
                + " #p HF/3-21G opt\n ------\n 1/18=20/1,3;\n ------\n CC=O\n ------\n"
                + "                         Standard orientation:\n ----\n Center Atomic Atomic Coordinates\n"
                + " Number Number Type X Y Z\n ----\n");
        for (int i = 0; i < m.getAtomCount(); i++) {
            log.append("      ").append(i + 1).append("  ").append(m.getAtom(i).getAtno()).append("  0  ")
                    .append(m.getAtom(i).getX()).append(' ').append(m.getAtom(i).getY()).append(' ')
                    .append(m.getAtom(i).getZ()).append('\n');
        }
        log.append(" ----\n SCF Done:  E(RHF) =  -151.7  A.U. after 9 cycles\n Normal termination of Gaussian\n");
        Molecule g = read(log.toString(), "gout");
        assertEquals(7, g.getAtomCount());
        assertEquals("-151.7", g.getProperty("Energy"));
        assertEquals("#p HF/3-21G opt", g.getProperty("Gaussian_commandline"));
        int doubles = 0;
        for (int i = 0; i < g.getBondCount(); i++) {
            if (g.getBond(i).getType() == MolBond.DOUBLE) {
                doubles++;
            }
        }
        assertEquals(1, doubles);
        assertEquals(m.getAtom(2).getZ(), g.getAtom(2).getZ(), 1e-9);
    }

    @Test
    public void inchiRoundTrip() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        assertEquals("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3", ((String) MolExporter.exportToObject(m, "inchi:AuxNone")).trim());
        assertEquals("InChIKey=LFQSCWFLJHTTHZ-UHFFFAOYSA-N", ((String) MolExporter.exportToObject(m, "inchikey")).trim());
        Molecule back = read("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3\n", "inchi");
        assertEquals(3, back.getAtomCount());
    }

    @Test
    public void inchiReadHasNoCoordinatesSoAMolfileKeepsItsDoubleBondStereo() throws Exception {
        String trans = "InChI=1S/C4H8/c1-3-4-2/h3-4H,1-2H3/b4-3+";
        Molecule m = read(trans + "\n", "inchi");
        Molecule back = MolImporter.importMol(m.toFormat("mol"), "mol");
        assertEquals(trans, ((String) MolExporter.exportToObject(back, "inchi:AuxNone")).trim());
    }

    /**
     * The native InChI export module writes a trans double bond as "+" and a cis one as "-".
     */
    @Test
    public void inchiExportModuleKeepsCisAndTrans() throws Exception {
        assertEquals("InChI=1S/C2H2F2/c3-1-2-4/h1-2H/b2-1+",
                ((String) new InchiExport().convert(MolImporter.importMol("F/C=C/F"))).split("\n")[0]);
        assertEquals("InChI=1S/C2H2F2/c3-1-2-4/h1-2H/b2-1-",
                ((String) new InchiExport().convert(MolImporter.importMol("F/C=C\\F"))).split("\n")[0]);
    }

    /**
     * The native InChI import module reads "+" as a trans double bond and "-" as a cis one:
     * atoms 3-1=2-4 are F, C, C, F.
     */
    @Test
    public void inchiImportModuleKeepsCisAndTrans() throws Exception {
        String[] inchis = {"InChI=1S/C2H2F2/c3-1-2-4/h1-2H/b2-1+", "InChI=1S/C2H2F2/c3-1-2-4/h1-2H/b2-1-"};
        int[] expected = {MolBond.TRANS, MolBond.CIS};
        for (int i = 0; i < inchis.length; i++) {
            InchiImport ii = new InchiImport();
            ii.setOptions("");
            ii.initMolImport(new MolInputStream(new ByteArrayInputStream((inchis[i] + "\n").getBytes(StandardCharsets.US_ASCII))));
            Molecule m = new Molecule();
            assertTrue(ii.readMol(m));
            assertEquals(inchis[i], expected[i], m.getStereo2(2, 0, 1, 3));
        }
    }

    /**
     * A JTF row holds the structure in Base64 in its CD_STRUCTURE column; the other columns
     * become properties.
     */
    @Test
    public void jtfImport() throws Exception {
        String src = Base64.getEncoder().encodeToString("CCO".getBytes(StandardCharsets.US_ASCII));
        Molecule m = read("CD_ID\tCD_STRUCTURE\tname\n1\t" + src + "\tethanol\n", "jtf");
        assertEquals(3, m.getAtomCount());
        assertEquals("ethanol", m.getProperty("name"));
    }

    /**
     * The header row stays apart from the records after seeking: straight to a later record by a
     * reader new to the file, and back to the start.
     */
    @Test
    public void jtfSeek() throws Exception {
        String ccn = Base64.getEncoder().encodeToString("CCN".getBytes(StandardCharsets.US_ASCII));
        String jtf = "CD_STRUCTURE\tname\n" + Base64.getEncoder().encodeToString("CCO".getBytes(StandardCharsets.US_ASCII))
                + "\tethanol\n" + ccn + "\tethylamine\n";
        JTFRecordReader reader = new JTFRecordReader(new ByteArrayInputStream(jtf.getBytes(StandardCharsets.US_ASCII)), "");
        reader.seek(jtf.indexOf(ccn), 2, 1);
        assertEquals("ethylamine", reader.nextRecord().getPropertyContainer().getString("name"));
        reader.seek(0, 0, 0);
        assertEquals("ethanol", reader.nextRecord().getPropertyContainer().getString("name"));
    }
}
