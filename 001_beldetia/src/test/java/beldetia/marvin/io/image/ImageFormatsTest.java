package beldetia.marvin.io.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageFormatsTest {

    private static Molecule read(byte[] data, String fmt) throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(data), fmt);
        Molecule m = mi.read();
        mi.close();
        return m;
    }

    /**
     * png and jpeg keep the molecule source, which their importers read back; the size and bit
     * depth options are obeyed; nosource leaves it out.
     */
    @Test
    public void exportWithSourceAndImport() throws Exception {
        Molecule m = MolImporter.importMol("c1ccccc1O");
        byte[] png = (byte[]) MolExporter.exportToObject(m, "png:w120,h90,b8");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(120, img.getWidth());
        assertEquals(90, img.getHeight());
        assertEquals(8, img.getColorModel().getPixelSize());
        assertEquals(7, read(png, "png").getAtomCount());
        byte[] jpeg = (byte[]) MolExporter.exportToObject(m, "jpeg:Q80");
        assertEquals(7, read(jpeg, "jpeg").getAtomCount());
        byte[] bare = (byte[]) MolExporter.exportToObject(m, "png:nosource");
        assertTrue(!new String(bare, StandardCharsets.ISO_8859_1).contains("molSource"));
    }

    /**
     * The jpeg importer skips the length of the comment segment, whose low byte may be '<'.
     */
    @Test
    public void jpegSourceWhoseSegmentLengthEndsInALessThanSign() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.setName("x");
        int length = m.toFormat("mrv").getBytes(StandardCharsets.UTF_8).length + 2;
        m.setName("x" + "x".repeat(Math.floorMod('<' - length, 256)));
        byte[] jpeg = (byte[]) MolExporter.exportToObject(m, "jpeg");
        int com = new String(jpeg, StandardCharsets.ISO_8859_1).indexOf("\u00ff\u00fe");
        assertEquals('<', jpeg[com + 3]);
        assertEquals(m.getName(), read(jpeg, "jpeg").getName());
    }

    @Test
    public void pngSourceOfAReactionReadsBackAsAReaction() throws Exception {
        byte[] png = (byte[]) MolExporter.exportToObject(MolImporter.importMol("CC=O.N>>CC=N.O"), "png");
        assertEquals(2, ((RxnMolecule) read(png, "png")).getProductCount());
    }

    @Test
    public void reactionImageShowsItsArrow() throws Exception {
        byte[] png = (byte[]) MolExporter.exportToObject(MolImporter.importMol("CCCC>>CCCC"), "png:w400,h100");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        boolean drawn = false;
        for (int y = 0; y < 100; y++) {
            drawn |= (img.getRGB(200, y) & 0xff) < 128;
        }
        assertTrue("the arrow crosses the middle", drawn);
    }

    @Test
    public void bmpAndPpm() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        byte[] ppm = (byte[]) MolExporter.exportToObject(m, "ppm:w50,h40");
        assertEquals("P6\n50 40\n255\n", new String(ppm, 0, 13, StandardCharsets.US_ASCII));
        assertEquals(13 + 50 * 40 * 3, ppm.length);
        byte[] bmp = (byte[]) MolExporter.exportToObject(m, "msbmp:w30,h20");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bmp));
        assertEquals(30, img.getWidth());
    }

    /**
     * Structure recognition of an image without source: the png importer looks for the source,
     * then hands the whole image to the osra program where it is installed.
     */
    @Test
    public void osraRecognition() throws Exception {
        org.junit.Assume.assumeTrue("osra program", beldetia.marvin.io.util.OSRA.isAvailable());
        byte[] png = (byte[]) MolExporter.exportToObject(MolImporter.importMol("c1ccccc1C(=O)O"), "png:w400,h300,nosource");
        Molecule m = read(png, "png");
        assertEquals("C7H6O2", m.getFormula());
    }

    /**
     * osra's warnings on its error stream do not hold up the structure it writes (osra is here a
     * script that warns at length before it answers).
     */
    @Test(timeout = 60000)
    public void osraWarningsDoNotHoldUpTheStructure() throws Exception {
        File dir = Files.createTempDirectory("osra").toFile();
        File sdf = new File(dir, "answer.sdf");
        Files.write(sdf.toPath(), MolImporter.importMol("CCO").toFormat("sdf").getBytes(StandardCharsets.US_ASCII));
        File osra = new File(dir, "osra");
        Files.write(osra.toPath(), ("#!/bin/sh\nhead -c 1000000 /dev/zero >&2\ncat '" + sdf.getPath() + "'\n")
                .getBytes(StandardCharsets.US_ASCII));
        osra.setExecutable(true);
        System.setProperty("beldetia.osra", osra.getPath());
        try {
            byte[] png = (byte[]) MolExporter.exportToObject(MolImporter.importMol("CCO"), "png:w200,h150,nosource");
            assertEquals("C2H6O", read(png, "png").getFormula());
        } finally {
            System.clearProperty("beldetia.osra");
        }
    }

    @Test
    public void svgSourceImport() throws Exception {
        String mrv = MolImporter.importMol("CCN").toFormat("mrv");
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><!--\nMolSource:\n" + mrv.trim() + "\n-->\n</svg>\n";
        assertEquals(3, read(svg.getBytes(StandardCharsets.UTF_8), "svg").getAtomCount());
    }
}
