package org.tornenex.genee.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;

import org.junit.Test;
import org.tornenex.genee.chart.GENEEChart;
import org.tornenex.genee.chart.XYChartDataset;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.movie.MoviePanel;

public class MovieTest {

    /**
     * A movie through the columns, one frame a column, draws each frame's values and selects the
     * frame's column in the heat map; the slider goes to a frame, Play runs through all of them
     * and the frames can be saved as images.
     */
    @Test
    public void playsTheColumnsAsFrames() throws Exception {
        GeneeTestApplication.start();
        File dir = Files.createTempDirectory("movie").toFile();
        File gct = new File(dir, "time.gct");
        Files.write(gct.toPath(), ("#1.2\n5\t3\nName\tDescription\tt0\tt1\tt2\ng1\td\t1\t2\t3\ng2\td\t2\t4\t1\n"
                + "g3\td\t3\t3\t3\ng4\td\t4\t1\t5\ng5\td\t5\t0\t2\n").getBytes());
        java.util.Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents("time.gct");
        Application.open(gct.getPath());
        final Project project = GeneeTestApplication.waitForNewDocument("time.gct", before).getProject();

        GuiDriver.clickLater(GuiDriver.menuItem("Movie\u2026"));
        final Dialog input = GuiDriver.waitForDialog("Movie");
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                GuiDriver.find(input, JComboBox.class).setSelectedItem("Columns: id");
                return null;
            }
        });
        GuiDriver.click(input, "OK");
        final Dialog window = GuiDriver.waitForDialog("Movie - id");
        assertArrayEquals(new float[]{1, 2, 3, 4, 5}, frameValues(window), 1e-6f);
        assertArrayEquals(new int[]{0}, project.getColumnSelectionModel().getSelectedModelIndices());

        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                GuiDriver.find(window, JSlider.class).setValue(2);
                return null;
            }
        });
        assertArrayEquals(new float[]{3, 1, 3, 5, 2}, frameValues(window), 1e-6f);
        assertArrayEquals(new int[]{2}, project.getColumnSelectionModel().getSelectedModelIndices());

        File frames = new File(dir, "frames");
        frames.mkdir();
        GuiDriver.click(window, "Save Frames\u2026");
        GuiDriver.chooseFile(frames);
        for (String name : new String[]{"1-t0.png", "2-t1.png", "3-t2.png"}) {
            final File frame = new File(frames, name);
            assertNotNull(name, GuiDriver.waitFor(new Callable<Object>() {
                public Object call() throws Exception {
                    return frame.length() > 0 ? ImageIO.read(frame) : null;
                }
            }, name));
        }

        // from the last frame Play starts again at the first and stops at the last
        GuiDriver.click(window, "Play");
        GuiDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button(window, "Stop").isEnabled();
            }
        }, "the movie to start");
        GuiDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button(window, "Play").isEnabled();
            }
        }, "the movie to end");
        assertEquals(2, (int) GuiDriver.edt(new Callable<Integer>() {
            public Integer call() {
                return GuiDriver.find(window, JSlider.class).getValue();
            }
        }));
        assertArrayEquals(new float[]{3, 1, 3, 5, 2}, frameValues(window), 1e-3f);
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                window.dispose();
                return null;
            }
        });
    }

    /**
     * Through the columns of a heat map whose rows are sorted, each frame's point is labelled with
     * the row it shows.
     */
    @Test
    public void labelsTheRowsInTheSortedOrder() throws Exception {
        GeneeTestApplication.start();
        File gct = new File(Files.createTempDirectory("movie").toFile(), "sorted.gct");
        Files.write(gct.toPath(), "#1.2\n2\t1\nName\tDescription\tt0\ng1\td\t1\ng2\td\t2\n".getBytes());
        java.util.Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents("sorted.gct");
        Application.open(gct.getPath());
        final Project project = GeneeTestApplication.waitForNewDocument("sorted.gct", before).getProject();
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                project.setRowSortOrder(java.util.Arrays.asList(new SortKeys.VectorSortKey("id", SortOrder.DESCENDING, true)));
                return null;
            }
        });
        GuiDriver.clickLater(GuiDriver.menuItem("Movie\u2026"));
        GuiDriver.click(GuiDriver.waitForDialog("Movie"), "OK");
        Dialog window = GuiDriver.waitForDialog("Movie - id");
        assertArrayEquals(new float[]{2, 1}, frameValues(window), 1e-6f);
        java.lang.reflect.Field labels = MoviePanel.class.getDeclaredField("tickLabels");
        labels.setAccessible(true);
        assertEquals("g2, d", ((String[]) labels.get(GuiDriver.find(window, MoviePanel.class)))[0]);
        window.dispose();
    }

    private static AbstractButton button(Dialog window, String text) {
        for (AbstractButton b : GuiDriver.findAll(window, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static float[] frameValues(final Dialog window) throws Exception {
        return GuiDriver.edt(new Callable<float[]>() {
            public float[] call() {
                XYChartDataset d = GuiDriver.find(GuiDriver.find(window, MoviePanel.class), GENEEChart.class).getDatasets().get(0);
                float[] values = new float[d.getItemCount(0)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = d.getY(0, i);
                }
                return values;
            }
        });
    }
}
