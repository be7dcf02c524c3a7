package beldetia.alchemist.utils.moleculetree;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeCellRenderer;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree of molecules. Nodes come from a {@link TreeDataProvider}: the top nodes are added with
 * {@link #addNodes(AlchemistTreeNode[])}, and a node whose children are not loaded yet (it has a
 * placeholder child) loads them from the provider, in the background, when it is expanded. The
 * display settings are client properties, which the cell renderer reads and which are reported as
 * property changes: "moleculeVisible", "nodeCaptionVisible", "statusbarVisible",
 * "nodeBorderVisible", "nodeLinesVisible", "stepLinesVisible", "magnifierEnabled",
 * "detailsEnabled", "zoomFactor", and "nodeLoading" while children load. With the details or the
 * magnifier on, the node under the mouse is shown enlarged and with its detailed properties.
 */
public class AlchemistMoleculeTree extends JTree {

    private static final long serialVersionUID = 1L;

    private static final int MAGNIFIER_SIZE = 200;

    /** The node under the mouse, shown by the magnifier and the details popup. */
    protected AlchemistTreeNode popupNode = null;
    /** The mouse position where the popup is drawn. */
    protected Point lastMagnifierPopup = new Point();
    /** The properties shown in the details popup, with their labels. */
    protected final Map<String, String> detailedPropertiesMap = new LinkedHashMap<String, String>();
    /** Set while nodes are added, so that the tree data are recalculated only afterwards. */
    protected boolean expandLock = false;
    /** The visible nodes and their bounds, see {@link #gatherVisibleNodes()}. */
    protected final Map<AlchemistTreeNode, Rectangle> visibleNodesMap = new HashMap<AlchemistTreeNode, Rectangle>();
    /** The nodes by id. */
    protected final Map<String, AlchemistTreeNode> nodeMap = new HashMap<String, AlchemistTreeNode>();
    /** The node whose children are loading, or null. */
    protected AlchemistTreeNode loadingNodeRoot = null;
    /** Repaints the loading node while its children load. */
    protected final Timer nodeLoadTimer;

    private TreeDataProvider<AlchemistTreeNode> dataProvider = null;
    private final AlchemistProgressMonitor progressMonitor = new AlchemistProgressMonitor(100);
    private Map<String, String> zoneLabelMap = new HashMap<String, String>();
    private final List<MoleculeTreeExporter> exporters = new ArrayList<MoleculeTreeExporter>();

    public AlchemistMoleculeTree() {
        this(new IterableTreeModel(new AlchemistTreeNode("GLOBAL_ROOT")));
    }

    public AlchemistMoleculeTree(DefaultTreeModel model) {
        super(model);
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new AlchemistMoleculeTreeCellRenderer());
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        setBackground(Color.WHITE);
        putClientProperty("zoomFactor", Float.valueOf(1.0f));
        setNodeMoleculeVisible(true);
        setNodeCaptionVisible(true);
        setNodeLineVisible(true);
        nodeLoadTimer = new Timer(200, e -> {
            if (loadingNodeRoot != null) {
                loadingNodeRoot.setLoadPercentage((int) (progressMonitor.getProgress() * 100));
            }
            repaint();
        });
        addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                loadChildren((AlchemistTreeNode) event.getPath().getLastPathComponent());
            }

            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (isMagnifierEnabled() || isDetailsEnabled()) {
                    TreePath path = getPathForLocation(e.getX(), e.getY());
                    popupNode = path == null ? null : (AlchemistTreeNode) path.getLastPathComponent();
                    lastMagnifierPopup = e.getPoint();
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (popupNode != null) {
                    popupNode = null;
                    repaint();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                showExportMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showExportMenu(e);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private void showExportMenu(MouseEvent e) {
        if (!e.isPopupTrigger() || exporters.isEmpty() || getSelectionCount() == 0) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        for (final MoleculeTreeExporter exporter : exporters) {
            menu.add(new AbstractAction(exporter.getName()) {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent event) {
                    exportTreeData(exporter);
                }
            });
        }
        menu.show(this, e.getX(), e.getY());
    }

    // ---------------------------------------------------------------- data

    public TreeDataProvider<AlchemistTreeNode> getDataProvider() {
        return dataProvider;
    }

    /**
     * Sets the provider the children of expanded nodes are loaded from.
     */
    public void setDataProvider(TreeDataProvider<AlchemistTreeNode> dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * Adds nodes: each goes under the node with its parent id (the root if there is none). A
     * parent that gets a real child counts as loaded. A node whose id is in the tree already is
     * skipped, with the placeholder children given for it.
     */
    public void addNodes(final AlchemistTreeNode[] nodes) {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(() -> addNodes(nodes));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        AlchemistTreeNode root = (AlchemistTreeNode) model.getRoot();
        Set<String> skipped = new HashSet<String>();
        for (AlchemistTreeNode node : nodes) {
            if (node.isVirtual() ? skipped.contains(node.getParentID())
                    : node.getUniqueID() != null && nodeMap.containsKey(node.getUniqueID())) {
                skipped.add(node.getUniqueID());
                continue;
            }
            AlchemistTreeNode parent = node.getParentID() == null ? null : nodeMap.get(node.getParentID());
            if (parent == null) {
                parent = root;
            } else if (!node.isVirtual()) {
                parent.setChildrenLoaded(true);
            }
            model.insertNodeInto(node, parent, parent.getChildCount());
            if (node.getUniqueID() != null && !node.isVirtual()) {
                nodeMap.put(node.getUniqueID(), node);
            }
        }
        expandPath(new TreePath(root));
        recalculateTreeData();
        gatherVisibleNodes();
    }

    /**
     * Loads the children of a node whose children are not loaded yet, in the background: its
     * placeholder children are replaced by the nodes of the data provider.
     */
    protected void loadChildren(final AlchemistTreeNode node) {
        if (node.isChildrenLoaded() || dataProvider == null || node.getChildCount() == 0
                || !((AlchemistTreeNode) node.getChildAt(0)).isVirtual() || node.isLoading()) {
            return;
        }
        node.setLoading(true);
        loadingNodeRoot = node;
        nodeLoadTimer.start();
        putClientProperty("nodeLoading", Boolean.TRUE);
        Thread thread = new Thread(() -> {
            AlchemistTreeNode[] children = null;
            try {
                progressMonitor.reset();
                children = dataProvider.getTreeData(node, progressMonitor);
            } catch (IOException | RuntimeException e) {
                AlchemistErrorDialog.showError("Data provider exception", e);
            }
            final AlchemistTreeNode[] loaded = children;
            SwingUtilities.invokeLater(() -> {
                DefaultTreeModel model = (DefaultTreeModel) getModel();
                for (int i = node.getChildCount() - 1; i >= 0; i--) {
                    if (((AlchemistTreeNode) node.getChildAt(i)).isVirtual()) {
                        model.removeNodeFromParent((AlchemistTreeNode) node.getChildAt(i));
                    }
                }
                expandLock = true;
                if (loaded != null) {
                    for (AlchemistTreeNode child : loaded) {
                        if (child.getParentID() == null) {
                            child.setParentID(node.getUniqueID());
                        }
                    }
                    addNodes(loaded);
                }
                expandLock = false;
                node.setChildrenLoaded(true);
                node.setLoading(false);
                loadingNodeRoot = null;
                nodeLoadTimer.stop();
                expandPath(new TreePath(node.getPath()));
                recalculateTreeData();
                gatherVisibleNodes();
                repaint();
                putClientProperty("nodeLoading", Boolean.FALSE);
            });
        }, "Tree node loader");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Called after nodes were added or removed; here nothing is calculated.
     */
    protected void recalculateTreeData() {
    }

    /**
     * @return true while nodes are being added
     */
    public boolean isExpandLock() {
        return expandLock;
    }

    /**
     * Removes every node.
     */
    public void clear() {
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        AlchemistTreeNode root = (AlchemistTreeNode) model.getRoot();
        root.removeAllChildren();
        model.reload();
        nodeMap.clear();
        visibleNodesMap.clear();
        popupNode = null;
    }

    /**
     * @return the node with the id, or null
     */
    public AlchemistTreeNode getNode(String uniqueID) {
        return nodeMap.get(uniqueID);
    }

    /**
     * @return the position of the top node with the id, or -1
     */
    public int getMoleculeIndex(String uniqueID) {
        AlchemistTreeNode root = (AlchemistTreeNode) getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (uniqueID != null && uniqueID.equals(((AlchemistTreeNode) root.getChildAt(i)).getUniqueID())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the steps from the top node down to the node: for each node below the top one, its
     *         id without the id of its parent before it and without a "#n" repeat mark (for a
     *         metabolite, the code of the reaction that made it)
     */
    public String[] getNodeIDsFromRoot(AlchemistTreeNode node) {
        List<String> ids = new ArrayList<String>();
        Object[] path = node.getPath();
        for (int i = 1; i < path.length; i++) {
            if (path[i - 1] == getModel().getRoot()) {
                continue;
            }
            String id = ((AlchemistTreeNode) path[i]).getUniqueID();
            String parentId = ((AlchemistTreeNode) path[i - 1]).getUniqueID();
            if (id != null && parentId != null && id.startsWith(parentId + ".")) {
                id = id.substring(parentId.length() + 1);
            }
            if (id != null && id.indexOf('#') > 0) {
                id = id.substring(0, id.indexOf('#'));
            }
            ids.add(id);
        }
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * @return the node of the lead selection, or null
     */
    public AlchemistTreeNode getSelectedReactionNode() {
        TreePath path = getLeadSelectionPath();
        return path == null ? null : (AlchemistTreeNode) path.getLastPathComponent();
    }

    /**
     * Records the bounds of the nodes in the visible part of the tree.
     */
    public void gatherVisibleNodes() {
        visibleNodesMap.clear();
        Rectangle visible = getVisibleRect();
        for (int row = 0; row < getRowCount(); row++) {
            Rectangle bounds = getRowBounds(row);
            if (bounds != null && bounds.intersects(visible)) {
                visibleNodesMap.put((AlchemistTreeNode) getPathForRow(row).getLastPathComponent(), bounds);
            }
        }
    }

    public AlchemistProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    /**
     * @return the labels of the reaction (zone) ids
     */
    public Map<String, String> getZoneLabelMap() {
        return zoneLabelMap;
    }

    public void setZoneLabelMap(Map<String, String> map) {
        zoneLabelMap = map == null ? new HashMap<String, String>() : map;
    }

    /**
     * Shows a property of the nodes in the details popup under a label.
     */
    public void addPropertyToDetails(String property, String label) {
        detailedPropertiesMap.put(property, label);
    }

    // ---------------------------------------------------------------- exporting

    public void addExporter(MoleculeTreeExporter exporter) {
        exporters.add(exporter);
    }

    public void removeExporter(Class<? extends MoleculeTreeExporter> exporterClass) {
        exporters.removeIf(exporterClass::isInstance);
    }

    /**
     * Asks for a file in one of the exporter's formats and exports the tree to it.
     */
    public void exportTreeData(MoleculeTreeExporter exporter) {
        AlchemistFileChooserForJChem chooser = new AlchemistFileChooserForJChem(false);
        chooser.addFileFilters(exporter.getSupportedFileFilters());
        chooser.setDialogTitle(exporter.getName());
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        FileFilter filter = chooser.getFileFilter();
        String format = filter instanceof MolFileFilter ? ((MolFileFilter) filter).getFormat() : "mrv";
        try (OutputStream os = new FileOutputStream(chooser.getSelectedFile())) {
            exporter.export(this, os, format);
        } catch (IOException e) {
            AlchemistErrorDialog.showError(exporter.getFailureMessage(), e);
        }
    }

    // ---------------------------------------------------------------- selection

    /**
     * Selects every node.
     */
    public void selectAll() {
        List<TreePath> paths = new ArrayList<TreePath>();
        for (AlchemistTreeNode node : allNodes()) {
            paths.add(new TreePath(node.getPath()));
        }
        setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
    }

    /**
     * Selects the nodes not selected and deselects the selected ones.
     */
    public void invertSelection() {
        List<TreePath> paths = new ArrayList<TreePath>();
        for (AlchemistTreeNode node : allNodes()) {
            TreePath path = new TreePath(node.getPath());
            if (!isPathSelected(path)) {
                paths.add(path);
            }
        }
        setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
    }

    /**
     * Selects the nodes from the top node down to each selected node.
     */
    public void selectPath() {
        TreePath[] selected = getSelectionPaths();
        if (selected == null) {
            return;
        }
        for (TreePath path : selected) {
            for (TreePath p = path; p != null && p.getPathCount() > 1; p = p.getParentPath()) {
                addSelectionPath(p);
            }
        }
    }

    /**
     * Adds the siblings of the selected nodes to the selection.
     */
    public void selectSiblings() {
        TreePath[] selected = getSelectionPaths();
        if (selected == null) {
            return;
        }
        for (TreePath path : selected) {
            TreePath parent = path.getParentPath();
            AlchemistTreeNode parentNode = (AlchemistTreeNode) parent.getLastPathComponent();
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                AlchemistTreeNode sibling = (AlchemistTreeNode) parentNode.getChildAt(i);
                if (!sibling.isVirtual()) {
                    addSelectionPath(parent.pathByAddingChild(sibling));
                }
            }
        }
    }

    /**
     * Adds the loaded descendants of the selected nodes to the selection.
     */
    public void selectSubtree() {
        TreePath[] selected = getSelectionPaths();
        if (selected == null) {
            return;
        }
        for (TreePath path : selected) {
            Enumeration<?> e = ((AlchemistTreeNode) path.getLastPathComponent()).breadthFirstEnumeration();
            while (e.hasMoreElements()) {
                AlchemistTreeNode node = (AlchemistTreeNode) e.nextElement();
                if (!node.isVirtual()) {
                    addSelectionPath(new TreePath(node.getPath()));
                }
            }
        }
    }

    private List<AlchemistTreeNode> allNodes() {
        List<AlchemistTreeNode> nodes = new ArrayList<AlchemistTreeNode>();
        Enumeration<?> e = ((AlchemistTreeNode) getModel().getRoot()).breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            AlchemistTreeNode node = (AlchemistTreeNode) e.nextElement();
            if (node != getModel().getRoot() && !node.isVirtual()) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Expands every node; nodes not loaded load their children.
     */
    public void expandAll() {
        for (int row = 0; row < getRowCount(); row++) {
            expandRow(row);
        }
    }

    /**
     * Collapses every node below the top nodes.
     */
    public void collapseAll() {
        for (int row = getRowCount() - 1; row >= 0; row--) {
            collapseRow(row);
        }
        expandPath(new TreePath(getModel().getRoot()));
    }

    // ---------------------------------------------------------------- display settings

    private boolean getFlag(String key) {
        return Boolean.TRUE.equals(getClientProperty(key));
    }

    private void setFlag(String key, boolean value) {
        putClientProperty(key, Boolean.valueOf(value));
        repaint();
    }

    public boolean isNodeMoleculeVisible() {
        return getFlag("moleculeVisible");
    }

    public void setNodeMoleculeVisible(boolean visible) {
        setFlag("moleculeVisible", visible);
        // the rows are measured again for the structures shown or hidden, as for a zoom
        setRowHeight(1);
        setRowHeight(0);
    }

    public boolean isNodeCaptionVisible() {
        return getFlag("nodeCaptionVisible");
    }

    public void setNodeCaptionVisible(boolean visible) {
        setFlag("nodeCaptionVisible", visible);
    }

    public boolean isNodeStatusbarVisible() {
        return getFlag("statusbarVisible");
    }

    public void setNodeStatusbarVisible(boolean visible) {
        setFlag("statusbarVisible", visible);
    }

    public boolean isNodeBorderVisible() {
        return getFlag("nodeBorderVisible");
    }

    public void setNodeBorderVisible(boolean visible) {
        setFlag("nodeBorderVisible", visible);
    }

    public boolean isNodeLineVisible() {
        return getFlag("nodeLinesVisible");
    }

    /**
     * Shows or hides the lines joining the nodes.
     */
    public void setNodeLineVisible(boolean visible) {
        putClientProperty("JTree.lineStyle", visible ? "Angled" : "None");
        setFlag("nodeLinesVisible", visible);
    }

    public boolean isStepLineVisible() {
        return getFlag("stepLinesVisible");
    }

    /**
     * Shows or hides the lines separating the levels of the tree.
     */
    public void setStepLineVisible(boolean visible) {
        setFlag("stepLinesVisible", visible);
    }

    public boolean isMagnifierEnabled() {
        return getFlag("magnifierEnabled");
    }

    public void setMagnifierEnabled(boolean enabled) {
        setFlag("magnifierEnabled", enabled);
    }

    public boolean isDetailsEnabled() {
        return getFlag("detailsEnabled");
    }

    public void setDetailsEnabled(boolean enabled) {
        setFlag("detailsEnabled", enabled);
    }

    public float getZoomFactor() {
        Object zoom = getClientProperty("zoomFactor");
        return zoom instanceof Float ? (Float) zoom : 1.0f;
    }

    /**
     * Sets the size of the nodes relative to their default size.
     */
    public void setZoomFactor(float zoom) {
        putClientProperty("zoomFactor", Float.valueOf(zoom));
        // changing the row height makes the tree measure its rows again, keeping the expanded
        // nodes and the selection (a model reload collapsed the tree)
        setRowHeight(1);
        setRowHeight(0);
        repaint();
    }

    // ---------------------------------------------------------------- painting

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (isStepLineVisible()) {
            paintStepLines(g);
        }
        if (isMagnifierEnabled() && popupNode != null && popupNode.getMolecule() != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(lastMagnifierPopup.x + 5, lastMagnifierPopup.y + 11);
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, MAGNIFIER_SIZE, MAGNIFIER_SIZE);
            AlchemistMoleculePainter.drawMolecule(popupNode.getMolecule(), g2, MAGNIFIER_SIZE, MAGNIFIER_SIZE);
            g2.setColor(Color.GRAY);
            g2.drawRect(0, 0, MAGNIFIER_SIZE, MAGNIFIER_SIZE);
            g2.dispose();
        }
        paintMoleculeDataPopup(g);
    }

    private void paintStepLines(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(Color.LIGHT_GRAY);
        g2.setStroke(AlchemistGraphicsUtilities.DASHED_STROKE);
        int previous = -1;
        for (int row = 0; row < getRowCount(); row++) {
            TreePath path = getPathForRow(row);
            Rectangle bounds = getRowBounds(row);
            if (path.getPathCount() == 2 && previous >= 0) {
                g2.drawLine(0, bounds.y, getWidth(), bounds.y);
            }
            previous = row;
        }
        g2.dispose();
    }

    /**
     * Draws the details of the node under the mouse; here the values of the detailed properties.
     */
    protected void paintMoleculeDataPopup(Graphics g) {
        if (!isDetailsEnabled() || popupNode == null) {
            return;
        }
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String> e : detailedPropertiesMap.entrySet()) {
            if (popupNode.getProperty(e.getKey()) != null) {
                lines.add(e.getValue() + ": " + popupNode.getProperty(e.getKey()));
            }
        }
        if (lines.isEmpty()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        int lineHeight = g2.getFontMetrics().getHeight();
        int x = lastMagnifierPopup.x + (isMagnifierEnabled() ? MAGNIFIER_SIZE + 10 : 5);
        int y = lastMagnifierPopup.y + 11;
        g2.setColor(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
        g2.fillRect(x, y, 175, lines.size() * lineHeight + 8);
        g2.setColor(Color.BLACK);
        for (int i = 0; i < lines.size(); i++) {
            g2.drawString(lines.get(i), x + 5, y + 4 + (i + 1) * lineHeight - g2.getFontMetrics().getDescent());
        }
        g2.drawRect(x, y, 175, lines.size() * lineHeight + 8);
        g2.dispose();
    }
}
