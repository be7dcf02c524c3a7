package org.tornenex.genee.heatmap;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.application.ProjectGENEEResultTreeNode;

/**
 * Links result nodes that belong together, such as paired heat maps: a parent node and the nodes
 * that go with it.
 */
public class GENEEResultNodeGroup {

    private ProjectGENEEResultTreeNode parentNode;

    private final List<ProjectGENEEResultTreeNode> children = new ArrayList<ProjectGENEEResultTreeNode>();

    public void setParentNode(ProjectGENEEResultTreeNode parentNode) {
        this.parentNode = parentNode;
    }

    public void addChild(ProjectGENEEResultTreeNode child) {
        children.add(child);
    }
}
