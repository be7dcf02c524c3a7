package beldetia.clustering.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The clustering command line. It checks the licence before anything else;
 * the jobs are run from behind the check, through the private run method.
 */
public class BMTest {

    private static final String[] INPUTS = {
        "c1ccccc1CC", "c1ccccc1CCC", "OC1CCCCC1", "CCO", "Oc1ccccc1C"
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void run(String... args) throws Throwable {
        Method run = BM.class.getDeclaredMethod("run", String[].class);
        run.setAccessible(true);
        try {
            run.invoke(new BM(), (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static String[] with(String[] options) {
        String[] all = new String[options.length + INPUTS.length];
        System.arraycopy(INPUTS, 0, all, 0, INPUTS.length);
        System.arraycopy(options, 0, all, INPUTS.length, options.length);
        return all;
    }

    private static List<String> lines(File f) throws Exception {
        List<String> result = new ArrayList<String>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (l.trim().length() > 0) {
                result.add(l.trim());
            }
        }
        return result;
    }

    @Test
    public void mainRefusesWithoutLicence() throws Exception {
        try {
            BM.main(new String[] {"-h"});
            fail("BM ran without licence");
        } catch (LicenseException e) {
            // refused
        }
    }

    @Test
    public void bemisMurckoClustersAndOutputActions() throws Throwable {
        File clusters = new File(tmp.getRoot(), "clusters.smi");
        File stat = new File(tmp.getRoot(), "stat.txt");
        String mols = new File(tmp.getRoot(), "cluster_*.sdf").getPath();
        run(with(new String[] {"-c", "bm", "-o", "wrclus:smiles:" + clusters.getPath() + ":descs",
            "-o", "wrmols:sdf:" + mols, "-o", "wrstat:normal:" + stat.getPath()}));
        // frameworks: benzene (3 structures), cyclohexane (1), none (1)
        List<String> c = lines(clusters);
        assertEquals(3, c.size());
        assertTrue(c.get(0), c.get(0).endsWith(":3"));
        assertTrue(new File(tmp.getRoot(), "cluster_0.sdf").isFile());
        assertTrue(new File(tmp.getRoot(), "cluster_2.sdf").isFile());
        assertTrue(lines(stat).contains("Level 1: 3 clusters, 2 singletons, coverage 60.00%"));
    }

    @Test
    public void otherMethodsAndBadOptions() throws Throwable {
        // {method, fewest clusters, most clusters}
        String[][] methods = {{"sphex:0.01", "5", "5"}, {"sphex:1", "1", "1"}, {"kmeans:2", "1", "2"},
            {"mmds:2", "2", "2"}, {"libmcs", "1", "5"}};
        for (String[] m : methods) {
            File clusters = new File(tmp.getRoot(), m[0].replace(':', '_') + ".smi");
            run(with(new String[] {"-c", m[0], "-o", "wrclus:smiles:" + clusters.getPath()}));
            int count = lines(clusters).size();
            assertTrue(m[0] + " gave " + count,
                    count >= Integer.parseInt(m[1]) && count <= Integer.parseInt(m[2]));
        }
        String[][] bad = {{"-c", "nosuch"}, {"-o", "wrclus:jpeg"}, {"-bs", "0"},
            {"-d", "cfp:nosuch"}, {"-c", "libmcs:lookahead=0"}};
        for (String[] b : bad) {
            try {
                run(with(b));
                fail("accepted " + b[1]);
            } catch (BM.CommandLineConfigurationException e) {
                // refused
            }
        }
    }

    @Test
    public void resultServer() throws Throwable {
        ServerSocket probe = new ServerSocket(0);
        final int port = probe.getLocalPort();
        probe.close();
        final Throwable[] failure = new Throwable[1];
        Thread server = new Thread() {
            public void run() {
                try {
                    BMTest.run(with(new String[] {"-l", "-s", String.valueOf(port)}));
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        };
        server.start();
        String page = null;
        for (int i = 0; i < 100 && page == null; i++) {
            try {
                page = get("http://127.0.0.1:" + port + "/level?l=1");
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        assertTrue(page, page.contains("<td>3</td>"));
        get("http://127.0.0.1:" + port + "/stop");
        server.join(10000);
        assertTrue(!server.isAlive() && failure[0] == null);
    }

    private static String get(String url) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream is = c.getInputStream();
        byte[] data = is.readAllBytes();
        is.close();
        return new String(data, StandardCharsets.UTF_8);
    }
}
