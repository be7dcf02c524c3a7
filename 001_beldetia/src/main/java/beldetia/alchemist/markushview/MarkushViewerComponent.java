package beldetia.alchemist.markushview;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeCellRenderer;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.AlchemistBrowserLauncher;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.moleculetree.AlchemistMoleculeTree;
import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.alchemist.utils.moleculetree.TreeDataProvider;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.marvin.swing.moleculeview.RGMoleculeGraphUtils;
import beldetia.marvin.swing.moleculeview.RGroupData;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * This is the GUI used for visualizing R-group molecules. You can add molecules through
 * {@link #setMolecule(Molecule)} or {@link #setMolecules(java.util.List)} methods. They are not copied.
 * <p/>
 * <p/>
 * If you want to set up this GUI on a frame, you have to add the following lines to the end of all java-imports:<BR><BR>
 *    import javax.swing.JFrame;<BR><BR>
 * and you have to create a JFrame instance from this component, for example:<BR><BR>
 * <b>Simple creation:</b><BR>
 *    MarkushViewerComponent markushViewerComponent = new MarkushViewerComponent();<BR><BR>
 * <b>Set up a frame with this component:</b><BR>
 *         MarkushViewerComponent markushViewerComponent = new MarkushViewerComponent();<BR>
 *         JFrame markushViewerFrame = new JFrame();<BR>
 *         markushViewerFrame.getContentPane().setLayout(new GridLayout());<BR>
 *         markushViewerFrame.setTitle("Markush Viewer");<BR>
 *         markushViewerFrame.add(markushViewerComponent);<BR>
 *         markushViewerFrame.pack();<BR>
 *         markushViewerFrame.setVisible(true);<BR>
 *         markushViewerFrame.setSize(600,400);<BR><BR>
 */
public class MarkushViewerComponent extends JPanel {


    /**
     *  Icon resource path of the Markush viewer.
     */
    public static final String MARKUSH_VIEWER = "/beldetia/alchemist/images/markushviewer48.png";

    /*
    * JProperty key values.
    */

    public static final String PROPERTY_KEY_PATHS_VISIBLE = "markush_viewer_pathsVisible";
    public static final String PROPERTY_KEY_ALWAYS_SHOW_SCAFFOLD = "always_show_scaffold";
    public static final String PROPERTY_KEY_AUTO_SIZE_FRAGMENTS = "auto_size_fragments";

    public static final String PROPERTY_KEY_ATOM_PROPERTIES_VISIBLE = "atom_properties_visible";
    public static final String PROPERTY_KEY_LONE_PAIRS_VISIBLE = "lone_pairs_visible";
    public static final String PROPERTY_KEY_VALANCE_ERROR_VISIBLE = "valance_error_visible";
    public static final String PROPERTY_KEY_EZ_LABELS_VISIBLE = "ez_labels_visible";
    public static final String PROPERTY_KEY_RS_LABELS_VISIBLE = "rs_labels_visible";

    /*
    * Currently used string constants.
    */
    private static final String NO_IMPORTED_MOLECULES = "Please open an R-group molecule";
    private static final String NO_SELECTED_NODES = "Please select one or more nodes from the tree.";
    /*
    * The default value of vertical scrollbar unit-increment of scrollpane of the tree.
    */
    public static final int DEFAULT_SCROLLPANE_WITH_IMAGES_VERTICAL_SCROLLBAR_UNIT_INCREMENT = 30;
    /*
    * Data-provider strings.
    */
    private static final String MARKUSH_TREENODE_MOLECULE_ID_PROPERTY = "molID";
    private static final String MARKUSH_TREENODE_R_GROUP_ID_PROPERTY = "rGroupID";

	private static final long serialVersionUID = 2561953223042733755L;

	/**
     * Available visibilities.
     */
    public enum ImplicitHVisibilityType {
        OFF, HETERO, HETERO_AND_TERMINAL, ON;
    }

    /**
     * Data-provider class for the tree panel.
     */
    private class MarkushProvider implements TreeDataProvider<AlchemistTreeNode> {
        @Override
        public AlchemistTreeNode[] getTreeData(AlchemistTreeNode parentNode, AlchemistProgressMonitor monitor) throws IOException {
            List<AlchemistTreeNode> nodeList = new ArrayList<AlchemistTreeNode>();
            RgMolecule rootMolecule = getRootMolecule(parentNode);

            if (rootMolecule != null) {

                Molecule parentMolecule = parentNode.getMolecule();
                // Contraction is switched off only while the full graph union is read, then
                // switched back on for display.
                parentMolecule.setGUIContracted(false);
                rootMolecule.setGUIContracted(false);
                List<RGroupData> childGroups = RGMoleculeGraphUtils.getChildGroups(parentMolecule.getGraphUnion(), rootMolecule, true);
                parentMolecule.setGUIContracted(true);
                rootMolecule.setGUIContracted(true);

                // A null result from getChildGroups yields null here, not an empty array.
                if (childGroups == null) {
                    return null;
                }

                for (RGroupData childGroup : childGroups) {

                    if (childGroup.getGraphArray() == null) {
                        continue;
                    }

                    // Child IDs extend the parent ID. For example, R-group 2 under parent "0"
                    // becomes "0;2", and a nested R-group 5 below that becomes "0;2;5".
                    AlchemistTreeNode node = new AlchemistTreeNode(parentNode.getUniqueID() + ";" + childGroup.getRGroupNumber());
                    node.setParentID(parentNode.getUniqueID());

                    node.setProperty(MARKUSH_TREENODE_R_GROUP_ID_PROPERTY, Integer.toString(childGroup.getRGroupNumber()));
                    node.setProperty(MARKUSH_TREENODE_MOLECULE_ID_PROPERTY, parentNode.getProperty(MARKUSH_TREENODE_MOLECULE_ID_PROPERTY));
                    addSelectionAndTagColors(node);
                    int molID = Integer.parseInt(parentNode.getProperty(MARKUSH_TREENODE_MOLECULE_ID_PROPERTY));

                    Molecule mol = new Molecule();

                    // All member graphs of the R-group are fused into one molecule, so the node
                    // shows every member at once.
                    for (int i = 0; i < childGroup.getGraphArray().length; i++) {
                        mol.fuse(childGroup.getGraphArray()[i], false);
                    }
                    // A colored document is attached only when some atom set covers this R-group.
                    if (setNodeColor(node, molID, childGroup.getRGroupNumber())) {
                        MarkushViewerComponent.createDocumentFor(mol, getColorsFor(molID));
                    }

                    mol.setGUIContracted(true);
                    CleanUtil.arrangeComponents(mol, true, true);

                    node.setMolecule(mol.cloneMoleculeWithDocument());
                    // The caption gives the R-group number and its member count. For example,
                    // R-group 3 with 4 members shows "R3 [4]".
                    node.setProperty("DefaultNodeCaption", "R" + childGroup.getRGroupNumber() + " [" + childGroup.getGraphArray().length + "]");

                    nodeList.add(node);
                    // Ask for a dummy child.
                    AlchemistTreeNode virtual = new AlchemistTreeNode("virtual" + node.getUniqueID());
                    virtual.setParentID(node.getUniqueID());

                    // Check whether it is possible to use the virtual node.
                    mol.setGUIContracted(false);

                    if (RGMoleculeGraphUtils.hasDefinedChildGroups(mol.getGraphUnion(), rootMolecules.get(Integer.parseInt(parentNode.getProperty(MARKUSH_TREENODE_MOLECULE_ID_PROPERTY))))) {
                        nodeList.add(virtual);
                    } else {
                        // Without defined child groups the node becomes a leaf.
                        node.setAllowsChildren(false);
                    }

                    mol.setGUIContracted(true);
                }
            }

            return nodeList.toArray(new AlchemistTreeNode[nodeList.size()]);
        }

        private RgMolecule getRootMolecule(AlchemistTreeNode node) {
            return rootMolecules.get(Integer.parseInt(node.getProperty(MARKUSH_TREENODE_MOLECULE_ID_PROPERTY)));
        }
    }

    /*
    * Right panel.
    */
    private JTabbedPane detailsPane = null;

    private RGroupViewPane fragmentsPane = null;

    private JPanel fullViewPanel = null;

    private final MolPainterCommon common;

    private MarkushMoleculeFullViewPanel fullView = null;
    private MarkushNestingViewPanel nestingViewPanel = null;

    /*
    * Left panel.
    */
    private JScrollPane treeScrollPane = null;

    private JSplitPane splitPane = null;

    private JSplitPane mainSplit = null;

    private AlchemistMoleculeTree moleculeTree = null;

    /*
    * Others.
    */
    private boolean showPath = false;
    private boolean alwaysShowScaffold = true;
    private boolean autosizeFragments = true;
    public static final String MARKUSH_VIEWER_TREE_SELECTED_NODES = "selectedNodes";
    public static final String PROPERTY_KEY_IMPLICIT_H_VISIBILITY_TYPE = "implicit_H_visibility";

    private final List<RgMolecule> rootMolecules = new ArrayList<RgMolecule>();
    // For color mapping
    private Map<Integer, List<NodeColorData>> hitIndexes;

    /**
     * Keys are positions in rootMolecules. Each value holds one entry per atom set, taken in set
     * order from set 1. The color of an entry is null for a set without a color.
     */
    private Map<Integer, List<NodeColorData>> getHitIndexes() {
        if (hitIndexes == null) {
            hitIndexes = new HashMap<Integer, List<NodeColorData>>();
        }
        return hitIndexes;
    }

    /**
     * Creates and sets up a new Markush viewer GUI instance.
     */
    public MarkushViewerComponent() {
        super();
        setMinimumSize(new Dimension(250, 250));
        common = new MolPainterCommon();
        common.setAtomPropertiesVisible(true);
        // "heteroterm" is the same setting that HETERO_AND_TERMINAL selects in setImpliciHVisible.
        common.setImplicitH("heteroterm");;
        common.setValencePropertyVisible(true);
        // General error display follows the valence error flag at start.
        common.setErrorVisible(common.isValenceErrorVisible());
        common.setLigandErrorVisible(false);
        setLayout(new BorderLayout());
        add(getMainSplit(), BorderLayout.CENTER);
        // Set up empty puzzle view.
        setNoFileImportedMessage();

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                resetDividers();
            }
        });

        // Deferred because the component has no size until it is laid out. The resize listener
        // covers later changes.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                resetDividers();
            }
        });

        // showPath is false here, so this swaps the main split added above for the plain split
        // pane.
        setNestingViewVisible(isNestingViewVisible());

    }

    /**
     * Returns the internal tabbed pane.
     *
     * @return The lazily created <code>detailsPane</code>.
     */
    private JTabbedPane getDetailsPane() {
        if (detailsPane == null) {
            detailsPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
            detailsPane.addTab("Fragments", getFragmentsPane());
            detailsPane.addTab("Markush", getFullViewPanel());
        }
        return detailsPane;
    }

    /**
     * Returns the pane that contains the list of R-group fragments span by the selected JTree-node.
     *
     * @return Pane for fragments.
     */
    private RGroupViewPane getFragmentsPane() {
        if (fragmentsPane == null) {
            fragmentsPane = new RGroupViewPane(common);
        }
        return fragmentsPane;
    }

    /**
     * Returns a component that has the view of full Markush molecules corresponding to the selected JTree-nodes.
     *
     * @return Pane that has a single Markush molecule.
     */
    private JPanel getFullViewPanel() {
        if (fullViewPanel == null) {
            fullViewPanel = new JPanel(new GridLayout(1, 1));
        }
        return fullViewPanel;
    }

    /*
    * Returns the panel that contains the display of a single Markush molecule.
    */
    private MarkushMoleculeFullViewPanel getFullView() {
        if (fullView == null) {
            fullView = new MarkushMoleculeFullViewPanel(common);
        }
        return fullView;
    }

    /*
    *  Returns the panel that contains the linear nesting paths. We assume this panel is on the bottom.
    */
    private MarkushNestingViewPanel getNestingViewPanel() {
        if (nestingViewPanel == null) {
            nestingViewPanel = new MarkushNestingViewPanel();
            nestingViewPanel.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Node updates in the nesting view, such as tag changes, repaint the tree.
                    if (evt.getPropertyName() == "nodesUpdated") {
                        getMoleculeTree().repaint();
                    }
                }
            });
            nestingViewPanel.setVisible(isNestingViewVisible());
        }
        return nestingViewPanel;
    }

    /*
    * Gets the treeScrollPane for moleculeTree, which is used to show the tree of R-group molecules in
    * the left side of the GUI.
    */
    private JScrollPane getTreeScrollPane() {
        if (treeScrollPane == null) {
            treeScrollPane = new JScrollPane(getMoleculeTree());
            AdjustmentListener listener = new AdjustmentListener() {
                @Override
                public void adjustmentValueChanged(AdjustmentEvent e) {
                    // Any scroll makes the tree recompute its visible nodes.
                    getMoleculeTree().gatherVisibleNodes();
                }
            };
            treeScrollPane.getHorizontalScrollBar().addAdjustmentListener(listener);
            treeScrollPane.getVerticalScrollBar().addAdjustmentListener(listener);
            treeScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.GRAY));
        }
        return treeScrollPane;
    }

    /*
    * Gets the split pane which contains the tree of R-group molecules in the left side and the
    * information panels for selected R-group molecules in the right side.
    */
    private JSplitPane getSplitPane() {
        if (splitPane == null) {
            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
            splitPane.setLeftComponent(getTreeScrollPane());
            splitPane.setRightComponent(getDetailsPane());
        }
        return splitPane;
    }

    private JSplitPane getMainSplit() {
        if (mainSplit == null) {
            mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
            mainSplit.setBorder(BorderFactory.createEmptyBorder());
            mainSplit.setTopComponent(getSplitPane());
            mainSplit.setBottomComponent(getNestingViewPanel());
            mainSplit.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    if (!showPath) {
                        // With the paths hidden, the divider sits at the bottom so the nesting
                        // panel takes no height.
                        mainSplit.setDividerLocation(getHeight());
                    }
                }
            });
        }
        return mainSplit;
    }

    /*
    * Returns the AlchemistMoleculeTree instance, which shows the tree of the imported R-group molecules.
    */
    public AlchemistMoleculeTree getMoleculeTree() {
        if (moleculeTree == null) {
            moleculeTree = new AlchemistMoleculeTree();
            moleculeTree.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName() == "nodeLoading") {
                        // Loading events are forwarded to wake the expansion thread.
                        loading(evt);
                    }
                }
            });

            moleculeTree.setDataProvider(new MarkushProvider());

            // Adjust view settings.
            moleculeTree.setNodeMoleculeVisible(false);
            moleculeTree.setNodeLineVisible(true);
            moleculeTree.setNodeBorderVisible(true);
            moleculeTree.setNodeCaptionVisible(true);
            moleculeTree.setStepLineVisible(false);
            moleculeTree.putClientProperty("AlchemistTreeView_BorderType", AlchemistTreeView.BorderType.CUSTOM);
            // Setup rendering properties.
            moleculeTree.putClientProperty("bracketOnFocus", true);

            ((AlchemistMoleculeTreeCellRenderer) moleculeTree.getCellRenderer()).setDispOpts(common.getDispopts());
            ((AlchemistMoleculeTreeCellRenderer) moleculeTree.getCellRenderer()).setDispOptsExt(common.getDispoptsExt());

            // Focus brackets are switched off again after the renderer is set up.
            moleculeTree.putClientProperty("bracketOnFocus", false);
            moleculeTree.addTreeSelectionListener(new TreeSelectionListener() {
                @Override
                public void valueChanged(TreeSelectionEvent e) {
                    changeTreeNodeSelectionDependentComponents();
                }
            });
        }
        return moleculeTree;
    }

    /*
    * This container class represents the pair of color and the indexes to which this color can signal.
    * Only one color can be on an atom based on its index.
    */
    private class NodeColorData {

        private Color color;
        private Set<Integer> atomIndexes;

        public NodeColorData(Color color, Set<Integer> indexes) {
            // The set is required and a null set throws IllegalArgumentException. The color may be
            // null.
            if (indexes != null) {
                this.color = color;
                this.atomIndexes = indexes;
            } else {
                throw new IllegalArgumentException();
            }
        }

        public NodeColorData(Color color) {
            this(color, new HashSet<Integer>());
        }

        public Color getColor() {
            return color;
        }

        public Set<Integer> getAtomIndexes() {
            return atomIndexes;
        }
    }

    /**
     * Sets the horizontal split to 50% of the width and, if the nesting view is visible,
     * the vertical split to 75% of the height of MarkushViewerComponent.
     */
    private void resetDividers() {
        // For example, a width of 800 puts the divider at 400, and a height of 600 puts the
        // vertical one at 450.
        getSplitPane().setDividerLocation((int) (getWidth() * 0.5));
        if (isNestingViewVisible()) {
            mainSplit.setDividerLocation((int) (getHeight() * 0.75));
        }
    }

    /**
     * Add new imported Markush molecule to the imported molecules list, and wraps the molecule if it is not a Markush one already.
     *
     * @param m add a new molecule to the collection.
     */
    private void addOrWrapMolecule(Molecule m) {
        RgMolecule rgMol;
        // If already a real Markush molecule, then no need to wrap it.
        if (isRealRGMolecule(m)) {
            rgMol = (RgMolecule) m;
            // checkMoleculeHits must run before rootMolecules.add below, because it keys the hit
            // map by rootMolecules.size(), which at this point equals the index this molecule is
            // about to get.
            checkMoleculeHits(m);
        } else {
            rgMol = new RgMolecule();
            rgMol.setRoot(m);
            // Reset atom set information only if the document has more than one atom set.
            if (m.getDocument() != null && m.getDocument().getAtomSetSize() > 1) {
                // The set numbers are reset only when the document holds more than one atom set.
                rgMol.setAtomSetSeqs(0);
            }
        }
        rootMolecules.add(rgMol);
    }

    /*
    * Stores the atom set colors of the molecule for coloring the tree nodes.
    */
    private void checkMoleculeHits(Molecule m) {
        MDocument doc = m.getDocument();
        // With fewer than two atom sets only the default set 0 exists, so there is nothing to
        // color.
        if ((doc == null) || (doc.getAtomSetSize() < 2)) {
            return;
        }
        // The key is the position the molecule will take in rootMolecules, so tree nodes can look
        // up colors by their molID property.
        getHitIndexes().put(rootMolecules.size(), new ArrayList<NodeColorData>());
        // Set 0 is the default set and gets no color entry.
        for (int i = 1; i < doc.getAtomSetSize(); i++) {
            Color c = doc.getAtomSetColor(i);
            getHitIndexes().get(rootMolecules.size()).add(new NodeColorData(c));
        }
        // Collect hit indexes for all R-groups.
        collectHits((RgMolecule) m);
    }

    /**
     * Records for each atom set color the R-groups that contain atoms of that set.
     *
     * @param markush The markush molecule whose atoms are checked.
     */
    private void collectHits(RgMolecule markush) {
        // don't forget to remove previous (wrong) values
        List<NodeColorData> current = getHitIndexes().get(rootMolecules.size());
        for (MolAtom atom : markush.getAtomArray()) {
            // Set 1 maps to list index 0. Atoms in set 0 give -1 and are skipped.
            int index = atom.getSetSeq() - 1;
            if (index >= 0) {
                int rGroupNumber = findRGroupIndexOf(atom, markush);
                // -2 means the atom is neither in the root nor in any R-group member. -1, the root
                // scaffold, is kept as a key.
                if (rGroupNumber > -2) {
                    boolean found = false;
                    // The loop drops the R-group from the first later set that holds it, then
                    // files it under this atom's set. getNodeColor takes the first set in list
                    // order that holds an R-group, so lower set numbers win.
                    for (int i = index + 1; (i < current.size()) && (!found); i++) {
                        found = current.get(i).getAtomIndexes().remove(rGroupNumber);
                    }
                    current.get(index).getAtomIndexes().add(rGroupNumber);
                }
            }
        }
    }

    /**
     * Searches for which R-group index an atom element refers to in a markush molecule.
     *
     * @param match  An atom to need to caclualte the index for.
     * @param markush The markush molecule where the index is taken from.
     * @return -2 if outside, -1 if in root, other index for real R-group.
     */
    private int findRGroupIndexOf(MolAtom match, RgMolecule markush) {
        int index = -2;
        for (MolAtom currentAtom : markush.getRootG().getAtomArray()) {
            // Atoms are matched by identity, not by equality.
            if (currentAtom == match) {
                index = -1;
            }
        }
        if (index == -2) {
            int top = markush.getRgroupCount();
            boolean found = false;
            for (int i = 0; (i < top) && (!found); i++) {
                for (int j = 0; (j < markush.getRgroupMemberCount(i)) && (!found); j++) {
                    for (MolAtom atom : markush.getRgroupMember(i, j).getAtomArray()) {
                        if (atom == match) {
                            // The stored value is the R-group ID, not the loop position i, to
                            // match the IDs used on tree nodes.
                            index = markush.getRgroupId(i);
                            found = true;
                            // The break only leaves the atom loop. The found flag stops the two
                            // outer loops.
                            break;
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * This method is used for adding more than one molecules at once. The preview GUI will not
     * create copies of these molecules but uses instances itself. For non-Markush molecules a
     * Markush wrapper will be created.
     *
     * @param moleculeList The list of imported molecules.
     * @see RgMolecule
     * @see Molecule
     */
    public void setMolecules(List<Molecule> moleculeList) {
        // Clean old data, reset puzzle view.
        getMoleculeTree().clear();
        getMoleculeTree().repaint();
        rootMolecules.clear();
        getHitIndexes().clear();
        // Store the molecules, wrapping non-Markush ones.
        for (Molecule molecule : moleculeList) {
            addOrWrapMolecule(molecule);
        }
        // Tree nodes are built later on the event thread. An empty list ends in the no-file
        // message.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                setImportedMolecules();
            }
        });
    }

    /**
     * This method is used for setting the imported molecule.Only use this method instead of
     * setMolecules(List<Molecule>) when you have only ONE molecule to import.The preview GUI will not
     * create a copy of this molecule but will use the instance itself. For non-Markush molecules, a
     * Markush molecule will be created.
     *
     * @param molecule molecule to be imported.
     * @see Molecule
     */
    public void setMolecule(Molecule molecule) {
        List<Molecule> moleculeList = new ArrayList<Molecule>();
        moleculeList.add(molecule);
        setMolecules(moleculeList);
    }

    /*
    * AlchemistMoleculeTree's properties for selection.
    */
    private void addSelectionAndTagColors(AlchemistTreeNode node) {
        node.setProperty("SelectedBorderColor", "#ffbbbb");
        node.setProperty("TaggedBorderColor", "#ff0000");
    }

    /*
    * Add the imported Markush molecules to the tree and bottom pane.
    */
    private void setImportedMolecules() {
        List<AlchemistTreeNode> nodeList = new ArrayList<AlchemistTreeNode>();
        boolean successfulTreeBuild = false;

        for (int i = 0; i < rootMolecules.size(); i++) {

            // The flag turns true only when at least one molecule exists, so an empty list takes
            // the no-file branch.
            if (!successfulTreeBuild) {
                successfulTreeBuild = true;
            }

            // The node ID is the list position as a string. It matches the molID property that
            // child IDs extend.
            AlchemistTreeNode node = new AlchemistTreeNode(Integer.toString(i));
            // Set node properties.
            node.setProperty(MARKUSH_TREENODE_MOLECULE_ID_PROPERTY, Integer.toString(i));
            // -1 marks the root scaffold node.
            node.setProperty(MARKUSH_TREENODE_R_GROUP_ID_PROPERTY, Integer.toString(-1));
            addSelectionAndTagColors(node);

            // The root is cloned so the colored document is not attached to the stored molecule.
            Molecule nodeRoot = rootMolecules.get(i).getRoot().cloneMolecule();
            if (setNodeColor(node, i, -1)) {
                createDocumentFor(nodeRoot, getColorsFor(i));
            }
            nodeRoot.setGUIContracted(true);
            node.setMolecule(nodeRoot);
            node.setProperty("DefaultNodeCaption",
                    MoleculeTitleUtils.createSimpleMarkushTitle(rootMolecules.get(i).getName(), i + 1, -1));
            nodeList.add(node);

            // Check whether this molecule can be used to create new nested molecules.
            if (isRealRGMolecule(rootMolecules.get(i))) {
                AlchemistTreeNode virtual = new AlchemistTreeNode("virtual" + node.getUniqueID());
                virtual.setParentID(node.getUniqueID());
                nodeList.add(virtual);
            } else {
                node.setAllowsChildren(false);
            }
        }

        // Prepare left side for the preview.
        if (successfulTreeBuild) {
            getMoleculeTree().addNodes(nodeList.toArray(new AlchemistTreeNode[nodeList.size()]));
            expandTree();
            setupMoleculeFullView();
            setNoNodeSelectedMessage();
            // This method also updates components on the bottom left side of GUI.
            changeTreeNodeSelectionDependentComponents();
            getMoleculeTree().requestFocus();
        } else {
            setNoFileImportedMessage();
            getMoleculeTree().clear();
        }
    }

    private boolean setNodeColor(AlchemistTreeNode node, int moleculeID, int rGroupNumber) {
        Color color = getNodeColor(moleculeID, rGroupNumber);
        if (color != null) {
            // The mask keeps only the 24 RGB bits, dropping alpha. For example, opaque red
            // 0xFFFF0000 is stored as "16711680".
            node.setProperty("CustomBorderColor", String.valueOf((color.getRGB() & (16777215))));
            return true;
        }
        return false;
    }

    private Color getNodeColor(int moleculeID, int rGroupID) {
        List<NodeColorData> current = getHitIndexes().get(moleculeID);
        if ((current != null) && (!current.isEmpty())) {
            for (NodeColorData data : current) {
                if (data.getAtomIndexes().contains(rGroupID)) {
                    return data.getColor();
                }
            }
        } else {
            return null;
        }
        return null;
    }

    private Color[] getColorsFor(int molID) {
        Color[] colors = null;
        List<NodeColorData> current = getHitIndexes().get(molID);
        if ((current != null) && (!current.isEmpty())) {
            colors = new Color[current.size()];
            for (int i = 0; i < current.size(); i++) {
                colors[i] = current.get(i).getColor();
            }
        }
        return colors;
    }

    private Integer getColorIndex(int moleculeID, int rGroupID, Color[] colors) {
        if (colors == null) {
            return null;
        }
        Color match = getNodeColor(moleculeID, rGroupID);
        for (int i = 0; i < colors.length; i++) {
            // Identity comparison is enough because both colors and match come from the same
            // NodeColorData instances. No match, or no color for the R-group, gives null.
            if ((match != null) && (colors[i] == match)) {
                return i;
            }
        }
        return null;
    }

    private void setupMoleculeFullView() {
        getFullView().setMoleculeComboBoxModelContent(null);
        getFullView().setMoleculeComboBoxModelContent(rootMolecules);
        getFullViewPanel().removeAll();
        getFullViewPanel().add(getFullView());
        getFullView().repaint();
        getFullView().validate();
    }

    private void setNoNodeSelectedMessage() {
        // Dont't set the scaffold message if scaffolds are allowed.
        if (!isAlwaysShowScaffold()) {
            getFragmentsPane().resetContent(new JLabel(NO_SELECTED_NODES, SwingConstants.CENTER));
        } else {
            getFragmentsPane().resetContent(null);
        }
        getNestingViewPanel().resetLinears(new JLabel(NO_SELECTED_NODES, SwingConstants.CENTER));
    }

    private void setNoFileImportedMessage() {
        getFragmentsPane().resetContent(new JLabel(NO_IMPORTED_MOLECULES, SwingConstants.CENTER));
        getNestingViewPanel().resetLinears(new JLabel(NO_IMPORTED_MOLECULES, SwingConstants.CENTER));
        getFullViewPanel().removeAll();
        getFullViewPanel().add(new JLabel(NO_IMPORTED_MOLECULES, SwingConstants.CENTER));
    }

    private void changeTreeNodeSelectionDependentComponents() {
        // The selection is read before the panels are reset to their placeholder messages.
        TreePath[] paths = getMoleculeTree().getSelectionPaths();
        // Tags from the previous nesting view are cleared before it is rebuilt.
        unTagNodes();
        if (rootMolecules.isEmpty()) {
            setNoFileImportedMessage();
        } else {
            setNoNodeSelectedMessage();
        }
        // This is null when no molecules are loaded. It is only indexed inside the selection
        // branch, which needs loaded molecules.
        List<Set<Integer>> rGroupselectionList = createRgroupsList();
        List<JPanel> linears = new ArrayList<JPanel>();
        List<AlchemistTreeNode> nodes = new ArrayList<AlchemistTreeNode>();
        Integer focusOn = null;

        if (paths != null) {
            // Make sure of sorting of selected nodes (need in bottom panel)
            Arrays.sort(paths, new MarkushTreePathComparator());
            getFragmentsPane().resetContent(null);
            getNestingViewPanel().resetLinears(null);
            getDetailsPane().repaint();
            getDetailsPane().invalidate();
            // For sake of adding scaffold part
            int molID = -1;
            for (TreePath currentPath : paths) {
                List<Integer> pathGroupNumbers = new ArrayList<Integer>();
                AlchemistTreeNode node = (AlchemistTreeNode) currentPath.getLastPathComponent();
                nodes.add(node);
                int tempMolID = Integer.parseInt(node.getProperty(MARKUSH_TREENODE_MOLECULE_ID_PROPERTY));
                int rGroupID = Integer.parseInt(node.getProperty(MARKUSH_TREENODE_R_GROUP_ID_PROPERTY));
                if (molID != tempMolID) {
                    molID = tempMolID;
                    // A selected root node (-1) gets no separate scaffold here.
                    if (rGroupID != -1) {
                        Color[] colors = getColorsFor(molID);
                        getFragmentsPane().addScaffold(molID, rootMolecules.get(molID), isAutosizeFragments(), isAlwaysShowScaffold(), colors, getColorIndex(molID, -1, colors));
                    }
                }
                // Lazy loading counts node 0 as root, we count it as node 1. Don't count it again if it is a root at the end!
                if (currentPath.getPath().length > 2) {
                    for (int j = 2; j < currentPath.getPath().length; j++) {
                        pathGroupNumbers.add(Integer.parseInt(((AlchemistTreeNode) currentPath.getPath()[j]).getProperty(MARKUSH_TREENODE_R_GROUP_ID_PROPERTY)));
                    }
                }
                Color[] colors = getColorsFor(molID);
                Integer index = getColorIndex(molID, rGroupID, colors);
                linears.add(MarkushLinearViewFactory.createMarkushLinearView(molID, rootMolecules.get(molID), pathGroupNumbers, common.getDispopts(), common.getDispoptsExt(), colors));
                pathGroupNumbers.clear();
                getFragmentsPane().addDefinitions(molID, rGroupID, rootMolecules.get(molID), isAutosizeFragments(), colors, index);
                // After sorting, the first selected path decides which molecule the full view
                // focuses on.
                if (focusOn == null) {
                    focusOn = molID;
                }
                rGroupselectionList.get(molID).add(rGroupID);
            }
        } else if ((rootMolecules != null) && (!rootMolecules.isEmpty())) {
            getFragmentsPane().resetContent(null);
            for (int k = 0; k < rootMolecules.size(); k++) {
                Color[] colors = getColorsFor(k);
                getFragmentsPane().addScaffold(k, rootMolecules.get(k), isAutosizeFragments(), isAlwaysShowScaffold(), colors, getColorIndex(k, -1, colors));
            }
            if (!isAlwaysShowScaffold()) {
                getFragmentsPane().switchLabelWithContent(false, NO_SELECTED_NODES);
            }
        }

        // Update the nesting view with the selected paths.
        if (!linears.isEmpty() && !nodes.isEmpty() && nodes.size() == linears.size()) {
            getNestingViewPanel().setContent(linears, nodes);
        }
        getNestingViewPanel().repaint();
        getNestingViewPanel().validate();

        getFullView().setSelectedIndex(focusOn);
        getFullView().setSelectedRGroups(rGroupselectionList);
        getFullView().repaint();
        getFullView().revalidate();

    }

    private void unTagNodes() {
        if ((getNestingViewPanel().getNodes() != null) && (!getNestingViewPanel().getNodes().isEmpty())) {
            for (AlchemistTreeNode node : getNestingViewPanel().getNodes()) {
                if (node != null) {
                    node.setTagged(false);
                }
            }
        }
    }

    private List<Set<Integer>> createRgroupsList() {
        if ((rootMolecules != null) && (!rootMolecules.isEmpty())) {
            List<Set<Integer>> selectionList = new ArrayList<Set<Integer>>();
            for (int i = 0; i < rootMolecules.size(); i++) {
                selectionList.add(new HashSet<Integer>());
            }
            return selectionList;
        }
        return null;
    }

    public boolean isNestingViewVisible() {
        return showPath;
    }

    /**
     * Creates MDocument object for a given <code>Molecule</code>.
     * @param molecule molecule that gets a MDocument
     * @param colors already calculated colors for internal usage.
     * @return created MDocument.
     */
    public static MDocument createDocumentFor(Molecule molecule, Color[] colors) {
        MDocument doc = new MDocument(new Molecule[]{molecule});
        if (colors != null) {
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] != null) {
                    // Array index i goes to atom set i + 1, mirroring checkMoleculeHits, which
                    // starts at set 1.
                    doc.setAtomSetRGB(i + 1, colors[i].getRGB());
                }
            }
        }
        return doc;
    }

    public void setNestingViewVisible(boolean visible) {
        boolean oldValue = isNestingViewVisible();
        showPath = visible;
        getNestingViewPanel().setVisible(visible);
        if (visible) {
            // The panes are swapped only on a change from hidden to shown. Otherwise just the
            // divider is reset.
            if (!oldValue) {
                remove(getSplitPane());
                getMainSplit().setTopComponent(getSplitPane());
                add(getMainSplit());
            }
            getMainSplit().setDividerLocation((int) (getHeight() * 0.75));
            repaint();
            validate();
        } else {
            // When hidden, the split pane sits directly in this component, without the vertical
            // split.
            remove(getMainSplit());
            add(getSplitPane());
            repaint();
            validate();
        }
        getMainSplit().validate();

        firePropertyChange(PROPERTY_KEY_PATHS_VISIBLE, oldValue, visible);
    }

    public void setNodeLineVisible(boolean newValue) {
        boolean oldValue = isNodeLineVisible();
        getMoleculeTree().setNodeLineVisible(newValue);
        firePropertyChange("nodeLinesVisible", oldValue, newValue);
    }

    public boolean isNodeLineVisible() {
        return getMoleculeTree().isNodeLineVisible();
    }

    public void setStepLineVisible(boolean newValue) {
        boolean oldValue = isStepLineVisible();
        getMoleculeTree().setStepLineVisible(newValue);
        firePropertyChange("stepLinesVisible", oldValue, newValue);
    }

    public boolean isStepLineVisible() {
        return getMoleculeTree().isStepLineVisible();
    }

    public void setNodeMoleculeVisible(boolean newValue) {
        boolean oldValue = isNodeMoleculeVisible();
        getMoleculeTree().setNodeMoleculeVisible(newValue);
        if (newValue) {
            // Rows with images are tall, so a fixed step of 30 pixels is used. Otherwise the
            // tree's own increment applies.
            getTreeScrollPane().getVerticalScrollBar().setUnitIncrement(DEFAULT_SCROLLPANE_WITH_IMAGES_VERTICAL_SCROLLBAR_UNIT_INCREMENT);
        } else {
            getTreeScrollPane().getVerticalScrollBar().setUnitIncrement(getMoleculeTree().getScrollableUnitIncrement(getTreeScrollPane().getBounds(), SwingConstants.VERTICAL, 0));
        }
        getMoleculeTree().repaint();
        getMoleculeTree().invalidate();
        firePropertyChange("moleculeVisible", oldValue, newValue);
    }

    public boolean isNodeMoleculeVisible() {
        return getMoleculeTree().isNodeMoleculeVisible();
    }

    public void setAlwaysShowScaffold(boolean newValue) {
        boolean oldValue = isAlwaysShowScaffold();
        alwaysShowScaffold = newValue;
        firePropertyChange(MarkushViewerComponent.PROPERTY_KEY_ALWAYS_SHOW_SCAFFOLD, oldValue, newValue);
        // Only the automatically added scaffold panels are shown or hidden. Nothing happens if the
        // value did not change.
        if ((newValue != oldValue) && (getFragmentsPane().getRViews() != null) && (!getFragmentsPane().getRViews().isEmpty()) && (getFragmentsPane().getAutoScaffoldIndexes() != null) && (!getFragmentsPane().getAutoScaffoldIndexes().isEmpty())) {
            for (int index : getFragmentsPane().getAutoScaffoldIndexes()) {
                JPanel panel = getFragmentsPane().getRViews().get(index).getPanel();
                panel.setVisible(newValue);
                // If there is molecule pane, then rearrange coordinates of
                // molecules in it as it was autoscaffold.
                for (MoleculeViewComponent definition : getFragmentsPane().getRViews().get(index).getFragments()) {
                    definition.centerize();
                    definition.repaint();
                    Dimension tempDim = definition.getSize();
                    // Setting a different size and then the old one forces a real size change.
                    // Resetting the same size alone would not count as a resize, so the view would
                    // not lay itself out again.
                    definition.setSize(100, 100);
                    definition.setSize(tempDim);
                }
                panel.invalidate();
            }
            getFragmentsPane().getViewport().validate();
            getFragmentsPane().getViewport().repaint();
        }
        // With molecules loaded but nothing selected, the placeholder label and the scaffolds
        // trade places.
        if ((rootMolecules != null) && (!rootMolecules.isEmpty()) && (getMoleculeTree().getSelectionCount() == 0) && (oldValue != newValue)) {
            getFragmentsPane().switchLabelWithContent(newValue, NO_SELECTED_NODES);
        }
    }

    public boolean isAlwaysShowScaffold() {
        return alwaysShowScaffold;
    }

    public void setAutosizeFragments(boolean newValue) {
        boolean oldValue = isAutosizeFragments();
        autosizeFragments = newValue;
        firePropertyChange(MarkushViewerComponent.PROPERTY_KEY_AUTO_SIZE_FRAGMENTS, oldValue, newValue);
        if ((newValue != oldValue) && (getFragmentsPane().getRViews() != null) && (!getFragmentsPane().getRViews().isEmpty())) {
            for (RGroupFragmentView view : getFragmentsPane().getRViews()) {
                // Height follows the preferred or the default height. Width is left to the layout.
                view.getPanel().setPreferredSize(new Dimension(0, newValue ? view.getPreferredHeight() : view.getDefaultHeight()));
                view.getPanel().invalidate();
                view.getPanel().setMaximumSize(new Dimension(Integer.MAX_VALUE, newValue ? view.getPreferredHeight() : view.getDefaultHeight()));
                view.getPanel().invalidate();
            }
            getFragmentsPane().getMainPanel().validate();
            getFragmentsPane().getMainPanel().repaint();
        }
    }

    public boolean isAutosizeFragments() {
        return autosizeFragments;
    }

    public void collapseTree() {
        getMoleculeTree().collapseAll();
        getMoleculeTree().repaint();
        getMoleculeTree().invalidate();
    }

    private volatile boolean cancelled = false;
    private volatile Thread loadingThread;

    public void expandTree() {
        if ((getMoleculeTree().getRowCount() == 0)) {
            return;
        }
        // A running loader is cancelled and woken first, so only the newest expansion walks the
        // tree.
        if (loadingThread != null) {
            synchronized (loadingThread) {
                if ((loadingThread != null) && (loadingThread.isAlive())) {
                    cancelled = true;
                    loadingThread.notify();
                }
            }
        }
        final AlchemistMoleculeTree tree = getMoleculeTree();
        // This expands what is already loaded. The thread then expands the unloaded nodes one at a
        // time, each after the previous load has finished.
        tree.expandAll();
        loadingThread = new Thread() {
            @Override
            public void run() {
                // The flag is reset at thread start, after the older loader has been told to stop.
                cancelled = false;
                List<TreePath> paths = new ArrayList<TreePath>();
                for (int i = 0; i < tree.getRowCount(); i++) {
                    TreePath path = tree.getPathForRow(i);
                    AlchemistTreeNode node = ((AlchemistTreeNode) path.getLastPathComponent());
                    if (!node.isLeaf() && !node.isChildrenLoaded()) {
                        paths.add(path);
                    }
                }
                for (final TreePath path : paths) {
                    // Expansion runs on the event thread. The loader only collects paths and
                    // waits.
                    synchronized (Thread.currentThread()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            tree.expandPath(path);
                            tree.repaint();
                            tree.invalidate();
                        }
                    });
                    try {
                        // Wait until the node has finished loading or the expansion is cancelled.
                        synchronized (Thread.currentThread()) {
                            // The thread waits on its own Thread object, which is the same monitor
                            // that loading() and a new expandTree() call notify through
                            // loadingThread.
                            if (!((AlchemistTreeNode) path.getLastPathComponent()).isChildrenLoaded()) {
                                Thread.currentThread().wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        // will continue
                        if (cancelled || (loadingThread != this)) {
                            return;
                        }
                        continue;
                    } finally {
                        // This is checked after every wake-up, so a cancelling expandTree() call
                        // stops this loader before it queues another expansion.
                        if (cancelled || (loadingThread != this)) {
                            return;
                        }
                    }
                    }
                }
            }
        };
        loadingThread.start();
    }

    private void loading(PropertyChangeEvent event) {
        // A nodeLoading event with the value FALSE marks the end of one node load and wakes the
        // loader so it expands the next pending path.
        if ((event.getNewValue() == Boolean.FALSE) && (loadingThread != null) && (loadingThread.isAlive())) {
            synchronized (loadingThread) {
                loadingThread.notify();
            }
        }
    }

    /**
     * Checks whether the molecule is an RgMolecule with relevant content in it.
     *
     * @param molecule The molecule which has to be checked whether it is a real RgMolecule.
     * @return True if molecule is a real RgMolecule, false if not.
     */
    public static boolean isRealRGMolecule(Molecule molecule) {
        // A molecule counts only if it is an RgMolecule with at least one R-group whose root has
        // defined child groups. A plain Molecule is always false.
        return ((molecule instanceof RgMolecule) && (((RgMolecule) molecule).getRgroupCount() > 0) && (RGMoleculeGraphUtils.hasDefinedChildGroups(((RgMolecule) molecule).getRootG(), (RgMolecule) molecule)));
    }

    public boolean isAtomPropertiesVisible() {
        return common.isAtomPropertiesVisible();
    }

    public boolean isLonePairsVisible() {
        return common.areLonePairsVisible();
    }

    public boolean isValanceErrorVisible() {
        return common.isValenceErrorVisible();
    }

    public void toggleAtomPropertiesVisible() {
        common.setAtomPropertiesVisible(!isAtomPropertiesVisible());
        refreshDisplaySettings();
        // The event is fired after the change, so the old value is the negation of the current
        // one.
        firePropertyChange(PROPERTY_KEY_ATOM_PROPERTIES_VISIBLE, !isAtomPropertiesVisible(), isAtomPropertiesVisible());
    }

    public void toggleLonePairsVisible() {
        common.setLonePairsAutoCalc(!isLonePairsVisible());
        common.setLonePairsVisible(!isLonePairsVisible());
        refreshDisplaySettings();
        firePropertyChange(PROPERTY_KEY_LONE_PAIRS_VISIBLE, !isLonePairsVisible(), isLonePairsVisible());
    }

    public void toggleValanceErrorVisible() {
        common.setErrorVisible(!isValanceErrorVisible());
        common.setValenceErrorVisible(!isValanceErrorVisible());
        refreshDisplaySettings();
        firePropertyChange(PROPERTY_KEY_VALANCE_ERROR_VISIBLE, !isValanceErrorVisible(), isValanceErrorVisible());
    }

    public void toggleEZLabelsVisible() {
        common.setEzVisible(!isEZLabelsVisible());
        refreshDisplaySettings();
        firePropertyChange(PROPERTY_KEY_EZ_LABELS_VISIBLE, !isEZLabelsVisible(), isEZLabelsVisible());
    }

    public boolean isEZLabelsVisible() {
        return common.isEzVisible();
    }

    public void toggleRSLabelsVisible() {
        // Chirality support becomes 0 when the labels are visible, otherwise 2. Only 2 counts as
        // visible.
        common.setChiralitySupport(isRSLabelsVisible() ? 0 : 2);
        refreshDisplaySettings();
        firePropertyChange(PROPERTY_KEY_RS_LABELS_VISIBLE, !isRSLabelsVisible(), isRSLabelsVisible());
    }

    public boolean isRSLabelsVisible() {
        return common.getChiralitySupport() == 2;
    }

    private void refreshDisplaySettings() {
        ((AlchemistMoleculeTreeCellRenderer) getMoleculeTree().getCellRenderer()).setDispOpts(common.getDispopts());
        ((AlchemistMoleculeTreeCellRenderer) getMoleculeTree().getCellRenderer()).setDispOptsExt(common.getDispoptsExt());
        for (RGroupFragmentView view : getFragmentsPane().getRViews()) {
            for (MoleculeViewComponent comp : view.getFragments()) {
                comp.setDisplayOptions(common.getDispopts(), common.getDispoptsExt());
            }
        }
        getFullView().setMolPainterCommon(common);
        invalidate();
        repaint();
    }

    public void setImpliciHVisible(ImplicitHVisibilityType type) {
        String old = common.getImplicitH();
        switch (type) {
            case OFF:
                common.setImplicitH("off");
                break;
            case HETERO:
                common.setImplicitH("hetero");
                break;
            case ON:
                common.setImplicitH("all");
                break;
            // HETERO_AND_TERMINAL ends up here.
            default:
                common.setImplicitH("heteroterm");
                break;
        }
        refreshDisplaySettings();
        firePropertyChange(PROPERTY_KEY_IMPLICIT_H_VISIBILITY_TYPE, old, common.getImplicitH());
    }

    public boolean isImplicitHVisibilityEquals(ImplicitHVisibilityType type) {
        switch (type) {
            case OFF:
                return common.getImplicitH() == "off";
            case HETERO:
                return common.getImplicitH() == "hetero";
            case ON:
                return common.getImplicitH() == "all";
            default:
                return common.getImplicitH() == "heteroterm";
        }
    }

    public void showHelp() {
        // Falls back to the online documentation if no local copy is found.
        try {
            ExternalFileLoader loader = new ExternalFileLoader("doc/user/markush_viewer.html");
            // Two local copies of the help page are tried before the online page.
            if (loader.getFileOutJar() != null) {
                AlchemistBrowserLauncher.launchBrowser((new File(loader.getFileOutJar())).toURI().toURL().toString());
            } else {
                loader = new ExternalFileLoader("../../jchem/jchemsite/doc/user/markush_viewer.html");
                if (loader.getFileOutJar() != null) {
                    AlchemistBrowserLauncher.launchBrowser((new File(loader.getFileOutJar())).toURI().toURL().toString());
                } else {
                    AlchemistBrowserLauncher.launchBrowser("http://www.docs.example/doc/user/markush_viewer.html");
                }
            }
        } catch (Exception e) {
            // Any failure falls back to the online page. A failure there is ignored.
            try {
                AlchemistBrowserLauncher.launchBrowser("http://www.docs.example/doc/user/markush_viewer.html");
            } catch (Exception ex) {
            }
        }
    }

}
