package beldetia.descriptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class Screen3DTest {

    @Test
    public void mainRefusesWithoutLicense() {
        try {
            Screen3D.main(new String[] {"c", "-out", "x.ser", "-lst", "x.lst"});
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("3D Screen"));
        }
    }

    private static int records(File ser) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(ser));
        int n = 0;
        try {
            while (in.readObject() instanceof byte[]) {
                n++;
            }
        } finally {
            in.close();
        }
        return n;
    }

    /**
     * Behind the check: mode g preprocesses every molecule into the binary file, mode c joins two
     * binary files.
     */
    @Test
    public void preprocessAndConcatenate() throws Exception {
        File dir = Files.createTempDirectory("screen").toFile();
        File sdf = new File(dir, "lib.sdf");
        Files.copy(getClass().getResourceAsStream("/beldetia/descriptors/screen.sdf"), sdf.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Method pre = Screen3D.class.getDeclaredMethod("preProcess", String.class, boolean.class, boolean.class,
                boolean.class, String.class, int.class, int.class);
        pre.setAccessible(true);
        String base = dir.getPath().replace(".", "") + File.separator + "lib";
        pre.invoke(null, sdf.getPath(), true, true, true, "sdf", -1, -1);
        File ser = new File(dir, "libF.ser");
        assertEquals(3, records(ser));
        assertTrue(new File(dir, "libF_res.sdf").length() > 0);
        File lst = new File(dir, "list.txt");
        Files.write(lst.toPath(), (ser.getPath() + "\n" + ser.getPath() + "\n").getBytes());
        File joined = new File(dir, "joined.ser");
        Screen3D.concatenate(joined.getPath(), lst.getPath());
        assertEquals(6, records(joined));
        assertTrue(base.length() > 0);
        // mode s: each comparison needs the "3D Alignment" licence, so every target is refused
        // and written to the error file
        Screen3D.screen(ser.getPath(), ser.getPath(), new beldetia.marvin.alignment.PairwiseAlignment(), "sdf", -1, -1);
        String errors = new String(Files.readAllBytes(new File(dir, "libF_screenerrors.mrv").toPath()));
        assertTrue(errors.contains("3D Alignment"));
    }

    /**
     * Behind the check: the outputs of mode g are written next to the input also when a
     * directory name holds a dot.
     */
    @Test
    public void preprocessInDottedDirectory() throws Exception {
        File dir = new File(Files.createTempDirectory("screen").toFile(), "run.1");
        dir.mkdir();
        File sdf = new File(dir, "lib.sdf");
        Files.copy(getClass().getResourceAsStream("/beldetia/descriptors/screen.sdf"), sdf.toPath());
        Method pre = Screen3D.class.getDeclaredMethod("preProcess", String.class, boolean.class, boolean.class,
                boolean.class, String.class, int.class, int.class);
        pre.setAccessible(true);
        pre.invoke(null, sdf.getPath(), true, true, true, "sdf", -1, -1);
        assertEquals(3, records(new File(dir, "libF.ser")));
    }

    /**
     * Mode e: actives scored above all inactives give full enrichment at the actives' share.
     */
    @Test
    public void enrichmentGraph() throws Exception {
        File dir = Files.createTempDirectory("enrich").toFile();
        File act = new File(dir, "act.txt");
        File inact = new File(dir, "inact.txt");
        String head = "seq Unnormalized3DScore 3DTanimoto t(ms) MW(target) n_rot_bonds(target)\n";
        Files.write(act.toPath(), (head + "0 90.0 0.9 5 74.1 2\n1 80.0 0.8 5 74.1 2\n").getBytes());
        Files.write(inact.toPath(), (head + "0 10.0 0.1 5 74.1 2\n1 20.0 0.3 5 74.1 2\n2 30.0 0.2 5 74.1 2\n"
                + "3 40.0 0.4 5 74.1 2\n4 50.0 0.5 5 74.1 2\n5 60.0 0.6 5 74.1 2\n6 70.0 0.7 5 74.1 2\n7 1.0 0 5 74.1 2\n")
                .getBytes());
        EnrichmentGraph g = new EnrichmentGraph();
        g.readFile(act.getPath(), true);
        g.readFile(inact.getPath(), false);
        PrintStream old = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos));
        try {
            g.graph(0);
            g.writeGeneralInfo();
        } finally {
            System.setOut(old);
        }
        assertEquals(2, g.getActiveCount());
        assertEquals(8, g.getInactiveCount());
        assertEquals(100.0, g.getActivesFoundAt(20), 1e-9);
        assertEquals(5.0, g.getEnrichmentFactor(20), 1e-9);
        assertTrue(bos.toString().contains("AUC: 0.900"));
    }
}
