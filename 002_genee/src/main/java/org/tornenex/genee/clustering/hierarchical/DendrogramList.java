package org.tornenex.genee.clustering.hierarchical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;

/**
 * Several dendrograms side by side, such as one per group of rows.
 */
public class DendrogramList extends AbstractDendrogram {
    private List<Node> rootNodes = new ArrayList<Node>();
    private DistanceFunction distanceFunction;
    private LinkageMethod linkageMethod;

    public DendrogramList(DistanceFunction distanceFunction, LinkageMethod linkageMethod) {
        this.distanceFunction = distanceFunction;
        this.linkageMethod = linkageMethod;
    }

    /**
     * Appends the roots of the dendrogram.
     */
    public void add(Dendrogram dendrogram) {
        rootNodes.addAll(Arrays.asList(dendrogram.getRootNodes()));
    }

    public void addRoot(Node node) {
        rootNodes.add(node);
    }

    public DistanceFunction getDistanceFunction() {
        return distanceFunction;
    }

    public LinkageMethod getLinkageMethod() {
        return linkageMethod;
    }

    public Node[] getRootNodes() {
        return rootNodes.toArray(new Node[0]);
    }
}
