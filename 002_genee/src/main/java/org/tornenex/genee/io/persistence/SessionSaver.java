package org.tornenex.genee.io.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.commons.io.FileUtils;
import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.HistoryParameter;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.gctx.GctxProjectReader;
import org.tornenex.genee.io.matrix.gctx.GctxProjectWriter;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Saves the project tree at exit and opens it again: each top-level folder of the navigator
 * belongs to a named session, stored in its own directory under "sessions" in the program's
 * directory, with every project as a gctx file (data, dendrograms and view settings) and the tree
 * of folders, histories and files in session.xml.
 */
public class SessionSaver {

    private static final String INDEX = "session.xml";

    /**
     * A node of the saved tree: a folder with its history and children, or a project file.
     */
    static class SessionNode {

        String name;

        String file;

        String historyName;

        List<String[]> parameters = new ArrayList<String[]>();

        List<SessionNode> children = new ArrayList<SessionNode>();
    }

    private SessionSaver() {
    }

    private static File getSessionsDir() {
        return new File(Application.getGENEEDir(), "sessions");
    }

    private static XStream createXStream() {
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("node", SessionNode.class);
        xstream.allowTypes(new Class[]{SessionNode.class, String[].class});
        return xstream;
    }

    /**
     * The directories of the saved sessions, sorted by name.
     */
    public static File[] getSessionDirs() {
        File[] dirs = getSessionsDir().listFiles(f -> f.isDirectory() && new File(f, INDEX).exists());
        if (dirs == null) {
            return new File[0];
        }
        Arrays.sort(dirs);
        return dirs;
    }

    /**
     * The top-level folders of the navigator that belong to no session yet.
     */
    public static List<GENEEFolderNode> getNewSessions() {
        List<GENEEFolderNode> folders = new ArrayList<GENEEFolderNode>();
        if (Application.getNavigator() != null) {
            Enumeration<TreeNode> children = Application.getNavigator().getRoot().children();
            while (children.hasMoreElements()) {
                TreeNode child = children.nextElement();
                if (child instanceof GENEEFolderNode && ((GENEEFolderNode) child).getSessionName() == null) {
                    folders.add((GENEEFolderNode) child);
                }
            }
        }
        return folders;
    }

    /**
     * Asks for the name of the session the new folders are saved to (today's date by default).
     *
     * @return the session name of each new folder, or null when cancelled
     */
    public static Map<GENEEFolderNode, String> showGui() {
        List<GENEEFolderNode> folders = getNewSessions();
        JTextField nameField = new JTextField(new SimpleDateFormat("yyyy-MM-dd HH.mm").format(new Date()), 20);
        FormBuilder fb = new FormBuilder();
        fb.nextRow();
        fb.addSpanned(new JLabel("Save " + folders.size() + " result" + (folders.size() == 1 ? "" : "s") + " as session"));
        fb.nextRow();
        fb.addLabel("Session name:");
        fb.add(nameField);
        if (!UIUtil.showOkCancelDialog(UIUtil.getCurrentFrame(), fb.getPanel(), "Save Session")) {
            return null;
        }
        String name = nameField.getText().trim();
        if (name.length() == 0) {
            return null;
        }
        Map<GENEEFolderNode, String> map = new LinkedHashMap<GENEEFolderNode, String>();
        for (GENEEFolderNode folder : folders) {
            map.put(folder, name);
        }
        return map;
    }

    /**
     * Writes each top-level folder under the root to its session: the name given in the map, else
     * the session it was opened from; folders with neither are not saved. The sessions written are
     * replaced as a whole.
     */
    public static void save(DefaultMutableTreeNode root, Map<GENEEFolderNode, String> nodeToSessionName)
            throws IOException {
        Map<String, List<GENEEFolderNode>> sessions = new LinkedHashMap<String, List<GENEEFolderNode>>();
        for (int i = 0; i < root.getChildCount(); i++) {
            TreeNode child = root.getChildAt(i);
            if (!(child instanceof GENEEFolderNode)) {
                continue;
            }
            GENEEFolderNode folder = (GENEEFolderNode) child;
            String name = nodeToSessionName != null ? nodeToSessionName.get(folder) : null;
            if (name == null) {
                name = folder.getSessionName();
            }
            if (name != null) {
                sessions.computeIfAbsent(name, k -> new ArrayList<GENEEFolderNode>()).add(folder);
            }
        }
        for (Map.Entry<String, List<GENEEFolderNode>> entry : sessions.entrySet()) {
            save(entry.getKey(), entry.getValue());
        }
    }

    private static void save(String sessionName, List<GENEEFolderNode> folders) throws IOException {
        File dir = new File(getSessionsDir(), sessionName);
        if (dir.exists()) {
            FileUtils.deleteDirectory(dir);
        }
        if (!dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        SessionNode root = new SessionNode();
        root.name = sessionName;
        int[] counter = {0};
        for (GENEEFolderNode folder : folders) {
            root.children.add(toSessionNode(folder, dir, counter));
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, INDEX)), StandardCharsets.UTF_8)) {
            createXStream().toXML(root, w);
        }
    }

    private static void setHistory(SessionNode n, History history) {
        if (history != null) {
            n.historyName = history.getName();
            for (HistoryParameter p : history.getParameters()) {
                n.parameters.add(new String[]{p.getKey(), p.getValue()});
            }
        }
    }

    private static SessionNode toSessionNode(TreeNode node, File dir, int[] counter) throws IOException {
        SessionNode n = new SessionNode();
        n.name = node.toString();
        if (node instanceof GENEEFolderNode) {
            setHistory(n, ((GENEEFolderNode) node).getHistory());
        } else if (node instanceof ProjectGENEEResultTreeNode) {
            ProjectGENEEResultTreeNode projectNode = (ProjectGENEEResultTreeNode) node;
            setHistory(n, projectNode.getAuditTrail());
            n.file = (counter[0]++) + ".gctx";
            Project project = projectNode.getProject();
            project.getOriginalDataset().setProperty("project.node", projectNode);
            try {
                new GctxProjectWriter().write(project, new File(dir, n.file).getPath());
            } finally {
                project.getOriginalDataset().setProperty("project.node", null);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            n.children.add(toSessionNode(node.getChildAt(i), dir, counter));
        }
        return n;
    }

    /**
     * Reads the named sessions: one folder per session, holding the saved top-level folders.
     */
    public static GENEEFolderNode[] open(Collection<String> sessionNames) throws IOException {
        List<GENEEFolderNode> roots = new ArrayList<GENEEFolderNode>();
        for (String sessionName : sessionNames) {
            File dir = new File(getSessionsDir(), sessionName);
            SessionNode root;
            try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, INDEX)), StandardCharsets.UTF_8)) {
                root = (SessionNode) createXStream().fromXML(r);
            }
            GENEEFolderNode folder = new GENEEFolderNode(sessionName, new History(sessionName));
            folder.setSessionName(sessionName);
            for (SessionNode child : root.children) {
                folder.add(toTreeNode(child, dir));
            }
            roots.add(folder);
        }
        return roots.toArray(new GENEEFolderNode[0]);
    }

    private static History toHistory(SessionNode n) {
        History history = new History(n.historyName != null ? n.historyName : n.name);
        for (String[] p : n.parameters) {
            history.add(p[0], p[1]);
        }
        return history;
    }

    private static MutableTreeNode toTreeNode(SessionNode n, File dir) throws IOException {
        MutableTreeNode node;
        if (n.file != null) {
            Project project = new GctxProjectReader().read(new File(dir, n.file).getPath());
            project.getOriginalDataset().setName(n.name);
            node = new ProjectGENEEResultTreeNode(project, toHistory(n));
        } else {
            node = new GENEEFolderNode(n.name, toHistory(n));
        }
        for (SessionNode child : n.children) {
            node.insert(toTreeNode(child, dir), node.getChildCount());
        }
        return node;
    }
}
