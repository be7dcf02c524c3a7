package org.tornenex.genee.gui;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Opens web pages in the browser and files in the program the desktop associates with them.
 */
public class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void openURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                System.err.println("No browser to open " + url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openFile(File file) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
            } else {
                System.err.println("No program to open " + file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
