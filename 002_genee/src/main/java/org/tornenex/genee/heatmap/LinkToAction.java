/*
 * Tree action labelled "Link" that links the selected result node with another project node.
 * accept offers only nodes whose original datasets have the same row count and the same column
 * count as the selected node's. execute wraps each chosen row and column selection as a
 * one-element array and passes the child (destination) and selected (source) sides to
 * LinkProjects.
 */
package org.tornenex.genee.heatmap;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.ProjectGENEEResultTreeNode;

public class LinkToAction extends AbstractNodesAction {

    public LinkToAction() {
        super("Link", true, true);
    }

    protected boolean accept(ProjectGENEEResultTreeNode selectedNode, ProjectGENEEResultTreeNode child) {
        return selectedNode.getProject().getOriginalDataset().getRowCount() == child.getProject().getOriginalDataset().getRowCount()
                && selectedNode.getProject().getOriginalDataset().getColumnCount() == child.getProject().getOriginalDataset().getColumnCount();
    }

    protected MutableTreeNode execute(Map<String, Object> map, ProjectGENEEResultTreeNode childNode, String rowDestSelection, String columnDestSelection, ProjectGENEEResultTreeNode selectedNode, String rowSourceSelection, String columnSourceSelection) {
        new LinkProjects().link(
                childNode,
                new String[] { rowDestSelection },
                new String[] { columnDestSelection },
                selectedNode,
                new String[] { rowSourceSelection },
                new String[] { columnSourceSelection }
        );
        // Linking adds no tree node, so null is returned.
        return null;
    }
}
