package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistProgressMonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The splash window of a tool: its image with the progress of the start drawn along the bottom.
 * Nothing is shown in a headless environment.
 */
public class AlchemistSplashScreen {

    private final String imagePath;
    private final Dimension size;
    private Color progressColor = Color.BLACK;
    private AlchemistProgressMonitor monitor = null;
    private JWindow window = null;
    private JComponent content = null;

    private final PropertyChangeListener repainter = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (content != null) {
                content.repaint();
            }
        }
    };

    /**
     * @param imagePath the class path resource of the image
     * @param size the size of the window
     */
    public AlchemistSplashScreen(String imagePath, Dimension size) {
        this.imagePath = imagePath;
        this.size = size;
    }

    public void setProgressColor(Color color) {
        this.progressColor = color;
    }

    /**
     * Shows the progress and message of the monitor.
     */
    public void setProgressMonitor(AlchemistProgressMonitor monitor) {
        if (this.monitor != null) {
            this.monitor.removePropertyChangeListener(repainter);
        }
        this.monitor = monitor;
        if (monitor != null) {
            monitor.addPropertyChangeListener(repainter);
        }
        repainter.propertyChange(null);
    }

    /**
     * Shows or hides the window at the center of the screen.
     */
    public void show(boolean visible) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        if (window == null) {
            if (!visible) {
                return;
            }
            final Image image = AlchemistIconFactory.getImage(imagePath);
            content = new JComponent() {
                private static final long serialVersionUID = 1L;

                @Override
                protected void paintComponent(Graphics g) {
                    g.setColor(Color.DARK_GRAY);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    if (image != null) {
                        g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
                    }
                    AlchemistProgressMonitor m = monitor;
                    if (m != null) {
                        g.setColor(progressColor);
                        String message = m.getMessage();
                        if (message != null) {
                            g.drawString(message, 10, getHeight() - 16);
                        }
                        g.fillRect(0, getHeight() - 6, (int) (getWidth() * Math.min(1, m.getProgress())), 6);
                    }
                }
            };
            window = new JWindow();
            window.getContentPane().add(content);
            window.setSize(size);
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            window.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
        }
        window.setVisible(visible);
    }

    /**
     * Closes the window.
     */
    public void dispose() {
        if (monitor != null) {
            monitor.removePropertyChangeListener(repainter);
        }
        final JWindow w = window;
        window = null;
        if (w != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    w.dispose();
                }
            });
        }
    }
}
