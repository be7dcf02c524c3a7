package org.tornenex.genee.application;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The project tree in a tool window: a folder per operation, holding the results, which open on a
 * double click or Enter.
 */
public class TreeNavigator {

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Projects");

    private final DefaultTreeModel model = new DefaultTreeModel(root);

    private final JTree tree = new JTree(model);

    private final GENEEWindow window;

    public TreeNavigator() {
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                    if (path != null) {
                        open(path.getLastPathComponent());
                    }
                }
            }
        });
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && tree.getSelectionPath() != null) {
                    open(tree.getSelectionPath().getLastPathComponent());
                }
            }
        });
        window = Application.getWindowManager().createToolWindow("Navigator", 4, 0);
        window.getContentPane().add(new JScrollPane(tree));
    }

    private static void open(Object node) {
        if (node instanceof ViewableGENEETreeNode) {
            Application.getWindowManager().open((ViewableGENEETreeNode) node);
        }
    }

    public DefaultMutableTreeNode getRoot() {
        return root;
    }

    public GENEEWindow getWindow() {
        return window;
    }

    /**
     * Shows the current nodes of the tree, all expanded.
     */
    public void nodeStructureChanged() {
        model.nodeStructureChanged(root);
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }
}
