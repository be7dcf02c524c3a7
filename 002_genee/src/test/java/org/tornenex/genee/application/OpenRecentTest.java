package org.tornenex.genee.application;

import static org.junit.Assert.assertNotNull;

import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.tornenex.genee.heatmap.OpenRecentMenu;

public class OpenRecentTest {

    @Test
    public void openedFileIsListedAndReopens() throws Exception {
        GeneeTestApplication.start();
        GeneeTestApplication.open("small.gct");
        GeneeTestApplication.open("tree.cdt");
        Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents("small.gct");

        final OpenRecentMenu menu = new OpenRecentMenu();
        final JMenuItem[] item = new JMenuItem[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                menu.menuSelected(null);
                for (int i = 0; i < menu.getItemCount(); i++) {
                    if (menu.getItem(i) != null && "small.gct".equals(menu.getItem(i).getText())) {
                        item[0] = menu.getItem(i);
                    }
                }
            }
        });
        assertNotNull(item[0]);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                item[0].doClick();
            }
        });
        assertNotNull(GeneeTestApplication.waitForNewDocument("small.gct", before));
    }
}
