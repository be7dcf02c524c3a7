package org.tornenex.genee.clustering.hierarchical;

/**
 * A node of a dendrogram. A leaf has no children; an internal node joins a left and a right
 * subtree at a distance. The index is the leaf's row (or column) position, or for an internal node
 * the mean of its children's indices; the position is where a view draws it.
 */
public class Node {
    float index;
    private String id;
    private Node left;
    private Node right;
    private Node parent;
    private float distance;
    private float position;
    private boolean highlighted;

    public Node(String id) {
        this.id = id;
    }

    /**
     * An internal node joining the two subtrees; its index is the mean of theirs.
     */
    public Node(String id, Node left, Node right, float distance) {
        this.id = id;
        this.left = left;
        this.right = right;
        this.distance = distance;
        left.parent = this;
        right.parent = this;
        this.index = (left.index + right.index) / 2;
    }

    public float getDistance() {
        return distance;
    }

    public String getId() {
        return id;
    }

    public float getIndex() {
        return index;
    }

    public Node getLeft() {
        return left;
    }

    public Node getParent() {
        return parent;
    }

    public float getPosition() {
        return position;
    }

    public Node getRight() {
        return right;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isLeaf() {
        return left == null && right == null;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setIndex(float index) {
        this.index = index;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public String toString() {
        return id;
    }
}
