package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * A desktop tool with one window. The tool builds its content in {@link #getContentPane()}; the
 * application state (kept between runs in {@link #getPropertyFilePath()}) holds its settings.
 * Changes of the tool's settings are reported through {@link #notifier}.
 */
public abstract class AlchemistApplication {

    /** Reports changes of the tool's settings. */
    protected final PropertyChangeSupport notifier = new PropertyChangeSupport(this);

    private final JFrame frame;
    private final JPanel contentPane = new JPanel();
    private AlchemistState state = null;

    public AlchemistApplication(String title, Image image) {
        frame = new JFrame(title);
        if (image != null) {
            frame.setIconImage(image);
        }
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (frameClosing()) {
                    close();
                }
            }
        });
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(contentPane, BorderLayout.CENTER);
    }

    /**
     * Sets the system look and feel.
     */
    public static void setLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // the default look and feel stays
        }
    }

    /**
     * @return the window of the tool
     */
    public JFrame getApplicationFrame() {
        return frame;
    }

    /**
     * @return the panel of the tool's content
     */
    public Container getContentPane() {
        return contentPane;
    }

    /**
     * @return the settings of the tool, read from the property file on first use
     */
    public synchronized AlchemistState getApplicationState() {
        if (state == null) {
            state = new AlchemistState();
            String path = getPropertyFilePath();
            if (path != null) {
                state.load(new File(path));
            }
        }
        return state;
    }

    /**
     * @return the file the settings are kept in, or null if they are not kept
     */
    protected String getPropertyFilePath() {
        return null;
    }

    /**
     * @return the size of the window when it is first shown
     */
    protected Dimension getDefaultWindowSize() {
        return new Dimension(800, 600);
    }

    /**
     * Shows the window.
     */
    public void show() {
        if (!frame.isVisible()) {
            frame.setSize(getDefaultWindowSize());
            frame.setLocationRelativeTo(null);
        }
        frame.setVisible(true);
    }

    /**
     * Called when the user closes the window.
     *
     * @return true if the window may close
     */
    protected boolean frameClosing() {
        return true;
    }

    /**
     * Saves the settings and closes the window; the program ends when no other window is open.
     */
    protected void close() {
        String path = getPropertyFilePath();
        if (path != null && state != null) {
            try {
                state.save(new File(path));
            } catch (IOException e) {
                // the settings of this run are not kept
            }
        }
        frame.dispose();
        for (Frame f : Frame.getFrames()) {
            if (f.isDisplayable()) {
                return;
            }
        }
        System.exit(0);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        notifier.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        notifier.removePropertyChangeListener(property, listener);
    }

    /**
     * Shows an error.
     */
    public void showError(String message, Exception e) {
        AlchemistErrorDialog.showError(frame, message, e);
    }

    /**
     * Shows a message box over the window.
     *
     * @param type a JOptionPane message type
     */
    public void showMessageBox(String title, String message, int type) {
        JOptionPane.showMessageDialog(frame, message, title, type);
    }

    /**
     * Adds a dialog shown inside the window.
     */
    public void addInnerDialog(AlchemistInnerDialog dialog) {
        frame.getLayeredPane().add(dialog, JLayeredPane.MODAL_LAYER);
    }

    /**
     * Blocks or unblocks the content of the window, e.g. while an inner dialog is shown.
     */
    public void setEnabled(boolean enabled) {
        AlchemistInnerDialog.setContentBlocked(frame, !enabled);
    }

    /**
     * Blocks the content while the tool works.
     *
     * @param waitCursor whether the wait cursor is shown
     */
    public void disableContent(boolean waitCursor) {
        setEnabled(false);
        if (waitCursor) {
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    /**
     * Unblocks the content.
     */
    public void enableContent() {
        setEnabled(true);
        frame.setCursor(Cursor.getDefaultCursor());
    }
}
