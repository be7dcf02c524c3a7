package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.matrix.Dataset;

public class ApplicationStartTest {

    @Test
    public void startOpensTheDataFileInAHeatMap() throws Exception {
        GeneeTestApplication.start();
        ProjectGENEEResultTreeNode node = GeneeTestApplication.waitForNavigatorDocument("small.gct");
        HeatMapPanel heatMap = (HeatMapPanel) node.getDisplayInfo().getComponent();
        Dataset data = heatMap.getProject().getOriginalDataset();
        assertEquals(3, heatMap.getProject().getViewRowCount());
        assertEquals(2, heatMap.getProject().getViewColumnCount());
        assertEquals(1.5f, data.getValue(0, 0), 0f);
        assertEquals(3.25f, data.getValue(1, 1), 0f);
        assertEquals("g3", data.getRowMetadata().get(0).getValue(2));
        assertEquals("s2", data.getColumnMetadata().get(0).getValue(1));
        if (!GraphicsEnvironment.isHeadless()) {
            assertTrue(Application.getWindowManager().getWindow().isShowing());
            assertTrue(heatMap.isShowing());
        }
    }

    /**
     * A file that is no longer there, given as the only argument, opens nothing.
     */
    @Test
    public void aMissingFileArgumentIsSkipped() {
        assertEquals(null, new Application.BasicApplicationArgs(new String[]{"gone.gct"}).getData());
    }

    /**
     * The welcome page of the start window and the licence page of the licence dialog, which
     * startup shows until a key is given (closed here unanswered), name the program genee.
     */
    @Test
    public void welcomeAndLicencePagesNameTheProgramGenee() throws Exception {
        final GettingStartedPane welcome = GuiDriver.edt(new Callable<GettingStartedPane>() {
            public GettingStartedPane call() {
                return new GettingStartedPane();
            }
        });
        assertTrue(loadedText(welcome, "Welcome to").contains("Welcome to genee"));

        final Constructor<?> licenseKey = Class.forName(Application.class.getName() + "$LicenseKey").getDeclaredConstructor();
        licenseKey.setAccessible(true);
        Thread dialogThread = new Thread(new Runnable() {
            public void run() {
                try {
                    licenseKey.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialogThread.start();
        final JEditorPane licence = GuiDriver.waitFor(new Callable<JEditorPane>() {
            public JEditorPane call() {
                for (Window w : Window.getWindows()) {
                    for (JEditorPane p : GuiDriver.findAll(w, JEditorPane.class)) {
                        if (w instanceof Dialog && p.getPage() != null && p.getPage().getPath().endsWith("/License.html")) {
                            return p;
                        }
                    }
                }
                return null;
            }
        }, "the licence dialog");
        String text = loadedText(licence, "License Agreement");
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                SwingUtilities.getWindowAncestor(licence).dispose();
                return null;
            }
        });
        dialogThread.join(20000);
        assertTrue(text, text.contains("genee License Agreement"));
    }

    /**
     * The pane's text once its page has loaded as far as the words.
     */
    private static String loadedText(final JEditorPane pane, final String words) throws Exception {
        return GuiDriver.waitFor(new Callable<String>() {
            public String call() throws Exception {
                String text = pane.getDocument().getText(0, pane.getDocument().getLength());
                return text.contains(words) ? text : null;
            }
        }, words);
    }
}
