package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.Test;
import org.tornenex.genee.gui.parameters.FileInputParameter;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;

/**
 * The imports of the File > Import menu.
 */
public class ImportJobsTest {

    /**
     * A MAF file becomes a gene by sample heat map of the tumour fractions; the MutSig file beside
     * it adds the genes' q-values, and the rows are filtered on them.
     */
    @Test
    public void importsAMafFileWithItsMutSigFile() throws Exception {
        GeneeTestApplication.start();
        File dir = Files.createTempDirectory("maf").toFile();
        File maf = new File(dir, "cohort.maf.txt");
        Files.write(maf.toPath(), ("Hugo_Symbol\tTumor_Sample_Barcode\ti_tumor_f\n"
                + "TP53\tS1\t0.5\nKRAS\tS1\t0.25\nTP53\tS2\tNA\n").getBytes());
        Files.write(new File(dir, "cohort.mutsig.txt").toPath(), "gene\tq\nTP53\t0.01\nKRAS\t0.5\nEGFR\t0.2\n".getBytes());

        java.util.Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents("cohort.maf.txt");
        GuiDriver.clickLater(GuiDriver.menuItem("MAF File\u2026"));
        GuiDriver.chooseFile(maf);
        Project project = GeneeTestApplication.waitForNewDocument("cohort.maf.txt", before).getProject();
        Dataset d = project.getOriginalDataset();
        assertEquals(2, d.getRowCount());
        assertEquals(2, d.getColumnCount());
        assertEquals("TP53", d.getRowMetadata().get("Id").getValue(0));
        assertEquals(0.5f, d.getValue(0, 0), 0);
        // a fraction given as NA is kept as -1, a missing pair as NaN
        assertEquals(-1f, d.getValue(0, 1), 0);
        assertTrue(Float.isNaN(d.getValue(1, 1)));
        assertEquals(0.01f, ((Number) d.getRowMetadata().get("q-value").getValue(0)).floatValue(), 1e-6);
        assertTrue(project.getRowFilter() != null);
    }

    /**
     * An SMM import opens the GCT of the spots (rows) by slide (columns); its popup menus then
     * offer the image viewer, which cuts each selected spot out of the slide's JPEG at the place
     * the slide's GPR file gives.
     */
    @Test
    public void importsSmmAndShowsTheSpotImages() throws Exception {
        List<ImageIcon> spots = smmSpots(0);
        // spot diameters of 10 and 16 pixels
        assertEquals(10, spots.get(0).getIconWidth());
        assertEquals(16, spots.get(1).getIconWidth());
    }

    /**
     * Another import of a slide of the same name shows the spots of its own JPEG.
     */
    @Test
    public void showsTheSpotsOfEachImportsOwnJpeg() throws Exception {
        smmSpots(0);
        BufferedImage spot = (BufferedImage) smmSpots(0xffffff).get(0).getImage();
        assertTrue((spot.getRGB(5, 5) & 0xff) > 200);
    }

    private static List<ImageIcon> smmSpots(int rgb) throws Exception {
        GeneeTestApplication.start();
        File dir = Files.createTempDirectory("smm").toFile();
        final File gct = new File(dir, "smm.gct");
        Files.write(gct.toPath(), "#1.2\n2\t1\nName\tDescription\tslide1\n01-A01\td\t1.5\n01-A02\td\t2\n".getBytes());
        final File gprDir = new File(dir, "gpr");
        gprDir.mkdir();
        // JPEG origin (1000, 2000) at 10 um a pixel; spots of 100 um
        Files.write(new File(gprDir, "slide1.gpr").toPath(), ("ATF\t1.0\n2\t8\n\"JpegOrigin=1000,2000\"\n\"PixelSize=10\"\n"
                + "Block\tColumn\tRow\tName\tID\tX\tY\tDia.\n"
                + "1\t1\t1\ta\t\"SLIDE01-01-A01 cpd1\"\t1500\t2500\t100\n"
                + "1\t2\t1\tb\t\"SLIDE01-01-A02 cpd2\"\t1800\t2300\t160\n").getBytes());
        final File jpegDir = new File(dir, "jpeg");
        jpegDir.mkdir();
        BufferedImage jpeg = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                jpeg.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(jpeg, "jpg", new File(jpegDir, "slide1_R1.jpg"));

        java.util.Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents("smm.gct");
        GuiDriver.clickLater(GuiDriver.menuItem("Import SMM\u2026"));
        final Dialog input = GuiDriver.waitForDialog("Import SMM");
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                List<FileInputParameter> files = GuiDriver.findAll(input, FileInputParameter.class);
                files.get(0).setValueFromString(gct.getPath());
                files.get(1).setValueFromString(jpegDir.getPath());
                files.get(2).setValueFromString(gprDir.getPath());
                return null;
            }
        });
        GuiDriver.click(input, "OK");
        final ProjectGENEEResultTreeNode node = GeneeTestApplication.waitForNewDocument("smm.gct", before);
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                node.getProject().getRowSelectionModel().setSelectedModelIndices(new int[]{0, 1});
                node.getProject().getColumnSelectionModel().setSelectedModelIndices(new int[]{0});
                HeatMapPanel panel = (HeatMapPanel) node.getDisplayInfo().getComponent();
                for (Component c : panel.getRowPopupMenu().getComponents()) {
                    if (c instanceof JMenuItem && "SMM Image Viewer".equals(((JMenuItem) c).getText())) {
                        ((JMenuItem) c).getAction().actionPerformed(null);
                    }
                }
                return null;
            }
        });
        final Dialog viewer = GuiDriver.waitForDialog("SMM Image Viewer");
        List<ImageIcon> spots = GuiDriver.waitFor(new Callable<List<ImageIcon>>() {
            public List<ImageIcon> call() {
                List<ImageIcon> spots = new java.util.ArrayList<ImageIcon>();
                for (JLabel l : GuiDriver.findAll(viewer, JLabel.class)) {
                    if (l.getIcon() instanceof ImageIcon) {
                        spots.add((ImageIcon) l.getIcon());
                    }
                }
                return spots.size() == 2 ? spots : null;
            }
        }, "two spot images");
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                viewer.dispose();
                return null;
            }
        });
        return spots;
    }
}
