package org.tornenex.genee.gui;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;

/**
 * A dialog action whose result is a tree node. The result is put under the node the action ran
 * on and added to the application, which opens its results.
 */
public abstract class AbstractInputAction extends AbstractGenericInputAction<MutableTreeNode> {

    public AbstractInputAction(String name) {
        super(name);
    }

    @Override
    protected void succeeded(Map<String, Object> map, MutableTreeNode activeNode, MutableTreeNode result) {
        if (result == null) {
            return;
        }
        GENEEFolderNode folder = result instanceof GENEEFolderNode ? (GENEEFolderNode) result
                : new GENEEFolderNode((String) map.get(OPERATION_KEY), getHistory(map), result);
        if (activeNode != null) {
            activeNode.insert(folder, activeNode.getChildCount());
        }
        Application.add(folder);
    }
}
