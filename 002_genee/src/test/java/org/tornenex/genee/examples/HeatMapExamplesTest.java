package org.tornenex.genee.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.genee.cmap.scripts.BrewHeatMap;
import org.tornenex.genee.cmdline.HierarchicalClusteringExample;
import org.tornenex.genee.cmdline.ImageToolsTest;
import org.tornenex.genee.io.util.ImageUtil;

/**
 * The mains that save a heat map as an image, each started as its own program on small files.
 */
public class HeatMapExamplesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a GCT of the rows with the columns and at most one column metadata line; row i is +3
     * in even and -3 in odd columns when i is even, the other way round when i is odd (slightly
     * apart, so clustering has no ties).
     */
    private File gct(String path, int rows, String header, String... columns) throws Exception {
        StringBuilder s = new StringBuilder("#1.3\n" + rows + "\t" + columns.length + "\t1\t"
                + (header.isEmpty() ? 0 : 1) + "\nid\tDescription\t" + String.join("\t", columns) + "\n" + header);
        for (int i = 0; i < rows; i++) {
            s.append("g").append(i).append("\tx");
            for (int j = 0; j < columns.length; j++) {
                s.append('\t').append((i + j) % 2 == 0 ? 3 + i * 0.01 : -3 - i * 0.01);
            }
            s.append('\n');
        }
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), s.toString().getBytes("UTF-8"));
        return file;
    }

    /** Pixels of the image that are near the colour, counted along x (y < 0) or y (x < 0). */
    private static int count(BufferedImage image, int x, int y, int r, int g, int b) {
        int n = 0;
        for (int i = 0; i < (x < 0 ? image.getWidth() : image.getHeight()); i++) {
            if (near(x < 0 ? image.getRGB(i, y) : image.getRGB(x, i), r, g, b)) {
                n++;
            }
        }
        return n;
    }

    private static boolean near(int rgb, int r, int g, int b) {
        return Math.abs(((rgb >> 16) & 0xff) - r) < 60 && Math.abs(((rgb >> 8) & 0xff) - g) < 60
                && Math.abs((rgb & 0xff) - b) < 60;
    }

    @Test
    public void hierarchicalClusteringExampleSavesTheFirstTenRowsClustered() throws Exception {
        // the fixed Windows path is a file name in the working directory; row 10 is cut off
        gct("C:\\Users\\user\\Documents\\datasets\\all_aml_train.gct", 11, "", "c1", "c2", "c3");
        assertEquals(0, ImageToolsTest.run(tmp.getRoot(), HierarchicalClusteringExample.class));
        BufferedImage image = ImageUtil.readImage(new File(tmp.getRoot(), "all_aml_train-clustered.png"));
        int x = 0;
        while (count(image, x, -1, 255, 0, 0) == 0 || count(image, x, -1, 0, 0, 255) == 0) {
            x++;
        }
        x += 3;
        // down a heat map column: the 5 even rows in one block, the 5 odd rows in the other
        int changes = 0;
        int last = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            int rgb = image.getRGB(x, y);
            int colour = near(rgb, 255, 0, 0) ? 1 : near(rgb, 0, 0, 255) ? 2 : 0;
            if (colour != 0 && last != 0 && colour != last) {
                changes++;
            }
            last = colour == 0 ? last : colour;
        }
        assertEquals(1, changes);
        assertEquals(count(image, x, -1, 255, 0, 0), count(image, x, -1, 0, 0, 255));
    }

    @Test
    public void heatMapImageExampleColoursThePhenotypes() throws Exception {
        gct("test/test_files/all_aml_train.neighbors.gct", 52, "", "AML_1", "ALL_1", "AML_2", "ALL_2", "ALL_3",
                "ALL_4");
        assertEquals(0, ImageToolsTest.run(tmp.getRoot(), HeatMapImageExample.class));
        BufferedImage image = ImageUtil.readImage(new File(tmp.getRoot(), "test.jpeg"));
        int y = 0;
        while (count(image, -1, y, 255, 255, 0) == 0) {
            y++;
        }
        y += 3;
        // the colour bar: AML yellow, ALL green, 2 to 4 columns
        int yellow = count(image, -1, y, 255, 255, 0);
        int green = count(image, -1, y, 0, 255, 0);
        assertTrue(yellow + " yellow, " + green + " green", green > yellow * 1.5 && green < yellow * 2.5);
    }

    @Test
    public void brewHeatMapDrawsTheScoresAndEachPlateInTheSpaceOfItsTreatments() throws Exception {
        gct("brew/B_COMPZ.MODZ_SCORE_n3x1000.gct", 1000, "", "s1", "s2", "s3");
        Files.write(new File(tmp.getRoot(), "brew/plates.grp").toPath(), "P1\n".getBytes("UTF-8"));
        gct("plates/P1/P1_NORM_n3x4.gct", 4, "pert_type\t\ttrt_cp\tctl_vehicle\tTRT_sh\n", "a", "b", "c");
        gct("plates/P1/P1_QNORM_n3x4.gct", 4, "", "c", "b", "a");
        gct("plates/P1/P1_GEX_n3x4.gct", 4, "", "b", "a", "c");
        assertEquals(0, ImageToolsTest.run(new ProcessBuilder().directory(tmp.getRoot()),
                Collections.singletonList("-Dplate.dir=" + new File(tmp.getRoot(), "plates")), BrewHeatMap.class,
                "-d", "brew", "-o", "out"));
        File out = new File(tmp.getRoot(), "out");
        BufferedImage scores = ImageUtil.readImage(new File(out, "B_COMPZ.MODZ_SCORE_n3x1000.png"));
        // the first 978 rows, 6 pixels each
        assertTrue(scores.getHeight() >= 978 * 6 && scores.getHeight() < 1000 * 6);
        // only the 2 treatment columns of 6 pixels, in each data file
        for (String name : new String[] { "P1_NORM_n3x4.png", "P1_QNORM_n3x4.png", "P1_GEX_n3x4.png" }) {
            BufferedImage image = ImageUtil.readImage(new File(out, name));
            int y = image.getHeight() - 3;
            assertEquals(name, 12, count(image, -1, y, 255, 0, 0) + count(image, -1, y, 0, 0, 255));
        }
    }
}
