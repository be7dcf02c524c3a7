package org.tornenex.genee.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;

/**
 * The image command-line tools, each started as its own program (they run headless).
 */
public class ImageToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File resource(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (InputStream is = getClass().getResourceAsStream(name)) {
            Files.copy(is, f.toPath());
        }
        return f;
    }

    /**
     * Runs the main class with the arguments in a new headless JVM, in the directory, and returns
     * its exit code; its output goes to the directory's file named after the class, ending ".log".
     */
    public static int run(File dir, Class<?> main, String... args) throws Exception {
        return run(new ProcessBuilder().directory(dir), Collections.<String>emptyList(), main, args);
    }

    /**
     * The same in the builder's directory and environment, with the JVM options.
     */
    public static int run(ProcessBuilder builder, List<String> options, Class<?> main, String... args)
            throws Exception {
        File dir = builder.directory();
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-Dgenee.server.port=-1", "-Duser.home=" + dir.getPath(), "-cp", System.getProperty("java.class.path")));
        command.addAll(options);
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        Process p = builder.command(command).redirectErrorStream(true)
                .redirectOutput(new File(dir, main.getSimpleName() + ".log")).start();
        return p.waitFor();
    }

    @Test
    public void heatMapImageDrawsTheClusteredHeatMapWithItsAnnotations() throws Exception {
        File gct = resource("annot.gct");
        File png = new File(tmp.getRoot(), "heatmap.png");
        run(tmp.getRoot(), HeatMapImage.class, "-f", gct.getPath(), "-o", png.getPath(), "--cluster-rows",
                "--row-color", "score", "--row-text", "id", "--row-size", "10", "--column-size", "10");
        BufferedImage image = ImageUtil.readImage(png);
        // 4 rows of 10 pixels (and the closing line) under the column names
        assertTrue(image.getHeight() > 41);
        // the rows alone are clustered: a row dendrogram at the left, no column dendrogram on top
        File plain = new File(tmp.getRoot(), "plain.png");
        run(tmp.getRoot(), HeatMapImage.class, "-f", gct.getPath(), "-o", plain.getPath(),
                "--row-color", "score", "--row-text", "id", "--row-size", "10", "--column-size", "10");
        BufferedImage unclustered = ImageUtil.readImage(plain);
        assertEquals(unclustered.getHeight(), image.getHeight());
        assertTrue(image.getWidth() > unclustered.getWidth());
        // left to right: row dendrogram, the score colour bar, 3 columns of 10 pixels, the ids
        assertTrue(image.getWidth() > 31);
        int y = image.getHeight() - 5;
        int red = 0;
        int blue = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            int rgb = image.getRGB(x, y);
            int r = (rgb >> 16) & 0xff;
            int b = rgb & 0xff;
            if (r > 200 && b < 100) {
                red++;
            } else if (b > 200 && r < 100) {
                blue++;
            }
        }
        assertTrue(red > 0 && blue > 0);
    }

    @Test
    public void markerSelectionToolRanksTheMarkersOfTheTwoClasses() throws Exception {
        // 5 genes over class A (a1..a3) and class B (b1..b3): up1 and up2 high in A, dn1 high in B
        org.tornenex.genee.heatmap.Project markers = ProjectIO.readProject(resource("markers.gct").getPath());
        String gctx = ProjectIO.writeProject(markers, "gctx", new File(tmp.getRoot(), "markers").getPath());
        File png = new File(tmp.getRoot(), "markers.png");
        File out = new File(tmp.getRoot(), "markers-out.gctx");
        assertEquals(0, run(tmp.getRoot(), MarkerSelectionTool.class, "-f", gctx, "-a", "a1", "a2", "a3", "-b", "b1",
                "b2", "b3", "--a-name", "tumour", "--b-name", "normal", "--markers", "2", "--permutations", "100",
                "-o", png.getPath(), "--row-text", "id", "--output-gctx", out.getPath()));
        assertTrue(png.length() > 0);
        Dataset result = ProjectIO.readProject(out.getPath()).getOriginalDataset();
        // two markers from each end of the ranking: up in class A first, down in class A last
        assertEquals(4, result.getRowCount());
        assertEquals("up1", result.getRowMetadata().getValue(0, "id"));
        assertEquals("dn1", result.getRowMetadata().getValue(3, "id"));
    }
}
