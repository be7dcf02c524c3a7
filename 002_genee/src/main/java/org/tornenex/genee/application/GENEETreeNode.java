package org.tornenex.genee.application;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the project tree shown in the navigator.
 */
public abstract class GENEETreeNode extends DefaultMutableTreeNode {

    protected GENEETreeNode() {
    }

    protected GENEETreeNode(Object userObject) {
        super(userObject);
    }
}
