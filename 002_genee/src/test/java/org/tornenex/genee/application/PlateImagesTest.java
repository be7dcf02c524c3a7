package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.Test;
import org.tornenex.genee.compound.painter.ImageElement;
import org.tornenex.genee.compound.painter.ImagePlugin;
import org.tornenex.genee.gui.parameters.FileInputParameter;
import org.tornenex.genee.matrix.Dataset;

/**
 * The plate image actions of a heat map's Tools menu (a development build's items).
 */
public class PlateImagesTest {

    /**
     * Import Images puts the image named after a cell's row and column values (a number by its text
     * as shown: plate 1 takes "1_A01.png") into the cell; Rename Images copies plate images under
     * the plate names of a mapping file.
     */
    @Test
    public void importsAndRenamesPlateImages() throws Exception {
        GeneeTestApplication.start();
        File dir = Files.createTempDirectory("images").toFile();
        File gct = new File(dir, "wells.gct");
        Files.write(gct.toPath(), "#1.3\n2\t2\t1\t0\nid\tplate\tA01\tA02\nP1\t1\t1\t2\nP2\t2\t3\t4\n".getBytes());
        final File images = new File(dir, "images");
        images.mkdir();
        for (String name : new String[]{"1_A01.png", "2_A02.png", "9_A01.png"}) {
            ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(images, name));
        }
        java.util.Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents("wells.gct");
        Application.open(gct.getPath());
        final ProjectGENEEResultTreeNode node = GeneeTestApplication.waitForNewDocument("wells.gct", before);
        GuiDriver.clickLater(GuiDriver.menuItem("Import Images\u2026"));
        final Dialog importDialog = GuiDriver.waitForDialog("Import Images");
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                GuiDriver.find(importDialog, FileInputParameter.class).setValueFromString(images.getPath());
                // the row and column fields whose values name the images
                List<JComboBox> fields = GuiDriver.findAll(importDialog, JComboBox.class);
                fields.get(0).setSelectedItem("plate");
                fields.get(1).setSelectedItem("id");
                return null;
            }
        });
        GuiDriver.click(importDialog, "OK");
        Dialog message = GuiDriver.waitForDialog("Message");
        assertEquals("2 images imported.", GuiDriver.edt(new Callable<String>() {
            public String call() {
                return GuiDriver.findAll(message, JLabel.class).get(0).getText();
            }
        }));
        GuiDriver.click(message, "OK");
        Dataset d = node.getProject().getOriginalDataset();
        int series = d.getSeriesCount() - 1;
        assertEquals("images", d.getSeriesName(series));
        assertEquals("1_A01.png", ((ImageElement) d.getObjectValue(0, 0, series)).getFile().getName());
        assertNull(d.getObjectValue(0, 1, series));

        final File mapping = new File(dir, "plates.txt");
        Files.write(mapping.toPath(), "1\tPlateOne\n2\tPlateTwo\n".getBytes());
        final File out = new File(dir, "renamed");
        GuiDriver.clickLater(GuiDriver.menuItem("Rename Images\u2026"));
        final Dialog renameDialog = GuiDriver.waitForDialog("Rename Images");
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                List<FileInputParameter> files = GuiDriver.findAll(renameDialog, FileInputParameter.class);
                files.get(0).setValueFromString(mapping.getPath());
                files.get(1).setValueFromString(images.getPath());
                files.get(2).setValueFromString(out.getPath());
                return null;
            }
        });
        GuiDriver.click(renameDialog, "OK");
        GuiDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String[] names = out.list();
                return names != null && names.length == 2;
            }
        }, "the renamed images");
        String[] names = out.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("PlateOne_A01.png", "PlateTwo_A02.png"), Arrays.asList(names));
        assertTrue(new File(images, "1_A01.png").exists());
    }

    /**
     * The image plug-in adds Import Images and Rename Images to the Tools menu of a heat map.
     */
    @Test
    public void imagePluginAddsTheImageActionsToTheToolsMenu() throws Exception {
        GeneeTestApplication.start();
        final ProjectGENEEResultTreeNode node = GeneeTestApplication.open("small.gct");
        List<String> added = GuiDriver.edt(new Callable<List<String>>() {
            public List<String> call() {
                JMenuBar bar = (JMenuBar) node.getDisplayInfo().getComponent().getClientProperty("GENE-E.menuBar");
                JMenu tools = null;
                for (int i = 0; i < bar.getMenuCount(); i++) {
                    if ("Tools".equals(bar.getMenu(i).getText())) {
                        tools = bar.getMenu(i);
                    }
                }
                int before = tools.getMenuComponentCount();
                new ImagePlugin().init(node);
                // the number of components added, then the names of the last two
                int after = tools.getMenuComponentCount();
                return Arrays.asList(String.valueOf(after - before),
                        ((JMenuItem) tools.getMenuComponent(after - 2)).getText(),
                        ((JMenuItem) tools.getMenuComponent(after - 1)).getText());
            }
        });
        assertEquals(Arrays.asList("3", "Import Images\u2026", "Rename Images\u2026"), added);
    }
}
