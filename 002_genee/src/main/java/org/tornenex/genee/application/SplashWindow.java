package org.tornenex.genee.application;

import java.awt.BorderLayout;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Shows an image while the program starts.
 */
public class SplashWindow {

    private static JWindow window;

    private SplashWindow() {
    }

    /**
     * Shows the image centred on the screen; nothing happens when it is absent.
     */
    public static void splash(URL image) {
        if (image == null || window != null) {
            return;
        }
        window = new JWindow();
        window.getContentPane().add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
        window.pack();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    /**
     * Calls the static startup(String[]) method of the named class.
     */
    public static void startup(String className, String[] args) {
        try {
            Method m = Class.forName(className).getMethod("startup", String[].class);
            m.invoke(null, (Object) args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void disposeSplash() {
        if (window != null) {
            window.dispose();
            window = null;
        }
    }
}
