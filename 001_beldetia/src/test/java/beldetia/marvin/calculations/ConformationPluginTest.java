package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.ConformationMatch;
import beldetia.marvin.modelling.struc.ConformationStream;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ConformationPluginTest {

    /**
     * The command line writes distinct conformations of the input to out_1.sdf, no more than -mc.
     */
    @Test
    public void commandLineWritesConformers() throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        String in = getClass().getResource("/beldetia/marvin/butanol.sdf").getFile();
        String out = new File(dir, "out").getPath();
        try {
            ConformationPlugin.main(new String[] {"-mc", "3", "-timelimit", "60", "-o", out, in});
            MolImporter mi = new MolImporter(out + "_1.sdf");
            int n = 0;
            Molecule m;
            while ((m = mi.read()) != null) {
                assertEquals15(m);
                n++;
            }
            mi.close();
            assertEquals(3, n);
        } finally {
            new File("debugTrajctory.sdf").delete();
        }
    }

    /**
     * MMFF94 optimizes a molecule with a C=C and an aromatic ring (allylbenzene, 19 atoms).
     */
    @Test
    public void mmff94OptimizesAlkeneAndAromaticRing() throws Exception {
        File in = Files.createTempFile("allylbenzene", ".smi").toFile();
        Files.write(in.toPath(), "[H]C([H])=C([H])C([H])([H])c1c([H])c([H])c([H])c([H])c1[H]\n".getBytes());
        Molecule m = firstConformer(in.getPath(), "-mc", "2", "-timelimit", "60", "-ff", "mmff94", "-opt");
        assertTrue(m.getAtomCount() == 19 && m.getDim() == 3);
        double e = Double.parseDouble(m.getProperty("MMFF94_Energy"));
        assertTrue("energy: " + e, e > 0 && e < 100);
    }

    /**
     * Without -opt the MMFF94 conformations come from the dynamics, which stay near the
     * equilibrium geometry.
     */
    @Test
    public void mmff94DynamicsKeepsGeometry() throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        File in = new File(dir, "pentanol.smi");
        Files.write(in.toPath(), "CCCCCO\n".getBytes());
        String out = new File(dir, "out").getPath();
        try {
            ConformationPlugin.main(new String[] {"-mc", "10", "-timelimit", "60", "-ff", "mmff94", "-o", out, in.getPath()});
            MolImporter mi = new MolImporter(out + "_1.sdf");
            Molecule m;
            while ((m = mi.read()) != null) {
                double e = Double.parseDouble(m.getProperty("Conformation_Energy"));
                assertTrue("energy: " + e, e < 30);
            }
            mi.close();
        } finally {
            new File("debugTrajctory.sdf").delete();
        }
    }

    /**
     * Styrene drawn with aromatic bonds: the long dynamics pass nearly planar geometries, where the
     * projection of the velocities must stay within them, so the conformers come out.
     */
    @Test
    public void mmff94OptAromaticStyrene() throws Exception {
        String in = getClass().getResource("/beldetia/marvin/styrene.sdf").getFile();
        Molecule m = firstConformer(in, "-ff", "mmff94", "-opt", "-mc", "3", "-timelimit", "60");
        assertTrue(m.getAtomCount() == 16 && m.getDim() == 3);
    }

    /**
     * -opt with the default force field on input without coordinates (SMILES): the optimized
     * conformers are written with their 3D coordinates.
     */
    @Test
    public void dreidingOptFromSmilesKeepsCoordinates() throws Exception {
        File in = Files.createTempFile("cyclohexane", ".smi").toFile();
        Files.write(in.toPath(), "C1CCCCC1\n".getBytes());
        Molecule m = firstConformer(in.getPath(), "-opt", "-mc", "1", "-timelimit", "30");
        assertEquals(3, m.getDim());
        double d = m.getAtom(0).getLocation().distance(m.getAtom(1).getLocation());
        assertTrue("C-C: " + d, d > 1.3 && d < 1.7);
    }

    /**
     * -ci without an input molecule takes the structures from the file: two copies of two
     * butanol conformations give the two distinct ones.
     */
    @Test
    public void conformationInputWithoutMolecule() throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        String in = getClass().getResource("/beldetia/marvin/butanol.sdf").getFile();
        String out = new File(dir, "out").getPath();
        ConformationPlugin.main(new String[] {"-mc", "2", "-timelimit", "60", "-o", out, in});
        String two = new String(Files.readAllBytes(new File(out + "_1.sdf").toPath()));
        File ci = new File(dir, "ci.sdf");
        Files.write(ci.toPath(), (two + two).getBytes());
        new File("debugTrajctory.sdf").delete();
        ConformationPlugin.main(new String[] {"-ci", ci.getPath(), "-o", out + "ci"});
        MolImporter mi = new MolImporter(out + "ci_1.sdf");
        int n = 0;
        while (mi.read() != null) {
            n++;
        }
        mi.close();
        assertEquals(2, n);
    }

    /**
     * -ci with -auto and no input molecule keeps the given count limit, and the structure from
     * the file is written.
     */
    @Test(timeout = 60000)
    public void automaticConformationInputWithoutMolecule() throws Exception {
        String ci = getClass().getResource("/beldetia/marvin/butanol.sdf").getFile();
        String out = new File(Files.createTempDirectory("conf").toFile(), "out").getPath();
        ConformationPlugin.main(new String[] {"-ci", ci, "-auto", "-o", out});
        assertEquals(1, count(out + "_1.sdf"));
    }

    /**
     * A molecule of two fragments is refused by its run, and the command line goes on with the
     * next molecule.
     */
    @Test(timeout = 60000)
    public void multiFragmentMoleculeIsSkipped() throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        File in = new File(dir, "two.smi");
        Files.write(in.toPath(), "CCO.O\nCCCO\n".getBytes());
        String out = new File(dir, "out").getPath();
        try {
            ConformationPlugin.main(new String[] {"-mc", "2", "-timelimit", "30", "-o", out, in.getPath()});
            // each molecule's file is closed after it
            File[] fds = new File("/proc/self/fd").listFiles();
            for (File fd : fds == null ? new File[0] : fds) {
                assertFalse(fd.getCanonicalPath().startsWith(new File(out).getCanonicalPath()));
            }
            assertEquals(0, count(out + "_1.sdf"));
            assertEquals(2, count(out + "_2.sdf"));
        } finally {
            new File("debugTrajctory.sdf").delete();
        }
    }

    /**
     * The options hold for every input molecule: -speed (compare only with the last conformation
     * kept) gives the second copy of butanol as many conformations as the first.
     */
    @Test
    public void speedLevelForEveryMolecule() throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        String one = new String(Files.readAllBytes(new File(getClass().getResource("/beldetia/marvin/butanol.sdf").getFile()).toPath()));
        File in = new File(dir, "two.sdf");
        Files.write(in.toPath(), (one + one).getBytes());
        String out = new File(dir, "out").getPath();
        try {
            ConformationPlugin.main(new String[] {"-speed", "1", "-countlimit", "30", "-o", out, in.getPath()});
            assertEquals(count(out + "_1.sdf"), count(out + "_2.sdf"));
        } finally {
            new File("debugTrajctory.sdf").delete();
        }
    }

    /**
     * The energy window counts from the lowest energy found: of three conformations read highest
     * first, then lowest, the middle one is dropped when it lies more than the window above the
     * lowest.
     */
    @Test
    public void energyWindowCountsFromTheLowestEnergy() throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        String out = new File(dir, "out").getPath();
        try {
            ConformationPlugin.main(new String[] {"-mc", "3", "-timelimit", "60", "-o", out,
                    getClass().getResource("/beldetia/marvin/butanol.sdf").getFile()});
        } finally {
            new File("debugTrajctory.sdf").delete();
        }
        MolImporter mi = new MolImporter(out + "_1.sdf");
        Molecule[] confs = {mi.read(), mi.read(), mi.read()};
        mi.close();
        final double[] energy = new double[3];
        Dreiding ff = new Dreiding();
        ff.init(confs[0]);
        for (int i = 0; i < 3; i++) {
            ff.setCrd(ConformationMatch.getMolCoordinates(confs[i]));
            energy[i] = ff.getEnergy();
        }
        Integer[] order = {0, 1, 2};
        Arrays.sort(order, (a, b) -> Double.compare(energy[a], energy[b]));
        File ci = new File(dir, "ci.sdf");
        MolExporter me = new MolExporter(new FileOutputStream(ci), "sdf");
        for (int i : new int[] {order[2], order[0], order[1]}) {
            me.write(confs[i]);
        }
        me.close();
        ConformationMatch cm = new ConformationMatch(new ConformationStream(new MoleculeLoader(ci.getPath())), confs[0]);
        cm.setFf(new Dreiding());
        cm.setMatchLimit(0.4);
        cm.setEnergyWindow((energy[order[1]] - energy[order[0]]) / 2);
        cm.run();
        assertEquals(2, cm.getConformationCount());
    }

    /**
     * Runs the command line with the options on the input and returns the first conformer written.
     */
    private static Molecule firstConformer(String in, String... options) throws Exception {
        String out = new File(Files.createTempDirectory("conf").toFile(), "out").getPath();
        String[] args = Arrays.copyOf(options, options.length + 3);
        args[options.length] = "-o";
        args[options.length + 1] = out;
        args[options.length + 2] = in;
        try {
            ConformationPlugin.main(args);
            MolImporter mi = new MolImporter(out + "_1.sdf");
            Molecule m = mi.read();
            mi.close();
            return m;
        } finally {
            new File("debugTrajctory.sdf").delete();
        }
    }

    private static int count(String file) throws Exception {
        MolImporter mi = new MolImporter(file);
        int n = 0;
        while (mi.read() != null) {
            n++;
        }
        mi.close();
        return n;
    }

    private static void assertEquals15(Molecule m) {
        assertTrue(m.getAtomCount() == 15 && m.getDim() == 3);
    }
}
