package org.tornenex.genee.application;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

import org.tornenex.genee.gui.FormBuilder;

/**
 * Shows how a node came about: the operations of its folders, from the top of the tree down, with
 * their parameters, and optionally the program version.
 */
public class HistoryPanel extends JPanel {

    /**
     * @param node      the node whose history is shown
     * @param buildInfo whether to add the program name and version
     * @param font      the font, or null for the default
     */
    public HistoryPanel(ViewableGENEETreeNode node, boolean buildInfo, Font font) {
        FormBuilder builder = new FormBuilder(this);
        for (History history : getHistories(node)) {
            builder.nextRow();
            JLabel name = builder.addLabel(history.getName());
            if (font != null) {
                name.setFont(font);
            }
            name.setFont(name.getFont().deriveFont(Font.BOLD));
            for (HistoryParameter p : history.getParameters()) {
                builder.nextSmallRow();
                JLabel label = builder.addLabel("  " + p);
                if (font != null) {
                    label.setFont(font);
                }
            }
        }
        if (buildInfo) {
            Application.Version v = Application.getVersion();
            builder.nextRow();
            builder.addLabel(Application.getName() + " " + v.versionString + " " + v.date);
        }
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    /**
     * The histories of the folders above the node, outermost first, followed by the node's own.
     */
    private static List<History> getHistories(ViewableGENEETreeNode node) {
        List<History> histories = new ArrayList<History>();
        for (TreeNode n = node; n != null; n = n.getParent()) {
            History h = null;
            if (n instanceof GENEEFolderNode) {
                h = ((GENEEFolderNode) n).getHistory();
            } else if (n instanceof ProjectGENEEResultTreeNode) {
                h = ((ProjectGENEEResultTreeNode) n).getAuditTrail();
            }
            if (h != null && !histories.contains(h)) {
                histories.add(0, h);
            }
        }
        return histories;
    }

    /**
     * The history as text, one line per operation and parameter.
     */
    public static String toString(ViewableGENEETreeNode node, Application.Version version) {
        StringBuilder sb = new StringBuilder();
        if (node != null) {
            for (History history : getHistories(node)) {
                sb.append(history.getName()).append('\n');
                for (HistoryParameter p : history.getParameters()) {
                    sb.append("  ").append(p).append('\n');
                }
            }
        }
        if (version != null) {
            sb.append(Application.getName()).append(' ').append(version.versionString).append(' ').append(version.date);
        }
        return sb.toString();
    }
}
