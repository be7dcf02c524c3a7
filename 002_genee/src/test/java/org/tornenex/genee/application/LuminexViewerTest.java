package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;

import java.awt.Dialog;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.Test;
import org.tornenex.genee.chart.GENEEChart;
import org.tornenex.genee.chart.XYChartDataset;
import org.tornenex.genee.gui.FilterListPanel;
import org.tornenex.genee.gui.parameters.FileInputParameter;

public class LuminexViewerTest {

    /**
     * An LXB (FCS 3.0) file with the bead region (RID), reporter (RP1) and classifier (CL1)
     * parameters as 32-bit little-endian integers, an event a row.
     */
    private static File lxb(File dir, String name, int[][] events) throws Exception {
        String text = "|$BYTEORD|1,2,3,4|$DATATYPE|I|$PAR|3|$TOT|" + events.length
                + "|$P1N|RID|$P1B|32|$P2N|RP1|$P2B|32|$P3N|CL1|$P3B|32|";
        int textStart = 58;
        int textEnd = textStart + text.length() - 1;
        String header = String.format("FCS3.0    %8d%8d%8d%8d%8d%8d", textStart, textEnd, textEnd + 1,
                textEnd + events.length * 12, 0, 0);
        File f = new File(dir, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.write(header.getBytes(StandardCharsets.US_ASCII));
            out.write(text.getBytes(StandardCharsets.US_ASCII));
            for (int[] e : events) {
                for (int v : e) {
                    out.writeInt(Integer.reverseBytes(v));
                }
            }
        }
        return f;
    }

    /**
     * File > Import > LXB Histogram Viewer asks for the directory of LXB files and shows one
     * histogram of the chosen field per ticked sample and bead region, on shared axes.
     */
    @Test
    public void showsHistogramsOfTheTickedSamplesAndRegions() throws Exception {
        GeneeTestApplication.start();
        File dir = Files.createTempDirectory("plate1").toFile();
        lxb(dir, "plate1_A1.lxb", new int[][]{{12, 100, 5}, {12, 300, 6}, {0, 9999, 7}, {40, 50, 8}});
        lxb(dir, "plate1_B2.lxb", new int[][]{{12, 200, 9}, {40, 60, 10}, {40, 70, 11}});
        new File(dir, "notes.txt").createNewFile();

        GuiDriver.clickLater(GuiDriver.menuItem("LXB Histogram Viewer\u2026"));
        final Dialog input = GuiDriver.waitForDialog("Select LXB File(s)");
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                GuiDriver.find(input, FileInputParameter.class).setValueFromString(dir.getPath());
                return null;
            }
        });
        GuiDriver.click(input, "OK");

        final Dialog viewer = GuiDriver.waitForDialog("LXB - " + dir.getName());
        // tick every sample, then every region
        for (int list = 0; list < 2; list++) {
            final int index = list;
            GuiDriver.edt(new Callable<Void>() {
                public Void call() {
                    FilterListPanel panel = GuiDriver.findAll(viewer, FilterListPanel.class).get(index);
                    for (AbstractButton b : GuiDriver.findAll(panel, AbstractButton.class)) {
                        if ("All".equals(b.getText())) {
                            b.doClick();
                        }
                    }
                    return null;
                }
            });
        }
        List<GENEEChart> charts = waitForCharts(viewer, 4);
        List<String> titles = new ArrayList<String>();
        for (GENEEChart chart : charts) {
            titles.add(title(chart));
        }
        assertEquals(java.util.Arrays.asList("plate1_A1.lxb 12", "plate1_A1.lxb 40", "plate1_B2.lxb 12",
                "plate1_B2.lxb 40"), titles);
        // region 12 of A1 has 2 events, region 40 of B2 two
        assertEquals(2, count(charts.get(0)));
        assertEquals(2, count(charts.get(3)));

        // another field of the beads
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                for (JTextField field : GuiDriver.findAll(viewer, JTextField.class)) {
                    if ("RP1".equals(field.getText())) {
                        field.setText("CL1");
                    }
                }
                return null;
            }
        });
        GuiDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<GENEEChart> c = GuiDriver.findAll(viewer, GENEEChart.class);
                return c.size() == 4 && c.get(0).getDatasets().get(0).getXMax() <= 11;
            }
        }, "histograms of CL1");
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                viewer.dispose();
                return null;
            }
        });
    }

    /**
     * A zip of a folder of LXB files lists its LXB files only, not the folder entry, so the bead
     * regions are read from the first LXB file.
     */
    @Test
    public void readsTheLxbFilesOfAZippedFolder() throws Exception {
        GeneeTestApplication.start();
        File dir = Files.createTempDirectory("zip").toFile();
        final File zip = new File(dir, "plate2.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("plate2/"));
            out.putNextEntry(new java.util.zip.ZipEntry("plate2/plate2_A1.lxb"));
            out.write(Files.readAllBytes(lxb(dir, "a.lxb", new int[][]{{12, 100, 5}, {12, 300, 6}}).toPath()));
        }
        GuiDriver.clickLater(GuiDriver.menuItem("LXB Histogram Viewer\u2026"));
        final Dialog input = GuiDriver.waitForDialog("Select LXB File(s)");
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                for (AbstractButton b : GuiDriver.findAll(input, AbstractButton.class)) {
                    if ("Select Zip File".equals(b.getText())) {
                        b.doClick();
                    }
                }
                GuiDriver.find(input, FileInputParameter.class).setValueFromString(zip.getPath());
                return null;
            }
        });
        GuiDriver.click(input, "OK");
        final Dialog viewer = GuiDriver.waitForDialog("LXB - plate2.zip");
        List<String> regions = GuiDriver.edt(new Callable<List<String>>() {
            public List<String> call() {
                List<String> names = new ArrayList<String>();
                for (FilterListPanel panel : GuiDriver.findAll(viewer, FilterListPanel.class)) {
                    names.add(GuiDriver.find(panel, javax.swing.JList.class).getModel().getSize() + "");
                }
                viewer.dispose();
                return names;
            }
        });
        // one sample, one bead region
        assertEquals(java.util.Arrays.asList("1", "1"), regions);
    }

    private static List<GENEEChart> waitForCharts(final Dialog viewer, final int n) throws Exception {
        return GuiDriver.waitFor(new Callable<List<GENEEChart>>() {
            public List<GENEEChart> call() {
                List<GENEEChart> charts = GuiDriver.findAll(viewer, GENEEChart.class);
                return charts.size() == n ? charts : null;
            }
        }, n + " charts");
    }

    private static String title(GENEEChart chart) throws Exception {
        java.lang.reflect.Field f = GENEEChart.class.getDeclaredField("title");
        f.setAccessible(true);
        return (String) f.get(chart);
    }

    private static int count(GENEEChart chart) {
        XYChartDataset d = chart.getDatasets().get(0);
        int n = 0;
        for (int i = 0; i < d.getItemCount(0); i++) {
            n += (int) d.getY(0, i);
        }
        return n;
    }
}
