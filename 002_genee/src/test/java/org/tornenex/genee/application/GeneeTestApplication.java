package org.tornenex.genee.application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Starts the program once per test run, behind the licence check (Application.init, as startup
 * calls it), with small.gct as the data file, and waits for documents to open.
 */
final class GeneeTestApplication {

    private static File dir;

    private GeneeTestApplication() {
    }

    static synchronized void start() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("genee-test").toFile();
            // keep the program's files, preferences excepted, and any session out of the user's home
            System.setProperty("user.home", dir.getPath());
            System.setProperty("org.tornenex.genee.application.exit", "false");
            System.setProperty("genee.server.port", "-1");
            Application.init(new Application.BasicApplicationArgs(new String[]{file("small.gct").getPath()}));
            waitForNewDocument("small.gct", Collections.<ProjectGENEEResultTreeNode>emptySet());
        }
    }

    /**
     * A copy of the test resource in the test directory.
     */
    static File file(String name) throws Exception {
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
     * Opens the test file of that name as File > Open does and waits until its new document is the
     * current node.
     */
    static ProjectGENEEResultTreeNode open(String name) throws Exception {
        Set<ProjectGENEEResultTreeNode> before = documents(name);
        Application.open(file(name).getPath());
        return waitForNewDocument(name, before);
    }

    /**
     * The documents of that name in the navigator.
     */
    static Set<ProjectGENEEResultTreeNode> documents(final String name) throws Exception {
        final Set<ProjectGENEEResultTreeNode> found = Collections.newSetFromMap(new IdentityHashMap<ProjectGENEEResultTreeNode, Boolean>());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                java.util.Enumeration<?> nodes = Application.getNavigator().getRoot().breadthFirstEnumeration();
                while (nodes.hasMoreElements()) {
                    Object node = nodes.nextElement();
                    if (node instanceof ProjectGENEEResultTreeNode && name.equals(node.toString())) {
                        found.add((ProjectGENEEResultTreeNode) node);
                    }
                }
            }
        });
        return found;
    }

    /**
     * Waits until a document of that name that is not among those given is the current node and,
     * with a display, its window is the active one. Waiting for the activation keeps the next
     * window from opening while this one's activation is still under way: the window system may
     * then deliver this activation after the next window's, or drop the next one's. A late
     * activation of an older window (focus going back to the owner of a closed modal dialog) is
     * undone every few seconds by bringing the new document to the front again, as a click on it does.
     */
    static ProjectGENEEResultTreeNode waitForNewDocument(String name, Set<ProjectGENEEResultTreeNode> before) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        long again = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            if (System.currentTimeMillis() > again) {
                again += 3000;
                for (final ProjectGENEEResultTreeNode n : documents(name)) {
                    if (!before.contains(n)) {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                Application.getWindowManager().open(n);
                            }
                        });
                    }
                }
            }
            final GENEETreeNode[] node = new GENEETreeNode[1];
            final boolean[] active = new boolean[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    node[0] = Application.getWindowManager().getNode();
                    if (node[0] instanceof ProjectGENEEResultTreeNode) {
                        Window w = SwingUtilities.getWindowAncestor(((ProjectGENEEResultTreeNode) node[0]).getDisplayInfo().getComponent());
                        active[0] = GraphicsEnvironment.isHeadless() || (w != null && w.isActive());
                    }
                }
            });
            if (node[0] instanceof ProjectGENEEResultTreeNode && name.equals(node[0].toString())
                    && !before.contains(node[0]) && active[0]) {
                return (ProjectGENEEResultTreeNode) node[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no new document " + name + " was opened; current node: " + Application.getWindowManager().getNode());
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
