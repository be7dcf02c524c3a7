package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;

import java.awt.Dialog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.tornenex.genee.heatmap.ToolTipSupplier;
import org.tornenex.genee.matrix.Dataset;

/**
 * Plate reader files handed to the program with their type open through the plate files wizard.
 */
public class PlateFilesTest {

    /**
     * An export with two plates of 2 x 3 wells.
     */
    private static String plateFile() throws Exception {
        String meta = "m\nm\nm\nm\nm\n";
        File f = File.createTempFile("plates", ".txt");
        Files.write(f.toPath(), ("export\n" + meta + "1\t2\t3\n4\t5\t6\n\n" + meta + "10\t20\t30\n40\t50\t60\n").getBytes());
        return f.getPath();
    }

    private static java.util.Set<ProjectGENEEResultTreeNode> before;

    private static Dialog openWizard(String file) throws Exception {
        before = GeneeTestApplication.documents("Plates");
        Application.getOpenFileActionListeners()[0].open(new String[]{file}, "Analyst");
        return GuiDriver.waitForDialog("Import Analyst File");
    }

    /**
     * Import > Analyst Plate Files opens the chosen files as plate files; "by plate, column by
     * column" (the default) gives one row per plate and a column per well.
     */
    @Test
    public void opensPlatesAsRows() throws Exception {
        GeneeTestApplication.start();
        before = GeneeTestApplication.documents("Plates");
        GuiDriver.clickLater(GuiDriver.menuItem("Analyst Plate Files\u2026"));
        final javax.swing.JFileChooser chooser = GuiDriver.waitFor(new Callable<javax.swing.JFileChooser>() {
            public javax.swing.JFileChooser call() {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    if (w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal()) {
                        return GuiDriver.find(w, javax.swing.JFileChooser.class);
                    }
                }
                return null;
            }
        }, "a file dialog");
        final File file = new File(plateFile());
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                chooser.setSelectedFiles(new File[]{file});
                chooser.approveSelection();
                return null;
            }
        });
        Dialog wizard = GuiDriver.waitForDialog("Import Analyst File");
        GuiDriver.click(wizard, "OK");
        Dataset d = GeneeTestApplication.waitForNewDocument("Plates", before).getProject().getOriginalDataset();
        assertEquals(2, d.getRowCount());
        assertEquals(6, d.getColumnCount());
        assertEquals("B01", d.getColumnMetadata().get("id").getValue(1));
        assertEquals(20f, d.getValue(1, 2), 0);
    }

    /**
     * "by well contents" pairs the plate file with a well mapping workbook, then puts mapping
     * fields on the rows and columns: a cell takes all wells of those contents, on all plates.
     */
    @Test
    public void opensPlatesByWellContents() throws Exception {
        GeneeTestApplication.start();
        final File mapping = File.createTempFile("mapping", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(); OutputStream os = new FileOutputStream(mapping)) {
            Sheet sheet = wb.createSheet("layout");
            String[][] rows = {{"Well", "compound", "dose"}, {"A1", "drugA", "1"}, {"A2", "drugA", "10"},
                    {"A3", "DMSO", "0"}, {"B1", "drugB", "1"}, {"B2", "drugB", "10"}};
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < 3; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            wb.write(os);
        }
        final Dialog wizard = openWizard(plateFile());
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                for (JRadioButton b : GuiDriver.findAll(wizard, JRadioButton.class)) {
                    if (b.getText().equals("by well contents")) {
                        b.doClick();
                    }
                }
                JTextField field = GuiDriver.find(wizard, JTextField.class);
                field.setText(mapping.getPath());
                field.postActionEvent();
                return null;
            }
        });
        // the plate file is matched with the mapping file and its worksheet
        GuiDriver.click(wizard, "OK");
        GuiDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GuiDriver.findAll(wizard, javax.swing.JComboBox.class).size() == 2;
            }
        }, "the matching step");
        GuiDriver.click(wizard, "OK");
        // compound on the rows, dose on the columns
        final List<JList> lists = GuiDriver.waitFor(new Callable<List<JList>>() {
            public List<JList> call() {
                List<JList> lists = GuiDriver.findAll(wizard, JList.class);
                return lists.size() == 3 ? lists : null;
            }
        }, "the layout step");
        move(wizard, lists.get(1), "compound", 0);
        move(wizard, lists.get(1), "dose", 3);
        GuiDriver.click(wizard, "OK");

        Dataset d = GeneeTestApplication.waitForNewDocument("Plates", before).getProject().getOriginalDataset();
        assertEquals("drugA", d.getRowMetadata().get("compound").getValue(0));
        assertEquals("DMSO", d.getRowMetadata().get("compound").getValue(1));
        assertEquals("drugB", d.getRowMetadata().get("compound").getValue(2));
        assertEquals(3, d.getColumnCount());
        assertEquals("10", d.getColumnMetadata().get("dose").getValue(1));
        // drugA at 1: wells A01 of both plates (1 and 10); B03 is not mapped
        assertEquals(5.5f, d.getValue(0, 0), 0);
        assertEquals(27.5f, d.getValue(2, 1), 0);
        assertEquals(Float.NaN, d.getValue(1, 0), 0);
        Map<String, String> tip = ((ToolTipSupplier) d.getObjectValue(1, 2, 1)).getToolTipText();
        assertEquals(2, tip.size());
        assertEquals("[3, 30]", tip.values().toString());
    }

    /**
     * Selects the item in the centre list and presses the arrow button of that index (0: to the
     * left list, 3: to the right list).
     */
    private static void move(final Dialog wizard, final JList<?> center, final String item, final int button) throws Exception {
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                for (int i = 0; i < center.getModel().getSize(); i++) {
                    if (item.equals(center.getModel().getElementAt(i))) {
                        center.setSelectedIndex(i);
                    }
                }
                List<AbstractButton> arrows = new java.util.ArrayList<AbstractButton>();
                for (AbstractButton b : GuiDriver.findAll(wizard, AbstractButton.class)) {
                    if ("\u2190".equals(b.getText()) || "\u2192".equals(b.getText())) {
                        arrows.add(b);
                    }
                }
                arrows.get(button).doClick();
                return null;
            }
        });
    }
}
