package beldetia.alchemist.utils;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows errors to the user: a message box with the error's message and, on request, its stack
 * trace. Without a display the error is written to standard error.
 */
public final class AlchemistErrorDialog {

    private AlchemistErrorDialog() {
    }

    public static void showError(Exception e) {
        showError(null, "Error", e);
    }

    public static void showError(String message) {
        showError(null, message, null);
    }

    public static void showError(String message, Exception e) {
        showError(null, message, e);
    }

    public static void showError(final Component parent, final String message, final Exception e) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(message + (e != null ? ": " + e.getMessage() : ""));
            if (e != null) {
                e.printStackTrace();
            }
            return;
        }
        Runnable show = new Runnable() {
            public void run() {
                String text = message;
                if (e != null && e.getMessage() != null) {
                    text += "\n" + e.getMessage();
                }
                Object[] options = e != null ? new Object[] {"OK", "Details"} : new Object[] {"OK"};
                int choice = JOptionPane.showOptionDialog(parent, text, "Error", JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE, null, options, options[0]);
                if (choice == 1) {
                    StringWriter trace = new StringWriter();
                    e.printStackTrace(new PrintWriter(trace));
                    JTextArea area = new JTextArea(trace.toString(), 20, 60);
                    area.setEditable(false);
                    JOptionPane.showMessageDialog(parent, new JScrollPane(area), "Error details",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }
}
