package org.tornenex.genee.application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.SwingUtilities;

/**
 * Starts the program once per test run, behind the licence check (Application.init, as startup
 * calls it), with small.gct as the data file, and waits for documents to open.
 */
final class GeneeTestApplication {

    private static File dir;

    private GeneeTestApplication() {
    }

    static synchronized void start() throws IOException {
        if (dir == null) {
            dir = Files.createTempDirectory("genee-test").toFile();
            // keep the program's files, preferences excepted, and any session out of the user's home
            System.setProperty("user.home", dir.getPath());
            System.setProperty("org.tornenex.genee.application.exit", "false");
            System.setProperty("genee.server.port", "-1");
            Application.init(new Application.BasicApplicationArgs(new String[]{file("small.gct").getPath()}));
        }
    }

    /**
     * A copy of the test resource in the test directory.
     */
    static File file(String name) throws IOException {
        if (dir == null) {
            start();
        }
        File f = new File(dir, name);
        if (!f.exists()) {
            try (InputStream is = GeneeTestApplication.class.getResourceAsStream(name)) {
                Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return f;
    }

    /**
     * Waits until the document of that name is the current node.
     */
    static ProjectGENEEResultTreeNode waitForDocument(String name) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            final GENEETreeNode[] node = new GENEETreeNode[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    node[0] = Application.getWindowManager().getNode();
                }
            });
            if (node[0] instanceof ProjectGENEEResultTreeNode && name.equals(node[0].toString())) {
                return (ProjectGENEEResultTreeNode) node[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " was not opened; current node: " + Application.getWindowManager().getNode());
    }

    /**
     * Waits until the navigator holds a document of that name.
     */
    static ProjectGENEEResultTreeNode waitForNavigatorDocument(String name) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            final ProjectGENEEResultTreeNode[] found = new ProjectGENEEResultTreeNode[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    java.util.Enumeration<?> nodes = Application.getNavigator().getRoot().breadthFirstEnumeration();
                    while (nodes.hasMoreElements()) {
                        Object node = nodes.nextElement();
                        if (node instanceof ProjectGENEEResultTreeNode && name.equals(node.toString())) {
                            found[0] = (ProjectGENEEResultTreeNode) node;
                        }
                    }
                }
            });
            if (found[0] != null) {
                return found[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " is not in the navigator");
    }
}
