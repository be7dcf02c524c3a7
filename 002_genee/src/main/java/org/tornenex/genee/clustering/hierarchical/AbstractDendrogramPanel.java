package org.tornenex.genee.clustering.hierarchical;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Euclidean;
import org.tornenex.genee.gui.SplitEvent;
import org.tornenex.genee.gui.SplitListener;
import org.tornenex.genee.gui.Splittable;
import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;

import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SizesAndPositions;
import org.tornenex.genee.heatmap.SizesAndPositionsEvent;
import org.tornenex.genee.heatmap.SizesAndPositionsListener;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * Draws the dendrogram of the rows (left of the heat map) or of the columns (above it): each leaf
 * at the position of its row or column, each node at its distance, from the roots (distance max)
 * to the leaves (distance min). A click selects the node nearest to it. As a Splittable it can set
 * neighbouring leaves apart by gaps that grow with the distance between the two clusters that join
 * them (a gap map).
 */
public abstract class AbstractDendrogramPanel extends JComponent implements Splittable {

    /**
     * Where the node scores drawn come from: loaded from a file, or computed.
     */
    public enum NodeScoreSource {
        NODE_SCORE_SOURCE_STATIC, NODE_SCORE_SOURCE_DYNAMIC
    }

    private static final int DEFAULT_SIZE = 100;

    protected final HeatMapPanel heatMapPanel;

    private final boolean rows;

    private Color color = Color.BLACK;

    private float dendrogramLineThickness = 1f;

    private float min = Float.NaN;

    private float max = Float.NaN;

    private boolean drawLeafNodes;

    private Node selectedNode;

    private Map<String, float[]> staticNodeIdToScores;

    private Map<String, float[]> dynamicNodeIdToScores;

    private String[] staticNodeScoreNames;

    private String[] dynamicNodeScoreNames;

    private NodeScoreSource nodeScoreSource = NodeScoreSource.NODE_SCORE_SOURCE_DYNAMIC;

    private final Map<Node, Color> branchColors = new HashMap<Node, Color>();

    private final EventListenerList splitListeners = new EventListenerList();

    private boolean scaleSplitsToDistance;

    private DistanceFunction distanceFunction = new Euclidean();

    private LinkageMethod linkageMethod = LinkageMethod.AVERAGE_LINKAGE;

    private int splitPixelSize = 100;

    private FloatListFunction adjustDistancesFunction;

    private float[] splitDistances;

    protected AbstractDendrogramPanel(HeatMapPanel heatMapPanel, boolean rows) {
        this.heatMapPanel = heatMapPanel;
        this.rows = rows;
        setBackground(Color.WHITE);
        setPreferredSize(rows ? new Dimension(DEFAULT_SIZE, 0) : new Dimension(0, DEFAULT_SIZE));
        getSizesAndPositions().addSizesAndPositionsListener(new SizesAndPositionsListener() {
            @Override
            public void sizesAndPositionsChanged(SizesAndPositionsEvent e) {
                revalidate();
                repaint();
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    setSelectedNode(e);
                }
            }
        });
    }

    /**
     * The dendrogram of the rows, drawn left of the heat map.
     */
    public static class RowDendrogramPanel extends AbstractDendrogramPanel {

        public RowDendrogramPanel(HeatMapPanel heatMapPanel) {
            super(heatMapPanel, true);
        }
    }

    /**
     * The dendrogram of the columns, drawn above the heat map.
     */
    public static class ColumnDendrogramPanel extends AbstractDendrogramPanel {

        public ColumnDendrogramPanel(HeatMapPanel heatMapPanel) {
            super(heatMapPanel, false);
        }
    }

    private SizesAndPositions getSizesAndPositions() {
        return rows ? heatMapPanel.getRowSizesAndPositions() : heatMapPanel.getColumnSizesAndPositions();
    }

    protected Dendrogram getDendrogram() {
        Project p = heatMapPanel.getProject();
        return rows ? p.getRowDendrogram() : p.getColumnDendrogram();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        int length = HeatMapPanel.getSize(getSizesAndPositions());
        return rows ? new Dimension(d.width, length) : new Dimension(length, d.height);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
        repaint();
    }

    public float getDendrogramLineThickness() {
        return dendrogramLineThickness;
    }

    public void setDendrogramLineThickness(float thickness) {
        this.dendrogramLineThickness = thickness;
        repaint();
    }

    /**
     * The distance drawn at the leaves, or NaN for the smallest distance.
     */
    public void setMin(float min) {
        this.min = min;
        repaint();
    }

    /**
     * The distance drawn at the roots, or NaN for the largest distance.
     */
    public void setMax(float max) {
        this.max = max;
        repaint();
    }

    public void setDrawLeafNodes(boolean drawLeafNodes) {
        this.drawLeafNodes = drawLeafNodes;
        repaint();
    }

    public void setNodeIdToScores(boolean dynamic, Map<String, float[]> nodeIdToScores) {
        if (dynamic) {
            dynamicNodeIdToScores = nodeIdToScores;
        } else {
            staticNodeIdToScores = nodeIdToScores;
        }
    }

    public void setNodeScoreNames(boolean dynamic, String[] names) {
        if (dynamic) {
            dynamicNodeScoreNames = names;
        } else {
            staticNodeScoreNames = names;
        }
    }

    public void setNodeScoreSource(NodeScoreSource nodeScoreSource) {
        this.nodeScoreSource = nodeScoreSource;
        repaint();
    }

    public NodeScoreSource getNodeScoreSource() {
        return nodeScoreSource;
    }

    private Map<String, float[]> getNodeIdToScores() {
        return nodeScoreSource == NodeScoreSource.NODE_SCORE_SOURCE_STATIC ? staticNodeIdToScores : dynamicNodeIdToScores;
    }

    public void repaintImage() {
        repaint();
    }

    public Node getSelectedNode() {
        return selectedNode;
    }

    /**
     * Selects the internal node drawn nearest to the point of the event, or none.
     */
    public void setSelectedNode(MouseEvent e) {
        Dendrogram dendrogram = getDendrogram();
        selectedNode = null;
        if (dendrogram != null) {
            float best = 6;
            for (Node root : dendrogram.getRootNodes()) {
                layout(root);
                for (Node n : internalNodes(root)) {
                    float along = getAlong(n);
                    float depth = getDepth(n);
                    float dx = (rows ? depth : along) - e.getX();
                    float dy = (rows ? along : depth) - e.getY();
                    float d = (float) Math.sqrt(dx * dx + dy * dy);
                    if (d < best) {
                        best = d;
                        selectedNode = n;
                    }
                }
            }
        }
        repaint();
    }

    /**
     * Reverses the order of the leaves under the selected node, by sorting the rows or columns in
     * the new leaf order.
     */
    public void flipSelectedNode() {
        if (getDendrogram() == null || selectedNode == null) {
            return;
        }
        Project project = heatMapPanel.getProject();
        int count = rows ? project.getViewRowCount() : project.getViewColumnCount();
        int[] viewOrder = new int[count];
        for (int i = 0; i < count; i++) {
            viewOrder[i] = rows ? project.convertViewRowIndexToModel(i) : project.convertViewColumnIndexToModel(i);
        }
        List<Integer> leaves = new ArrayList<Integer>();
        addLeaves(selectedNode, leaves);
        int lo = Integer.MAX_VALUE;
        int hi = -1;
        for (int leaf : leaves) {
            int view = toView(leaf);
            if (view >= 0) {
                lo = Math.min(lo, view);
                hi = Math.max(hi, view);
            }
        }
        for (int i = lo, j = hi; i < j; i++, j--) {
            int tmp = viewOrder[i];
            viewOrder[i] = viewOrder[j];
            viewOrder[j] = tmp;
        }
        List<ProjectSortKey> keys = Arrays.<ProjectSortKey>asList(new SortKeys.CustomSortKey(viewOrder));
        if (rows) {
            project.setRowSortOrder(keys);
        } else {
            project.setColumnSortOrder(keys);
        }
    }

    /**
     * Draws the branch under the node in the colour.
     */
    public void setBranchColor(Node node, Color color) {
        branchColors.put(node, color);
        repaint();
    }

    /**
     * Cuts the dendrogram at a distance: the leaves under each node at or below the distance whose
     * parent lies above it form a cluster. The clusters, numbered from 1 in leaf order, are added as
     * an annotation shown in colour.
     */
    public void cut(float distance) {
        Dendrogram dendrogram = getDendrogram();
        if (dendrogram == null) {
            return;
        }
        Project project = heatMapPanel.getProject();
        MetadataModel metadata = rows ? project.getOriginalDataset().getRowMetadata()
                : project.getOriginalDataset().getColumnMetadata();
        Vector clusters = rows ? MetadataUtil.addRowVector(metadata, "Cluster", String.class, true)
                : MetadataUtil.addColumnVector(metadata, "Cluster", String.class, true);
        clusters.setProperty(MetadataUtil.COLOR_VISIBLE_KEY, true);
        int cluster = 0;
        List<Node> stack = new ArrayList<Node>();
        for (int i = dendrogram.getRootNodes().length - 1; i >= 0; i--) {
            stack.add(dendrogram.getRootNodes()[i]);
        }
        while (!stack.isEmpty()) {
            Node n = stack.remove(stack.size() - 1);
            if (n.isLeaf() || n.getDistance() <= distance) {
                cluster++;
                List<Integer> leaves = new ArrayList<Integer>();
                addLeaves(n, leaves);
                for (int leaf : leaves) {
                    clusters.setValue(leaf, String.valueOf(cluster));
                }
            } else {
                stack.add(n.getRight());
                stack.add(n.getLeft());
            }
        }
        if (rows) {
            project.fireRowMetadataChanged();
        } else {
            project.fireColumnMetadataChanged();
        }
    }

    private static void addLeaves(Node n, List<Integer> leaves) {
        if (n.isLeaf()) {
            leaves.add((int) n.getIndex());
        } else {
            addLeaves(n.getLeft(), leaves);
            addLeaves(n.getRight(), leaves);
        }
    }

    private static List<Node> internalNodes(Node root) {
        List<Node> nodes = new ArrayList<Node>();
        List<Node> stack = new ArrayList<Node>();
        stack.add(root);
        while (!stack.isEmpty()) {
            Node n = stack.remove(stack.size() - 1);
            if (!n.isLeaf()) {
                nodes.add(n);
                stack.add(n.getLeft());
                stack.add(n.getRight());
            }
        }
        return nodes;
    }

    private int toView(int modelIndex) {
        Project p = heatMapPanel.getProject();
        return rows ? p.convertModelRowIndexToView(modelIndex) : p.convertModelColumnIndexToView(modelIndex);
    }

    /**
     * Sets the position along the rows or columns of each node: leaves at the middle of their row
     * or column, internal nodes between their children. Returns NaN for subtrees not shown.
     */
    private float layout(Node n) {
        float position;
        if (n.isLeaf()) {
            int view = toView((int) n.getIndex());
            SizesAndPositions sp = getSizesAndPositions();
            position = view < 0 || view >= sp.getLength() ? Float.NaN : sp.getPosition(view) + sp.getSize() / 2;
        } else {
            float left = layout(n.getLeft());
            float right = layout(n.getRight());
            position = Float.isNaN(left) ? right : (Float.isNaN(right) ? left : (left + right) / 2);
        }
        n.setPosition(position);
        return position;
    }

    private float getAlong(Node n) {
        return n.getPosition();
    }

    private float[] getRange() {
        float lo = min;
        float hi = max;
        if (Float.isNaN(lo) || Float.isNaN(hi)) {
            float treeMax = 0;
            Dendrogram d = getDendrogram();
            if (d != null) {
                for (Node root : d.getRootNodes()) {
                    treeMax = Math.max(treeMax, root.getDistance());
                }
            }
            if (Float.isNaN(lo)) {
                lo = 0;
            }
            if (Float.isNaN(hi)) {
                hi = treeMax;
            }
        }
        return new float[]{lo, hi};
    }

    /**
     * The distance of the node in pixels from the root side.
     */
    private float getDepth(Node n) {
        float[] range = getRange();
        float extent = (rows ? getWidth() : getHeight()) - 4;
        float f = range[1] == range[0] ? 0 : (range[1] - (n.isLeaf() ? range[0] : n.getDistance())) / (range[1] - range[0]);
        f = Math.max(0, Math.min(1, f));
        return 2 + f * extent;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
        Dendrogram dendrogram = getDendrogram();
        if (dendrogram != null) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(dendrogramLineThickness));
            for (Node root : dendrogram.getRootNodes()) {
                layout(root);
                draw(g2, root);
            }
        }
        g2.dispose();
    }

    private void line(Graphics2D g2, float depth1, float along1, float depth2, float along2) {
        if (rows) {
            g2.draw(new Line2D.Float(depth1, along1, depth2, along2));
        } else {
            g2.draw(new Line2D.Float(along1, depth1, along2, depth2));
        }
    }

    private void draw(Graphics2D g2, Node n) {
        if (n.isLeaf() || Float.isNaN(n.getPosition())) {
            if (n.isLeaf() && drawLeafNodes && !Float.isNaN(n.getPosition())) {
                g2.setColor(color);
                float d = getDepth(n);
                fillDot(g2, d, n.getPosition());
            }
            return;
        }
        float depth = getDepth(n);
        Color branchColor = getBranchColor(n);
        g2.setColor(n == selectedNode || n.isHighlighted() ? Color.RED : branchColor);
        for (Node child : new Node[]{n.getLeft(), n.getRight()}) {
            if (!Float.isNaN(child.getPosition())) {
                float childDepth = getDepth(child);
                line(g2, depth, n.getPosition(), depth, child.getPosition());
                line(g2, depth, child.getPosition(), childDepth, child.getPosition());
            }
        }
        Map<String, float[]> scores = getNodeIdToScores();
        float[] nodeScores = scores != null ? scores.get(n.getId()) : null;
        if (nodeScores != null && nodeScores.length > 0 && !Float.isNaN(nodeScores[0])) {
            g2.setColor(Color.DARK_GRAY);
            String text = Formatter.format(nodeScores[0]);
            if (rows) {
                g2.drawString(text, depth + 2, n.getPosition() - 2);
            } else {
                g2.drawString(text, n.getPosition() + 2, depth - 2);
            }
        }
        draw(g2, n.getLeft());
        draw(g2, n.getRight());
    }

    /**
     * The colour set for the node's branch or the nearest one above it.
     */
    private Color getBranchColor(Node n) {
        for (Node p = n; p != null; p = p.getParent()) {
            Color c = branchColors.get(p);
            if (c != null) {
                return c;
            }
        }
        return color;
    }

    private void fillDot(Graphics2D g2, float depth, float along) {
        int r = 2;
        if (rows) {
            g2.fillOval((int) depth - r, (int) along - r, 2 * r, 2 * r);
        } else {
            g2.fillOval((int) along - r, (int) depth - r, 2 * r, 2 * r);
        }
    }

    public void addSplitListener(SplitListener l) {
        splitListeners.add(SplitListener.class, l);
    }

    public void removeSplitListener(SplitListener l) {
        splitListeners.remove(SplitListener.class, l);
    }

    public DistanceFunction getDistanceFunction() {
        return distanceFunction;
    }

    public void setDistanceFunction(DistanceFunction distanceFunction) {
        this.distanceFunction = distanceFunction;
    }

    public LinkageMethod getLinkageMethod() {
        return linkageMethod;
    }

    public void setLinkageMethod(LinkageMethod linkageMethod) {
        this.linkageMethod = linkageMethod;
    }

    public int getSplitPixelSize() {
        return splitPixelSize;
    }

    public void setSplitPixelSize(int splitPixelSize) {
        this.splitPixelSize = splitPixelSize;
    }

    public void setAdjustDistancesFunction(FloatListFunction adjustDistancesFunction) {
        this.adjustDistancesFunction = adjustDistancesFunction;
    }

    public void setScaleSplitsToDistance(boolean scaleSplitsToDistance) {
        this.scaleSplitsToDistance = scaleSplitsToDistance;
    }

    public float[] getSplitDistances() {
        return splitDistances;
    }

    /**
     * Sets the gap after each leaf (in the order shown) to its share of the total gap size: the
     * distance, by the distance function and linkage method, between the two clusters that join
     * it to the next leaf, after the adjust function. Without scaling there are no gaps.
     */
    public void split() {
        SizesAndPositions sizesAndPositions = getSizesAndPositions();
        int length = sizesAndPositions.getLength();
        float[] spaces = new float[length];
        Dendrogram dendrogram = getDendrogram();
        if (!scaleSplitsToDistance || dendrogram == null || length < 2) {
            splitDistances = null;
        } else {
            Project project = heatMapPanel.getProject();
            Dataset dataset = rows ? project.getOriginalDataset()
                    : DatasetUtil.transposeView(project.getOriginalDataset());
            Map<Integer, Node> leafNodes = new HashMap<Integer, Node>();
            for (Node root : dendrogram.getRootNodes()) {
                addLeafNodes(root, leafNodes);
            }
            Map<Node, Float> joinDistances = new HashMap<Node, Float>();
            float[] distances = new float[length - 1];
            for (int v = 0; v < length - 1; v++) {
                Node join = lowestCommonAncestor(leafNodes.get(modelIndex(v)), leafNodes.get(modelIndex(v + 1)));
                Float d = join == null ? null : joinDistances.get(join);
                if (join != null && d == null) {
                    d = linkageDistance(dataset, join);
                    joinDistances.put(join, d);
                }
                distances[v] = d == null ? Float.NaN : d;
            }
            if (adjustDistancesFunction != null) {
                adjustDistancesFunction.evaluate(new ArrayFloatList(distances));
            }
            float sum = 0;
            for (float d : distances) {
                if (d > 0) {
                    sum += d;
                }
            }
            for (int v = 0; v < distances.length; v++) {
                spaces[v] = sum > 0 && distances[v] > 0 ? distances[v] / sum * splitPixelSize : 0;
            }
            splitDistances = distances;
        }
        sizesAndPositions.setSpaceSizes(spaces);
        sizesAndPositions.notifyListeners(SizesAndPositionsEvent.SPACE);
        heatMapPanel.revalidate();
        heatMapPanel.repaint();
        SplitEvent e = new SplitEvent(this);
        for (SplitListener l : splitListeners.getListeners(SplitListener.class)) {
            l.splitChanged(e);
        }
    }

    private int modelIndex(int view) {
        Project p = heatMapPanel.getProject();
        return rows ? p.convertViewRowIndexToModel(view) : p.convertViewColumnIndexToModel(view);
    }

    private static void addLeafNodes(Node n, Map<Integer, Node> leafNodes) {
        if (n.isLeaf()) {
            leafNodes.put((int) n.getIndex(), n);
        } else {
            addLeafNodes(n.getLeft(), leafNodes);
            addLeafNodes(n.getRight(), leafNodes);
        }
    }

    private static Node lowestCommonAncestor(Node a, Node b) {
        if (a == null || b == null) {
            return null;
        }
        List<Node> ancestors = new ArrayList<Node>();
        for (Node n = a; n != null; n = n.getParent()) {
            ancestors.add(n);
        }
        for (Node n = b; n != null; n = n.getParent()) {
            if (ancestors.contains(n)) {
                return n;
            }
        }
        return null;
    }

    /**
     * The distance between the leaves under the node's left and right branch.
     */
    private float linkageDistance(Dataset dataset, Node node) {
        List<Integer> left = new ArrayList<Integer>();
        List<Integer> right = new ArrayList<Integer>();
        addLeaves(node.getLeft(), left);
        addLeaves(node.getRight(), right);
        double sum = 0;
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (int i : left) {
            for (int j : right) {
                float d = distanceFunction.evaluate(dataset, null, i, j);
                sum += d;
                min = Math.min(min, d);
                max = Math.max(max, d);
            }
        }
        if (linkageMethod == LinkageMethod.SINGLE_LINKAGE) {
            return min;
        } else if (linkageMethod == LinkageMethod.COMPLETE_LINKAGE) {
            return max;
        }
        return (float) (sum / (left.size() * right.size()));
    }
}
