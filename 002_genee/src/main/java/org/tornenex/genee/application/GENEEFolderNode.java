package org.tornenex.genee.application;

import javax.swing.tree.MutableTreeNode;

/**
 * Groups the results of one operation (opening a file, running a tool) under the operation's name,
 * together with the history of that operation. Folders at the top of the tree belong to a session.
 */
public class GENEEFolderNode extends GENEETreeNode {

    private final History history;

    private String sessionName;

    public GENEEFolderNode(String name, History history, MutableTreeNode... children) {
        super(name);
        this.history = history;
        for (MutableTreeNode child : children) {
            if (child != null) {
                add(child);
            }
        }
    }

    public History getHistory() {
        return history;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }
}
