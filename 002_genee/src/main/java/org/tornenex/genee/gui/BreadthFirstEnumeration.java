package org.tornenex.genee.gui;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.swing.tree.TreeNode;

/**
 * Enumerates a tree node and its descendants level by level, starting with the node itself.
 */
public class BreadthFirstEnumeration implements Enumeration<TreeNode> {

    private final LinkedList<TreeNode> queue = new LinkedList<TreeNode>();

    public BreadthFirstEnumeration(TreeNode root) {
        if (root != null) {
            queue.add(root);
        }
    }

    @Override
    public boolean hasMoreElements() {
        return !queue.isEmpty();
    }

    @Override
    public TreeNode nextElement() {
        if (queue.isEmpty()) {
            throw new NoSuchElementException();
        }
        TreeNode node = queue.removeFirst();
        for (int i = 0, n = node.getChildCount(); i < n; i++) {
            queue.add(node.getChildAt(i));
        }
        return node;
    }
}
