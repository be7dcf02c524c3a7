package beldetia.marvin.util;

import java.awt.Desktop;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Swing helpers.
 */
public class SwingUtil {

    private SwingUtil() {
    }

    /**
     * Makes the component use the default label font; an HTML editor pane shows its text in it.
     */
    public static void setDefaultFont(JComponent c) {
        Font font = UIManager.getFont("Label.font");
        if (c instanceof JEditorPane) {
            c.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        }
        if (font != null) {
            c.setFont(font);
        }
    }

    /**
     * A read-only pane showing the HTML message, with the look of a label; its links open in the
     * browser.
     */
    public static JEditorPane createMessagePane(String html) {
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setBorder(null);
        setDefaultFont(pane);
        pane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null
                        && Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    } catch (Exception ex) {
                        // no browser: the link stays inactive
                    }
                }
            }
        });
        return pane;
    }

    /**
     * Runs the task on the event dispatch thread, waits for it and returns its result.
     *
     * @throws InvocationTargetException wrapping what the task threw
     */
    public static <T> T invokeAndWait(final Callable<T> task)
            throws InterruptedException, InvocationTargetException {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                throw new InvocationTargetException(e);
            }
        }
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = task.call();
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        if (error[0] != null) {
            throw new InvocationTargetException(error[0]);
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }
}
