package beldetia.marvin.beans.splash;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The splash window shown while a desktop tool starts; one at a time.
 */
public class MarvinSplashScreen {

    private static JWindow splash;

    private MarvinSplashScreen() {
    }

    /**
     * Shows the image (or, if it cannot be loaded, the title) in a window at the center of the
     * screen. Nothing is shown in a headless environment.
     */
    public static void showSplash(final URL image, final String title) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                disposeNow();
                JWindow w = new JWindow();
                ImageIcon icon = image == null ? null : new ImageIcon(image);
                JLabel label = icon != null && icon.getIconWidth() > 0
                        ? new JLabel(icon) : new JLabel(title, JLabel.CENTER);
                label.setToolTipText(title);
                w.getContentPane().add(label, BorderLayout.CENTER);
                w.pack();
                Dimension d = w.getSize();
                if (d.width < 200 || d.height < 80) {
                    w.setSize(Math.max(d.width, 200), Math.max(d.height, 80));
                }
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                w.setLocation((screen.width - w.getWidth()) / 2, (screen.height - w.getHeight()) / 2);
                w.setVisible(true);
                splash = w;
            }
        });
    }

    private static void disposeNow() {
        if (splash != null) {
            splash.dispose();
            splash = null;
        }
    }

    /**
     * Closes the splash window, if one is shown.
     */
    public static void disposeSplash() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                disposeNow();
            }
        });
    }
}
