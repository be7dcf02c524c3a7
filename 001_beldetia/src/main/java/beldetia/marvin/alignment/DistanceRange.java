package beldetia.marvin.alignment;

/**
 * This class represent a distance interval between two pharmacophore points.
 */
class DistanceRange {
    private double min;
    private double max;

    private Node node1;
    private Node node2;
    private final NodeColor color;

    public DistanceRange(double min, double max, Node node1, Node node2, NodeColor color) {
        this.min = min;
        this.max = max;
        this.node1 = node1;
        this.node2 = node2;
        this.color = color;
    }

    /**
     * Min and max stay 0 and both nodes stay null until set. tanimoto dereferences the nodes, so
     * set them before calling it.
     */
    public DistanceRange(NodeColor c) {
        node1 = null;
        node2 = null;
        this.color = c;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setMin(double min) {
        this.min = min;
    }

    /**
     * This function computes an approximation of the tanimoto similariy based
     * on distance range comparison: the length of the overlap of the two
     * intervals divided by the length of their union. Negative mins and maxs
     * are treated as distance error indicators and tanimoto generates
     * exception if called on them.
     * @param d The distance range to be compared with.
     * @return the similarity, zero if the ranges do not overlap
     */
    public double tanimoto(DistanceRange d) {
        if (min < 0 || max < 0) {
            throw new UnsupportedOperationException();
        }
        double minOfMins, maxOfMins, minOfMaxs, maxOfMaxs, sim;
        // A range has no direction, so the node types may match in either pairing.
        if (!((color.isSameTypeOrBothShapeLabelled(node1.getType(), d.getNode1().getType()) && color.isSameTypeOrBothShapeLabelled(node2.getType(), d.getNode2().getType())) ||
                (color.isSameTypeOrBothShapeLabelled(node2.getType(), d.getNode1().getType()) && color.isSameTypeOrBothShapeLabelled(node1.getType(), d.getNode2().getType())))) {
            throw new UnsupportedOperationException("type mismatch");
        }
        minOfMins = min;
        maxOfMins = d.getMin();
        minOfMaxs = max;
        maxOfMaxs = d.getMax();
        if (min > d.getMin()) {
            maxOfMins = min;
            minOfMins = d.getMin();
        }
        if (max > d.getMax()) {
            maxOfMaxs = max;
            minOfMaxs = d.getMax();
        }
        // Length of the union. It is zero only when both ranges are the same single point, and
        // that case throws.
        double denom = maxOfMaxs - minOfMins;
        if (denom <= 0) {
            throw new UnsupportedOperationException();
        }
        // Example: [1,3] against [2,5] gives overlap 1, union 4, similarity 0.25. Disjoint ranges
        // give a negative value, clamped to 0 below.
        sim = (minOfMaxs - maxOfMins) / denom;
        if (sim < 0) {
            sim = 0;
        }
        return sim;
    }

    /**
     * Computes the intersection of 2 distance ranges, returning false if it is
     * empty (intersection member of the class DistanceRange as result).
     */
    public static boolean section(DistanceRange d0,
            DistanceRange d1,
            DistanceRange result) {

        // Only min and max of result are written; its nodes are left as they were. Ranges that
        // merely touch (max == min) count as non-empty.
        result.setMin(Math.max(d0.getMin(), d1.getMin()));
        result.setMax(Math.min(d0.getMax(), d1.getMax()));

        if (result.getMax() < result.getMin()) {
            return false;
        }

        return true;
    }

    /**
     * This function checks if the three distance ranges fulfill the triangle
     * inequallity. This is done on optimal length assumptions (a+b>=c iff (maxA+maxB) >= minC)
     */
    public static boolean fulfillsTriangleInequality(DistanceRange d0,
            DistanceRange d1,
            DistanceRange d2) {
        // Fails only when one minimum exceeds the sum of the other two maximums, the loosest test
        // the ranges allow.
        if (d0.min > d1.max + d2.max) {
            return false;
        } else if (d1.min > d0.max + d2.max) {
            return false;
        } else if (d2.min > d1.max + d0.max) {
            return false;
        } else {
            return true;
        }
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public Node getNode1() {
        return node1;
    }

    public Node getNode2() {
        return node2;
    }

    public void setNode1(Node node1) {
        this.node1 = node1;
    }

    public void setNode2(Node node2) {
        this.node2 = node2;
    }

    @Override
    public String toString() {
        String s = "";

        if (node1 != null && node2 != null) {
            s = node1.getFirstAtomSeq() + " " + color.typeLabel(node1.getType());
            s += " | " + node2.getFirstAtomSeq() + " " + color.typeLabel(node2.getType()) + "\n";
        }

        return s + " min: " + min + "\n max: " + max;
    }
}
