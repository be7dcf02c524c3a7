package org.tornenex.genee.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;
import org.tornenex.genee.cmap.scripts.MapAndTagScriptsTest;

/**
 * The gel view's start, in this JVM under a display (Xvfb), on a small file placed at its fixed
 * path (skipped where it can't be made).
 */
public class GelViewTest {

    private static void findViews(Component c, List<GelView> views) {
        if (c instanceof GelView) {
            views.add((GelView) c);
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                findViews(child, views);
            }
        }
    }

    @Test
    public void mainShowsTheCorrelationAndRankGelsOfTheSamples() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        List<File> made = new ArrayList<File>();
        File gct = new File(MapAndTagScriptsTest.fixedDir("/Users/exampleuser/datasets", made), "all_aml_train.gct");
        made.add(gct);
        List<Frame> before = Arrays.asList(Frame.getFrames());
        try {
            // s2 rises with s1, s3 falls
            Files.write(gct.toPath(), ("#1.2\n4\t3\nName\tDescription\ts1\ts2\ts3\ng1\ta\t1\t2\t9\n"
                    + "g2\tb\t2\t5\t4\ng3\tc\t3\t6\t3\ng4\td\t4\t8\t1\n").getBytes("UTF-8"));
            GelView.main(new String[0]);
            List<GelView> views = new ArrayList<GelView>();
            BufferedImage image = new BufferedImage(292, 300, BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(() -> {
                for (Frame f : Frame.getFrames()) {
                    if (!before.contains(f)) {
                        findViews(f, views);
                    }
                }
                // made taller, as a user would, to spread the lines over 300 pixels
                views.get(0).setSize(292, 300);
                Graphics g = image.getGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 292, 300);
                views.get(0).paint(g);
            });
            assertEquals(2, views.size());
            GelModel pearson = views.get(0).getModel();
            // one line a sample, placed by its distance from s1
            assertEquals(3, pearson.size());
            assertEquals(0, pearson.getDistance(0), 1e-6);
            assertTrue(pearson.getDistance(1) < 0.1);
            assertEquals(2, pearson.getDistance(2), 0.1);
            assertEquals(2, views.get(1).getModel().getDistance(2), 1e-6);
            // the lines of s1 and s2 at the top, the line of s3 at the bottom
            int top = -1;
            int bottom = -1;
            for (int y = 0; y < image.getHeight(); y++) {
                if ((image.getRGB(20, y) & 0xff) < 128) {
                    top = top < 0 ? y : top;
                    bottom = y;
                }
            }
            assertTrue(top + " to " + bottom, top > 40 && top < 60 && bottom > 240 && bottom < 260);
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                for (Frame f : Frame.getFrames()) {
                    if (!before.contains(f)) {
                        f.dispose();
                    }
                }
            });
            MapAndTagScriptsTest.delete(made);
        }
    }
}
