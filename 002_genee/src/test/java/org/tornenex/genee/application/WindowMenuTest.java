package org.tornenex.genee.application;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WindowMenuTest {

    @Test
    public void listsTheOpenWindowsAndBringsOneToTheFront() throws Exception {
        GeneeTestApplication.start();
        GeneeTestApplication.open("small.gct");
        GeneeTestApplication.open("tree.cdt");

        final GENEEWindowMenu menu = new GENEEWindowMenu();
        final JMenuItem[] items = new JMenuItem[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                menu.rebuild();
                for (Component c : menu.getMenuComponents()) {
                    if (c instanceof JMenuItem) {
                        JMenuItem item = (JMenuItem) c;
                        if ("Navigator".equals(item.getText())) {
                            items[0] = item;
                        } else if ("small.gct".equals(item.getText())) {
                            items[1] = item;
                        }
                    }
                }
            }
        });
        assertNotNull(items[0]);
        assertNotNull(items[1]);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                items[1].doClick();
            }
        });
        ProjectGENEEResultTreeNode front = GeneeTestApplication.waitForDocument("small.gct");
        assertTrue(front.getDisplayInfo().getComponent().isShowing());
    }
}
