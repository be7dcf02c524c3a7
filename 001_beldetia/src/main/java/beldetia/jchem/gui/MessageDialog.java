package beldetia.jchem.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Message boxes of JChem Manager.
 */
public class MessageDialog {

    private MessageDialog() {
    }

    /**
     * Shows an information message.
     */
    public static void showMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "JChem Manager",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows an error with its stack trace.
     */
    public static void showErrorMessage(Component parent, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        JTextArea area = new JTextArea(sw.toString());
        area.setEditable(false);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(500, 200));
        String message = t.getMessage() != null ? t.getMessage() : t.toString();
        JOptionPane.showMessageDialog(parent, new Object[] {message, scroll}, "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows a database error with the errors chained to it.
     */
    public static void showSQLMessage(Component parent, SQLException e) {
        StringBuilder sb = new StringBuilder();
        for (SQLException x = e; x != null; x = x.getNextException()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(x.getMessage());
            if (x.getSQLState() != null) {
                sb.append("\n(SQL state: ").append(x.getSQLState())
                        .append(", error code: ").append(x.getErrorCode()).append(')');
            }
        }
        JOptionPane.showMessageDialog(parent, sb.toString(), "Database error",
                JOptionPane.ERROR_MESSAGE);
    }
}
