/*
 * Shows a metabolite tree in a scroll pane, with a vertical route view below it that lists the
 * molecules on the path to the selected node. To the right, a card panel shows either the major or
 * the final metabolite list, above a corner view of one molecule. Nodes come from a data provider
 * loaded on a background thread, or, with an interactive provider, through addSubstrate,
 * updateSubstrate and removeSubstrate. After each structural change, recalculateTreeData rebuilds
 * both metabolite lists on another background thread. synchTreeSelectionWithLinearView mirrors the
 * selection between the tree and the linear views. Most display settings live as client properties
 * on the inner tree, whose property changes the panel fires again as its own.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLinearMoleculeView;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.moleculetree.AlchemistMoleculeTree;
import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.alchemist.utils.moleculetree.MoleculeTreeExporter;
import beldetia.alchemist.utils.moleculetree.TreeDataProvider;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.metabolizer.MetabolizerCalculator;
import beldetia.metabolizer.MetabolizerException;
import beldetia.metabolizer.MetabolizerUtilities;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Most public accessors forward to the inner tree. The panel also overrides getBackground,
 * setBackground and the mouse, key and tree-expansion listener methods, so a caller that registers
 * on the panel is in fact registering on the tree.
 */
public class AlchemistTreeView extends JPanel {

    /**
     * exportTree fills the %s with the file's absolute path through replaceFirst, not
     * String.format.
     */
    private static final String EXPORT_FILE_EXISTS       = "The selected file '%s' already exists.\n"
                                                         + "Do you want to overwrite?";
    private static final String EXPORT_FILE_EXISTS_TITLE = "File already exists";

    @Deprecated
    public static final String  PROPERTY_KEY_TREE_ZOOM_FACTOR        = "zoomFactor";

    @Deprecated
    public static final String  PROPERTY_KEY_NODE_IS_LOADING         = "nodeLoading";

    /**
     * exportTree reads this key from the state to pick the chooser's starting directory, and saves
     * the chooser's directory under it after each dialog.
     */
    public static final String  PROPERTY_KEY_LAST_EXPORT_PATH        = "AlchemistTreeView_LastExportPath";

    @Deprecated
    public static final String  PROPERTY_KEY_SHOW_NODE_CAPTION       = "nodeCaptionVisible";

    /**
     * Holds a NodeCaptionDataType as a client property of the inner tree, set to SYNTHESISCODE
     * during initialize.
     */
    public static final String  PROPERTY_KEY_NODE_CAPTION_DATA       = "AlchemistTreeView_NodeCaptionData";

    @Deprecated
    public static final String  PROPERTY_KEY_SHOW_MOLECULE           = "moleculeVisible";

    @Deprecated
    public static final String  PROPERTY_KEY_MAGNIFIER_MODE          = "magnifierEnabled";

    @Deprecated
    public static final String  PROPERTY_KEY_DETAILED_MODE           = "detailsEnabled";

    /**
     * Used only as the event name; the value itself is kept in the frameTitlesVisible field, not
     * as a client property.
     */
    public static final String  PROPERTY_KEY_SHOW_FRAME_TITLES       = "AlchemistTreeView_ShowFrameTitles";

    /**
     * Holds a BorderType client property on the tree; the detail popup calls equals on it, so it
     * must be set before popups paint.
     */
    public static final String  PROPERTY_KEY_BORDER_TYPE             = "AlchemistTreeView_BorderType";

    @Deprecated
    public static final String  PROPERTY_KEY_SHOW_STATUSBAR          = "statusbarVisible";

    @Deprecated
    public static final String  PROPERTY_KEY_SHOW_STEP_LINES         = "stepLinesVisible";

    @Deprecated
    public static final String  PROPERTY_KEY_SHOW_NODE_LINES         = "nodeLinesVisible";

    @Deprecated
    public static final String  PROPERTY_KEY_SHOW_BORDER             = "nodeBorderVisible";

    /**
     * Holds a Boolean client property; isExcludedNodesVisible treats a missing value as false.
     */
    public static final String  PROPERTY_KEY_SHOW_EXCLUDED           = "AlchemistTreeView_ShowExluded";

    /**
     * Float client property, defaulting to 10.0 when the tree is built; paired with the minor
     * limit, it is passed to the calculator to get the legend's border ranges.
     */
    public static final String  PROPERTY_KEY_MAJOR_METABOLITE_LIMIT  = "AlchemistTreeView_MajorMetaboliteLimit";

    /**
     * Float client property, defaulting to 0.1 when the tree is built.
     */
    public static final String  PROPERTY_KEY_MINOR_METABOLITE_LIMIT  = "AlchemistTreeView_MinorMetaboliteLimit";

    /**
     * Holds the MetaboliteListMode that decides which card the right list panel shows.
     */
    public static final String  PROPERTY_KEY_METABOLITE_LIST_MODE    = "AlchemistTreeView_MetaboliteListMode";

    @Deprecated
    public static final String  ROOT_UNIQUE_ID                       = "GLOBAL_ROOT";

    /**
     * Card names under which the major and final views are added to the CardLayout in
     * getRightListMetabolitesViewPanel.
     */
    private static final String MAJOR_VIEW                           = "majorView";

    private static final String FINAL_VIEW                           = "finalView";

    private static final long   serialVersionUID                     = 8270274134894436322L;

    /**
     * The horizontal split holds the vertical split (tree above route) on the left and rightPanel
     * on the right; both panes are built on first use.
     */
    private JSplitPane          horizontalSplit                      = null;
    private JSplitPane          verticalSplit                        = null;

    /**
     * The major view lists the metabolites the calculator ranks as major, and the final view lists
     * the leaf nodes' molecules; recalculateTreeData fills both lists from its background thread.
     */
    private AlchemistLinearMoleculeView majorMetabolitesView              = null;
    private AlchemistLinearMoleculeView finalMetabolitesView              = null;

    protected boolean synchingMajorView                                   = false;

    protected boolean synchingFinalView                                   = false;

    private JPanel              mainPanel                                 = null;
    private AlchemistLinearMoleculeView metabolicPathwayView                  = null;
    private MoleculeTreeImpl    moleculeTree                         = null;

    /**
     * Backs isFrameTitlesVisible, which reports the last value given to setFrameTitlesVisible.
     */
    private boolean             frameTitlesVisible                   = true;

    /**
     * Shows the last molecule on the selected path, or the reaction of the node picked with a left
     * click.
     */
    private MViewPane           cornerView                           = null;

    /**
     * setDataProvider checks cancelLoad while holding this lock, just before it starts its loader
     * thread.
     */
    private final Object        cancelMutex                          = new Object();

    /**
     * Each recalculation thread holds this lock for its whole run, so two runs never fill the
     * metabolite lists at once and a new run waits for the previous one.
     */
    protected Object            majorCalcMetabolizerMutex            = new Object();

    /**
     * Created in the constructor; its cancel() is called before each recalculation and at the
     * start of exclude and include.
     */
    private MetabolizerUtilities majorCalculationMetabolizerUtilities = null;

    /**
     * Stays null if the chooser cannot be created in initialize; exportTree then shows no dialog
     * and writes nothing.
     */
    private AlchemistFileChooserForJChem             exportFileChooser = null;

    /**
     * Null when the no-argument constructor is used; in that case the last export directory is
     * neither restored nor saved.
     */
    private AlchemistState                           state             = null;

    private JSplitPane          rightPanel                           = null;

    private boolean             cancelLoad;

    /**
     * Excluded nodes that were detached while excluded nodes are hidden, each with its former
     * parent and child index, so they can be put back in place.
     */
    private final List<ExcludedNode>    excludeList                          = new ArrayList<ExcludedNode>();

    private JLabel              treeTitle                            = null;
    private JLabel              pathTitle                            = null;
    private JLabel              majorTitle                           = null;
    private JLabel              selectedTitle                        = null;

    private JPopupMenu          majorTitleSelectorMenu               = null;

    private JPanel              rightListMetabolitesViewPanel        = null;

    /**
     * Only NONE is tested in this class: the detail popup draws a border legend for any other
     * type, as long as node borders are visible.
     */
    public static enum BorderType {

        NONE, ACCUMULATION, PRODUCTION, HIGHEST_ACCUMULATION, CUSTOM

    }

    public static enum NodeCaptionDataType {

        SYNTHESISCODE, EXACTMASS, MOLECULENAME

    }

    /**
     * Chooses which card the right list panel shows and what text the title above it has.
     */
    public static enum MetaboliteListMode {

        MAJOR, FINAL

    }

    /**
     * An immutable record of where a hidden excluded node sat: its parent and its index among that
     * parent's children at the moment it was recorded.
     */
    private static class ExcludedNode {

        private final AlchemistMoleculeTreeNode  node;
        private final int                        childIndex;
        private final AlchemistTreeNode          parent;

        public ExcludedNode(AlchemistMoleculeTreeNode node, int childIndex, AlchemistTreeNode parent) {
            this.node = node;
            this.childIndex = childIndex;
            this.parent = parent;
        }

        public AlchemistMoleculeTreeNode getNode() {
            return node;
        }

        public int getChildIndex() {
            return childIndex;
        }

        public AlchemistTreeNode getParent() {
            return parent;
        }

    }

    /**
     * An inner, non-static class, so it can reach the panel's excludeList, limits, border type and
     * metabolite views. It starts with a model whose root has the unique ID "GLOBAL_ROOT".
     */
    private final class MoleculeTreeImpl extends AlchemistMoleculeTree {

        private static final long serialVersionUID = 1354487488343239119L;

        public MoleculeTreeImpl() {
            super(new IterableDefaultTreeModel(new AlchemistTreeNode("GLOBAL_ROOT")));
        }

        @Override
        public void exportTreeData(MoleculeTreeExporter spi) {
            // Sends the tree's export requests through the panel, which supplies the file dialog
            // and the overwrite check.
            AlchemistTreeView.this.exportTree(spi);
        }

        /**
         * Only one node is recorded as loading. Starting a node replaces loadingNodeRoot and
         * starts the timer; stopping any node clears loadingNodeRoot and stops the timer, even if
         * a different node was the one recorded.
         */
        void setNodeLoading(AlchemistMoleculeTreeNode node, boolean isLoading) {
            node.setLoading(isLoading);
            if (isLoading) {
                loadingNodeRoot = node;
                nodeLoadTimer.start();
            } else {
                loadingNodeRoot = null;
                nodeLoadTimer.stop();
            }
        }

        /**
         * Draws a box 175 pixels wide next to the magnifier popup. The box lists, as percentages,
         * each detail property the popup node carries, followed by a border colour legend when
         * borders are shown. With the magnifier on, the box starts 205 pixels further right; it is
         * always 11 pixels lower. Reaction nodes get no box.
         */
        @Override
        protected void paintMoleculeDataPopup(Graphics g) {
            if (isDetailsEnabled() && popupNode != null && popupNode.getMolecule() != null) {
                if (!popupNode.getMolecule().isReaction()) {
                    Graphics popupGr = g.create();
                    popupGr.translate(isMagnifierEnabled() ? lastMagnifierPopup.x + 205 : lastMagnifierPopup.x,
                                      lastMagnifierPopup.y + 11);
                    popupGr.setColor(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
                    int height = 0;
                    int y = 0;
                    int count = 0;

                    // A first pass counts the properties the node has, so the box height is known
                    // before anything is drawn.
                    for (String label : detailedPropertiesMap.keySet()) {
                        if (popupNode.getProperty(label) != null) {
                            count++;
                        }
                    }

                    if (count > 0) {
                        // With two properties and a font height of 12, height is 2 × 15 = 30. The
                        // legend adds 15 + 6 × 15 = 105 (a title plus five colour rows), giving
                        // 135, and the filled box is 145 pixels tall.
                        height = (count) * (popupGr.getFontMetrics().getHeight() + 3);
                        if (!AlchemistTreeView.this.getBorderType().equals(BorderType.NONE) && isNodeBorderVisible()) {
                            height += 15 + 6 * (popupGr.getFontMetrics().getHeight() + 3);
                        }
                        popupGr.fillRect(0, 0, 175, height + 10);

                        // Details
                        popupGr.setColor(Color.BLACK);
                        y = popupGr.getFontMetrics().getAscent() + 5;
                        Font normalFont = popupGr.getFont();
                        Font boldFont = normalFont.deriveFont(Font.BOLD);

                        for (String label : detailedPropertiesMap.keySet()) {
                            if (popupNode.getProperty(label) != null) {
                                popupGr.setFont(boldFont);
                                popupGr.drawString(detailedPropertiesMap.get(label) + ":", 5, y);
                                popupGr.setFont(normalFont);
                                // Each value is read as a fraction and shown times 100 with two
                                // decimals, so "0.1234" is drawn as "12.34%". A value that does
                                // not parse becomes NaN, which DecimalFormat prints as its NaN
                                // symbol before the "%".
                                float f = 0;
                                try {
                                    f = Float.parseFloat(popupNode.getProperty(label));
                                } catch (NumberFormatException nfe) {
                                    f = Float.NaN;
                                }
                                String data = new DecimalFormat("0.00").format(f * 100) + "%";
                                // Labels are drawn in bold at x = 5 and values in the normal font
                                // at x = 125, on the same baseline.
                                popupGr.drawString(data, 125, y);
                                y += popupGr.getFontMetrics().getHeight() + 3;
                            }
                        }

                        if (!AlchemistTreeView.this.getBorderType().equals(BorderType.NONE) && isNodeBorderVisible()) {
                            // Legend
                            y += 10;
                            String legend = "Border color Legend";
                            popupGr.setFont(boldFont);
                            // Centres the title within the box: x = 5 + (175 − text width) / 2.
                            popupGr.drawString(legend,
                                               5 + (175 - SwingUtilities.computeStringWidth(popupGr.getFontMetrics(),
                                                                                            legend))
                                                   / 2, y);

                            y += popupGr.getFontMetrics().getHeight() + 8;
                            // Upper bounds of the colour categories, as fractions, computed for
                            // this node from the current minor and major limits.
                            float[] values = MetabolizerCalculator.getInstance().getCategoryBorderRanges(popupNode.getUniqueID(),
                                                                                                         AlchemistTreeView.this.getMinorMetaboliteLimit(),
                                                                                                         AlchemistTreeView.this.getMajorMetaboliteLimit());
                            popupGr.setFont(normalFont);
                            // Draws five rows, one per entry of CATEGORY_COLOR, each a swatch one
                            // font height square with its range to the right.
                            for (int i = 0; i < 5; i++) {
                                popupGr.setColor(AlchemistMoleculeTreeCellRenderer.CATEGORY_COLOR[i]);
                                popupGr.fillRect(15,
                                                 y - popupGr.getFontMetrics().getHeight() + 2,
                                                 popupGr.getFontMetrics().getHeight(),
                                                 popupGr.getFontMetrics().getHeight());
                                popupGr.setColor(Color.BLACK);
                                // Row i starts 0.01 above the previous bound, so the ranges do not
                                // overlap at two decimals; row 0 starts at 0, and a row past the
                                // end of the array ends at 100. With bounds {0.001, 0.01, 0.1,
                                // 0.5}, the rows read 0.00–0.10, 0.11–1.00, 1.01–10.00,
                                // 10.01–50.00 and 50.01–100.00. Because row i reads values[i − 1],
                                // the array needs at least four entries.
                                float low = i > 0 ? values[i - 1] * 100 + 0.01f : 0;
                                float high = i < values.length ? values[i] * 100 : 100;
                                String data = new DecimalFormat("0.00").format(low) + "% - "
                                              + new DecimalFormat("0.00").format(high) + "%";
                                popupGr.drawString(data, 30 + popupGr.getFontMetrics().getHeight(), y);
                                popupGr.drawRect(15,
                                                 y - popupGr.getFontMetrics().getHeight() + 2,
                                                 popupGr.getFontMetrics().getHeight(),
                                                 popupGr.getFontMetrics().getHeight());
                                y += popupGr.getFontMetrics().getHeight() + 3;
                            }
                        }

                        // The outline is drawn last, the same size as the fill, so it frames both
                        // the details and the legend.
                        popupGr.drawRect(0, 0, 175, height + 10);
                    }
                    // Disposes the copy made by g.create, so the translation, colour and font
                    // changes never reach the caller's Graphics.
                    popupGr.dispose();
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setDataProvider(TreeDataProvider<AlchemistTreeNode> dataProvider) {
            // The old provider is closed only when it is a panel data provider and is not the one
            // being set again. An IOException from close is dropped, so the switch still happens.
            if (getDataProvider() instanceof AlchemistTreeViewDataProvider && getDataProvider() != dataProvider) {
                try {
                    ((AlchemistTreeViewDataProvider) getDataProvider()).close();
                } catch (IOException ioe) {
                }
            }
            super.setDataProvider(dataProvider);
        }

        /**
         * Does nothing unless the provider is interactive. The provider builds the nodes for the
         * new substrate, and they are added while expandLock is set. The single recalculation runs
         * only after the lock is cleared, because the recalculateTreeData override does nothing
         * while isExpandLock() reports true.
         */
        public void addMolecule(Molecule molecule) {
            if (getDataProvider() instanceof AlchemistTreeViewInteractiveDataProvider) {
                expandLock = true;
                AlchemistTreeNode[] nodes = ((AlchemistTreeViewInteractiveDataProvider) getDataProvider()).addSubstrate(molecule);
                addNodes(nodes);

                expandPath(new TreePath(getModel().getRoot()));
                repaint();
                expandLock = false;
                recalculateTreeData();
                gatherVisibleNodes();
            }
        }

        /**
         * Replaces one top-level substrate in place. The old subtree is removed at its root index,
         * and the provider's nodes for the new molecule are added. Then root's last child is moved
         * back to that index, so the substrate keeps its position. The move relies on addNodes
         * appending the new substrate as root's last child. It is removed through the model first:
         * insertNodeInto detaches it too, but reports only the insertion, and the tree then showed
         * the substrate in both places. If uniqueId is not a top-level substrate,
         * nothing is replaced, but the recalculation and visible-node refresh still run.
         */
        public void updateMolecule(String uniqueId, Molecule molecule) {
            if (getDataProvider() instanceof AlchemistTreeViewInteractiveDataProvider) {
                expandLock = true;

                // The substrate's index among the root's children, or −1 when uniqueId is not a
                // top-level substrate.
                int index = getMoleculeIndex(uniqueId);
                if (index != -1) {
                    // removeMolecule(int) also tells the provider to drop the substrate and clears
                    // the calculator's data for it. Its own recalculation is skipped here, because
                    // expandLock is still set.
                    removeMolecule(index);

                    if (getDataProvider() instanceof AlchemistTreeViewInteractiveDataProvider) {
                        AlchemistTreeNode[] nodes = ((AlchemistTreeViewInteractiveDataProvider) getDataProvider()).updateSubstrate(uniqueId,
                                                                                                                                       molecule);
                        addNodes(nodes);
                    }

                    // Example: with substrates A, B and C and B replaced, the removal leaves A, C;
                    // addNodes appends B' to give A, C, B'; and moving the last child to index 1
                    // gives A, B', C.
                    AlchemistTreeNode root = (AlchemistTreeNode) getModel().getRoot();
                    AlchemistTreeNode lastChild = (AlchemistTreeNode) root.getLastChild();
                    ((IterableDefaultTreeModel) getModel()).removeNodeFromParent(lastChild);
                    ((IterableDefaultTreeModel) getModel()).insertNodeInto(lastChild, root, index);
                    expandPath(new TreePath(root));
                    repaint();
                }

                expandLock = false;
                recalculateTreeData();
                gatherVisibleNodes();
            }
        }

        /**
         * Removes the node and, depth first, every descendant from the map of on-screen
         * rectangles, so a removed subtree leaves no rectangles behind for hit tests or painting.
         */
        private void removeNodesFromVisibleNodesMap(AlchemistTreeNode node, Map<AlchemistTreeNode, Rectangle> map) {
            map.remove(node);

            List<AlchemistTreeNode> removelist = new ArrayList<AlchemistTreeNode>();
            for (int i = 0; i < node.getChildCount(); i++) {
                removelist.add((AlchemistTreeNode) node.getChildAt(i));
            }

            for (int i = 0; i < removelist.size(); i++) {
                removeNodesFromVisibleNodesMap(removelist.get(i), map);
            }
        }

        /**
         * Same walk as above, but removes the unique-ID entries from nodeMap, so getNode no longer
         * finds any node of the removed subtree.
         */
        private void removeNodesFromNodeMap(AlchemistTreeNode node, Map<String, AlchemistTreeNode> map) {
            map.remove(node.getUniqueID());

            List<AlchemistTreeNode> removelist = new ArrayList<AlchemistTreeNode>();
            for (int i = 0; i < node.getChildCount(); i++) {
                removelist.add((AlchemistTreeNode) node.getChildAt(i));
            }

            for (int i = 0; i < removelist.size(); i++) {
                removeNodesFromNodeMap(removelist.get(i), map);
            }
        }

        /**
         * Returns the removed substrate node, or null when uniqueId does not name a top-level
         * child of the root; in that case nothing changes.
         */
        public AlchemistTreeNode removeMolecule(String uniqueId) {
            int index = getMoleculeIndex(uniqueId);
            if (index != -1) {
                return removeMolecule(index);
            }
            return null;
        }

        /**
         * index must be a valid child index of the root. The node is detached through the model
         * first, so the tree hears of the removal. Then its subtree is purged from both maps and
         * from excludeList, the provider and calculator are told, and the views are refreshed.
         */
        protected AlchemistTreeNode removeMolecule(int index) {
            AlchemistTreeNode root = (AlchemistTreeNode) getModel().getRoot();
            AlchemistTreeNode node = ((AlchemistTreeNode) root.getChildAt(index));
            ((IterableDefaultTreeModel) getModel()).removeNodeFromParent(node);
            removeNodesFromVisibleNodesMap(node, visibleNodesMap);

            removeNodesFromNodeMap(node, nodeMap);
            // Drops excludeList entries for this substrate and, for each one found, for its
            // children in turn.
            recursiveListRemovalE(node, excludeList);

            if (getDataProvider() instanceof AlchemistTreeViewInteractiveDataProvider) {
                ((AlchemistTreeViewInteractiveDataProvider) getDataProvider()).removeSubstrate(node.getUniqueID());
            }

            MetabolizerCalculator.getInstance().removeTreeData(node.getUniqueID());
            expandPath(new TreePath(getModel().getRoot()));
            recalculateTreeData();
            gatherVisibleNodes();
            repaint();

            return node;
        }

        /**
         * Runs only when the expand lock is off. It sets both lists to waiting, then recomputes
         * them on a thread just below normal priority. The major list comes from the calculator
         * over every molecule in the model, with a threshold of 0.0. The final list holds the
         * molecule of each node for which isLeaf(true) holds. The views are updated from that
         * background thread.
         */
        @Override
        protected void recalculateTreeData() {
            if (!isExpandLock()) {
                majorCalculationMetabolizerUtilities.cancel();
                AlchemistTreeView.this.getMajorMetabolitesView().setWaiting(true);
                AlchemistTreeView.this.getFinalMetabolitesView().setWaiting(true);
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        synchronized (majorCalcMetabolizerMutex) {
                            try {
                                List<Molecule> list = MetabolizerCalculator.getInstance()
                                                                           .calculateMajorMetaboliteList(((IterableDefaultTreeModel) MoleculeTreeImpl.this.getModel()).moleculeIterator(),
                                                                                                         0.0f);

                                // A reaction entry is replaced in place by its first product, with
                                // the reaction's properties copied onto it, so the list shows the
                                // product structure but keeps the reaction's data and Synthesis
                                // Code.
                                for (int i = 0; i < list.size(); i++) {
                                    RxnMolecule rxn = RxnMolecule.getReaction(list.get(i));
                                    if (rxn != null) {
                                        Molecule product = rxn.getProduct(0);
                                        MetabolizerUtilities.copyProperties(rxn, product);
                                        list.set(i, product);
                                    }
                                }

                                AlchemistTreeView.this.getMajorMetabolitesView().setMoleculeList(list);
                                AlchemistTreeView.this.getMajorMetabolitesView().setWaiting(false);

                                List<Molecule> finalList = new ArrayList<Molecule>();
                                Iterator<AlchemistTreeNode> iterator = ((IterableDefaultTreeModel) MoleculeTreeImpl.this.getModel()).nodeIterator();
                                while (iterator.hasNext()) {
                                    AlchemistTreeNode node = iterator.next();
                                    if (node.isLeaf(true)) {
                                        Molecule molecule = node.getMolecule();
                                        RxnMolecule rxn = RxnMolecule.getReaction(molecule);
                                        if (rxn != null) {
                                            Molecule product = rxn.getProduct(0);
                                            MetabolizerUtilities.copyProperties(rxn, product);
                                            finalList.add(product);
                                        } else {
                                            finalList.add(molecule);
                                        }
                                    }
                                }

                                AlchemistTreeView.this.getFinalMetabolitesView().setMoleculeList(finalList);
                                AlchemistTreeView.this.getFinalMetabolitesView().setWaiting(false);

                                AlchemistTreeView.this.getMoleculeTree().repaint();
                            } catch (ConcurrentModificationException e) {
                                AlchemistTreeView.this.getFinalMetabolitesView().setWaiting(true);
                            }
                        }
                    }
                });
                // One below normal priority, so the list calculation yields to the event thread.
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.start();
            }
        }

        @Override
        public void clear() {
            super.clear();
            // A fresh model replaces the old one. Its root ignores setMolecule and always returns
            // null from getMolecule, so the root never carries a molecule. Any reference to the
            // previous model held by a caller is now stale.
            setModel(new IterableDefaultTreeModel(new AlchemistTreeNode("GLOBAL_ROOT") {

                @Override
                public Molecule getMolecule() {
                    return null;
                }

                @Override
                public void setMolecule(Molecule molecule) {
                }

            }));

        }

    }

    /**
     * With no state, the last export directory is not remembered between dialogs.
     */
    public AlchemistTreeView() {
        this(null);
    }

    /**
     * The MetabolizerUtilities instance is created before initialize runs, so it exists before any
     * component is built.
     */
    public AlchemistTreeView(AlchemistState state) {
        super();
        this.state = state;
        this.majorCalculationMetabolizerUtilities = new MetabolizerUtilities();
        initialize();
    }

    /**
     * Defaults go through the public setters, so the panel fires property-change events for them
     * while it is being built. The four detail keys are the properties the popup shows as
     * percentages. Adding the horizontal split builds every sub-view, which close depends on.
     */
    private void initialize() {
        setMoleculesVisible(true);
        setSeparatorLinesVisible(true);
        setNodeLinesVisible(true);
        setNodeStatusBarVisible(true);
        setFrameTitlesVisible(true);
        setNodeBorderVisible(true);
        setBorderType(BorderType.HIGHEST_ACCUMULATION);
        setNodeCaptionDataType(NodeCaptionDataType.SYNTHESISCODE);
        setExcludedNodesVisible(true);
        setDetailedMode(true);
        setMetaboliteListMode(MetaboliteListMode.MAJOR);

        getMoleculeTree().addPropertyToDetails("ACCUMULATION", "Accumulation");
        getMoleculeTree().addPropertyToDetails("PRODUCTION", "Production");
        getMoleculeTree().addPropertyToDetails("TRANSMISSIVITY", "Transmissivity");
        getMoleculeTree().addPropertyToDetails("STABILITY", "Stability");

        this.setLayout(new BorderLayout());
        this.setSize(new Dimension(382, 251));
        add(getHorizontalSplit(), BorderLayout.CENTER);

        // Deferred until the panel has a size. A proportional location of 1.0 then pushes the
        // divider as far right as the right panel's minimum size allows.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getHorizontalSplit().setDividerLocation(1.0);
            }
        });

        // A chooser that fails to construct is ignored, which leaves exporting without a dialog.
        try {
            setExportFileChooser(new AlchemistFileChooserForJChem());
        } catch (Exception e) {
        }
    }

    /**
     * A resize weight of 1.0 gives all extra width to the tree side, so the right panel keeps its
     * width when the window grows.
     */
    protected JSplitPane getHorizontalSplit() {
        if (horizontalSplit == null) {
            horizontalSplit = new JSplitPane();
            horizontalSplit.setBorder(null);
            javax.swing.plaf.basic.BasicSplitPaneDivider divider;
            divider = ((javax.swing.plaf.basic.BasicSplitPaneUI) horizontalSplit.getUI()).getDivider();
            divider.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY));

            horizontalSplit.setOneTouchExpandable(true);
            horizontalSplit.setResizeWeight(1.0);
            horizontalSplit.setRightComponent(getRightPanel());
            horizontalSplit.setLeftComponent(getVerticalSplit());
        }
        return horizontalSplit;
    }

    /**
     * A resize weight of 1.0 gives extra height to the tree rather than to the route view.
     */
    protected JSplitPane getVerticalSplit() {
        if (verticalSplit == null) {
            verticalSplit = new JSplitPane();
            verticalSplit.setBorder(null);
            javax.swing.plaf.basic.BasicSplitPaneDivider divider;
            divider = ((javax.swing.plaf.basic.BasicSplitPaneUI) verticalSplit.getUI()).getDivider();
            divider.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.GRAY));

            verticalSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);

            JPanel topComponent = new JPanel(new BorderLayout());
            topComponent.add(getTreeTitle(), BorderLayout.NORTH);
            topComponent.add(getMainPanel(), BorderLayout.CENTER);

            JPanel bottomComponent = new JPanel(new BorderLayout());
            bottomComponent.add(getPathTitle(), BorderLayout.NORTH);
            bottomComponent.add(getMetabolicPathwayView(), BorderLayout.CENTER);

            verticalSplit.setTopComponent(topComponent);
            verticalSplit.setBottomComponent(bottomComponent);
            verticalSplit.setResizeWeight(1.0);
            // Keeps rightPanel's divider at the same height as this one, so the route view lines
            // up with the corner view. rightPanel has the mirror listener, and the inequality test
            // stops the two from setting each other forever.
            verticalSplit.addPropertyChangeListener(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY,
                                                    new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    if (getRightPanel().getDividerLocation() != getVerticalSplit().getDividerLocation()) {
                        getRightPanel().setDividerLocation(getVerticalSplit().getDividerLocation());
                    }
                }
            });
        }
        return verticalSplit;
    }

    /**
     * Built on first use. The resize relayout is deferred to the event queue so it runs after the
     * new size is applied. Selection changes that are not adjusting are pushed into the tree.
     */
    protected AlchemistLinearMoleculeView getMajorMetabolitesView() {
        if (majorMetabolitesView == null) {
            majorMetabolitesView = new AlchemistLinearMoleculeView(SwingConstants.HORIZONTAL);
            // new Color(int) ignores the alpha bits, so the view gets an opaque copy of the tree's
            // background taken at creation time; later background changes do not reach it.
            majorMetabolitesView.setBackground(new Color(getMoleculeTree().getBackground().getRGB()));
            majorMetabolitesView.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            majorMetabolitesView.setMinimumSize(new Dimension(100, 0));
            majorMetabolitesView.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            getMajorMetabolitesView().redoLayout();
                        }
                    });
                }
            });
            majorMetabolitesView.setSelectable(true);
            majorMetabolitesView.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        synchTreeSelectionWithMajorView(getMajorMetabolitesView());
                    }
                }
            });
        }
        return majorMetabolitesView;
    }

    /**
     * Built the same way as the major view; its non-adjusting selection changes are pushed into
     * the tree through the final-view sync.
     */
    protected AlchemistLinearMoleculeView getFinalMetabolitesView() {
        if (finalMetabolitesView == null) {
            finalMetabolitesView = new AlchemistLinearMoleculeView(SwingConstants.HORIZONTAL);
            finalMetabolitesView.setBackground(new Color(getMoleculeTree().getBackground().getRGB()));
            finalMetabolitesView.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            finalMetabolitesView.setMinimumSize(new Dimension(100, 0));
            finalMetabolitesView.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            getFinalMetabolitesView().redoLayout();
                        }
                    });
                }
            });
            finalMetabolitesView.setSelectable(true);
            finalMetabolitesView.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        synchTreeSelectionWithFinalView(getFinalMetabolitesView());
                    }
                }
            });
        }
        return finalMetabolitesView;
    }

    /**
     * Both scroll bars are always shown. Any scroll adjustment calls gatherVisibleNodes, so the
     * tree's visible-node data follows the viewport.
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setPreferredSize(new Dimension(500, 500));
            mainPanel.setLayout(new BorderLayout());
            JScrollPane scroll = new JScrollPane();
            scroll.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            scroll.setViewportView(getMoleculeTree());
            AdjustmentListener adjListener = new AdjustmentListener() {
                public void adjustmentValueChanged(AdjustmentEvent e) {
                    getMoleculeTree().gatherVisibleNodes();
                }
            };
            scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            scroll.getHorizontalScrollBar().addAdjustmentListener(adjListener);
            scroll.getVerticalScrollBar().addAdjustmentListener(adjListener);
            mainPanel.add(scroll, BorderLayout.CENTER);
        }
        return mainPanel;
    }

    /**
     * A vertical list with arrows between the molecules; the tree's selection listener fills it
     * with the molecules on the selected route.
     */
    protected AlchemistLinearMoleculeView getMetabolicPathwayView() {
        if (metabolicPathwayView == null) {
            metabolicPathwayView = new AlchemistLinearMoleculeView(SwingConstants.VERTICAL);
            metabolicPathwayView.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            metabolicPathwayView.setBackground(new Color(getMoleculeTree().getBackground().getRGB()));
            metabolicPathwayView.setMinimumSize(new Dimension(0, 100));
            metabolicPathwayView.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            getMetabolicPathwayView().redoLayout();
                        }
                    });
                }
            });
            metabolicPathwayView.setShowArrows(true);
        }
        return metabolicPathwayView;
    }

    /**
     * Iterates the molecules of the current model. clear() swaps the model, so an iterator taken
     * before a clear walks the old tree.
     */
    public Iterator<Molecule> iterator() {
        return ((IterableDefaultTreeModel) getModel()).moleculeIterator();
    }

    /**
     * The background is read from and written to the tree, not the panel. The linear views copy it
     * only when they are created.
     */
    public Color getBackground() {
        return getMoleculeTree().getBackground();
    }

    public void setBackground(Color bg) {
        getMoleculeTree().setBackground(bg);
    }

    /**
     * Built on first use with the default limits 10.0 (major) and 0.1 (minor). Its listeners fill
     * the route and corner views from the selection, show a clicked reaction, and fire the tree's
     * property changes again from the panel.
     */
    public MoleculeTreeImpl getMoleculeTree() {
        if (moleculeTree == null) {
            moleculeTree = new MoleculeTreeImpl();
            moleculeTree.putClientProperty(PROPERTY_KEY_MAJOR_METABOLITE_LIMIT, new Float(10.0f));
            moleculeTree.putClientProperty(PROPERTY_KEY_MINOR_METABOLITE_LIMIT, new Float(0.1f));
            moleculeTree.addTreeSelectionListener(new TreeSelectionListener() {

                public void valueChanged(TreeSelectionEvent e) {
                    TreePath path = e.getNewLeadSelectionPath();

                    if (path != null) {
                        Object[] obj = path.getPath();
                        List<Molecule> list = new LinkedList<Molecule>();

                        // Starting at index 1 skips the root node, whose molecule is not part of
                        // any route. The last molecule on the path also goes to the corner view.
                        for (int i = 1; i < obj.length; i++) {
                            AlchemistMoleculeTreeNode node = ((AlchemistMoleculeTreeNode) obj[i]);
                            Molecule mol = node.getMolecule();
                            list.add(mol);
                            if (i + 1 == obj.length) {
                                getCornerView().setM(0, mol);
                            }
                        }

                        // Each ID on the path from the root is paired with a name: the label from
                        // the zone label map if there is one, otherwise the ID itself.
                        String[] reactionNames = getMoleculeTree().getNodeIDsFromRoot((AlchemistMoleculeTreeNode) path.getLastPathComponent());

                        Map<String, String> rNameMap = new HashMap<String, String>();
                        for (int i = 0; i < reactionNames.length; i++) {
                            String name = reactionNames[i];
                            if (getMoleculeTree().getZoneLabelMap().containsKey(reactionNames[i])) {
                                name = getMoleculeTree().getZoneLabelMap().get(reactionNames[i]);
                            }
                            rNameMap.put(reactionNames[i], name);
                        }

                        getMetabolicPathwayView().setMoleculeList(list, rNameMap, reactionNames);

                        TreePath[] selPaths = e.getPaths();
                        String[] selectedNodeIDS = new String[selPaths.length];
                        for (int i = 0; i < selectedNodeIDS.length; i++) {
                            selectedNodeIDS[i] = ((AlchemistMoleculeTreeNode) selPaths[i].getLastPathComponent()).getUniqueID();
                        }

                        // Deferred, so the tree's selection is complete before the major and final
                        // lists are brought into line with it.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                synchTreeSelectionWithFinalView(getMoleculeTree());
                                synchTreeSelectionWithMajorView(getMoleculeTree());
                            }
                        });

                    }
                }
            });

            // A left click shows the reaction of the selected reaction node in the corner view,
            // cleaned with clean(2, null) first. This replaces the molecule the selection listener
            // put there.
            moleculeTree.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        AlchemistTreeNode node = moleculeTree.getSelectedReactionNode();
                        if (node instanceof AlchemistMoleculeTreeNode) {
                            Molecule mol = ((AlchemistMoleculeTreeNode) node).getReaction();
                            mol.clean(2, null);
                            getCornerView().setM(0, mol);
                        }

                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                synchTreeSelectionWithFinalView(getMoleculeTree());
                                synchTreeSelectionWithMajorView(getMoleculeTree());
                            }
                        });

                    }
                }
            });

            // Events from the tree, including the client-property changes behind the limits,
            // border type and list mode, are fired again with the panel as source.
            moleculeTree.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
                }

            });

        }
        return moleculeTree;
    }

    /**
     * Returns the unique IDs of the selected nodes, or an empty array when nothing is selected,
     * since getSelectionPaths then returns null.
     */
    protected String[] getTreeSelectionIDs(boolean sort) {
        TreePath[] spaths = getMoleculeTree().getSelectionPaths();
        String[] treeIDs = new String[spaths == null ? 0 : spaths.length];

        for (int i = 0; i < treeIDs.length; i++) {
            treeIDs[i] = ((AlchemistMoleculeTreeNode) spaths[i].getLastPathComponent()).getUniqueID();
        }

        if (sort) {
            Arrays.sort(treeIDs);
        }

        return treeIDs;
    }

    /**
     * IDs come from each selected molecule's "Synthesis Code" property; the array follows the
     * view's selection order unless sort is set.
     */
    protected String[] getLinearViewSelectionIDs(AlchemistLinearMoleculeView view, boolean sort) {
        Molecule[] mols = view.getSelectedValues();
        String[] ids = new String[mols.length];

        for (int i = 0; i < mols.length; i++) {
            ids[i] = mols[i].getProperty("Synthesis Code");
        }

        if (sort) {
            Arrays.sort(ids);
        }

        return ids;
    }

    /**
     * Same as above, but for every molecule in the view; a view with no list gives an empty array.
     */
    protected String[] getLinearViewIDs(AlchemistLinearMoleculeView view, boolean sort) {
        List<Molecule> mols = view.getMoleculeList();

        String[] ids = new String[mols == null ? 0 : mols.size()];

        for (int i = 0; i < ids.length; i++) {
            ids[i] = mols.get(i).getProperty("Synthesis Code");
        }

        if (sort) {
            Arrays.sort(ids);
        }

        return ids;
    }

    /**
     * Keeps the tree selection and one linear view in step, in the direction given by source. Both
     * ID arrays are sorted so they can be compared element by element and so that binarySearch can
     * run on viewIDs. If the two selections already hold the same IDs the method returns at once.
     * This is what ends the echo: each side's selection listener calls back into this method after
     * the other side has been updated. Tree IDs come from getUniqueID and view IDs from the
     * "Synthesis Code" property, so matching depends on the two being equal. The method is
     * synchronized on the panel, which also serialises it with the substrate methods; addNodes
     * adds on the event thread, where this method runs too.
     */
    protected synchronized void synchTreeSelectionWithLinearView(Object source, AlchemistLinearMoleculeView linearView) {
        String[] treeIDs = getTreeSelectionIDs(true);
        String[] selViewIDs = getLinearViewSelectionIDs(linearView, true);

        // With tree IDs [A, C] and view IDs [A], the lengths differ and eq is false at once. With
        // [A, C] and [A, D], the check fails at the second element.
        boolean eq = treeIDs.length == selViewIDs.length;
        for (int i = 0; i < selViewIDs.length && eq; i++) {
            eq = selViewIDs[i].equals(treeIDs[i]);
        }

        if (eq) {
            return;
        }

        String[] viewIDs = getLinearViewIDs(linearView, true);

        // Tree to view: keep the selected tree IDs that appear in the view, and turn them into
        // positions in the view's unsorted list. Example: view order [C, A, B] and tree selection
        // {A, X}. A is found and X is not, and A sits at position 1, so indexes is [1].
        if (source == getMoleculeTree()) {
            List<String> viewList = Arrays.asList(viewIDs);
            List<String> matches = new ArrayList<String>();

            for (int i = 0; i < treeIDs.length; i++) {
                if (Collections.binarySearch(viewList, treeIDs[i]) >= 0) {
                    matches.add(treeIDs[i]);
                }
            }

            int[] indexes = new int[matches.size()];
            // positions in the view's own (unsorted) order
            List<String> idList = Arrays.asList(getLinearViewIDs(linearView, false));
            for (int i = 0, idx = 0; i < matches.size(); i++) {
                int pos = idList.indexOf(matches.get(i));
                if (pos >= 0) {
                    indexes[idx++] = pos;
                }
            }

            // The new selection is set between setAdjusting(true) and setAdjusting(false); the
            // view's own listener acts only on events that are not adjusting.
            linearView.setAdjusting(true);
            linearView.setSelectedIndexes(indexes);
            linearView.setAdjusting(false);
        } else if (source.equals(linearView)) {
            List<TreePath> matches = new ArrayList<TreePath>();
            for (int i = 0; i < selViewIDs.length; i++) {
                AlchemistTreeNode node = getMoleculeTree().getNode(selViewIDs[i]);
                if (node != null) {
                    matches.add(new TreePath(node.getPath()));
                }
            }
            getMoleculeTree().setSelectionPaths(matches.toArray(new TreePath[] {}));
            getMoleculeTree().scrollPathToVisible(getSelectionPath());
        }

    }

    protected void synchTreeSelectionWithMajorView(Object source) {
        synchTreeSelectionWithLinearView(source, getMajorMetabolitesView());
    }

    protected void synchTreeSelectionWithFinalView(Object source) {
        synchTreeSelectionWithLinearView(source, getFinalMetabolitesView());
    }

    public Molecule[] getMajorMetabolites() {
        Molecule[] mols = null;

        // The view's list is copied into a new array while holding the model object's lock; with
        // no list, an empty array is returned.
        synchronized (getModel()) {
            List<Molecule> list = getMajorMetabolitesView().getMoleculeList();
            mols = list == null ? new Molecule[0] : list.toArray(new Molecule[] {});
        }

        return mols;
    }

    /**
     * A fixed 100 × 100 viewer; the tree's listeners set its first molecule slot from the
     * selection or from a clicked reaction.
     */
    protected MViewPane getCornerView() {
        if (cornerView == null) {
            cornerView = new MViewPane();
            cornerView.setMinimumSize(new Dimension(100, 100));
            cornerView.setPreferredSize(new Dimension(100, 100));
            cornerView.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
        }
        return cornerView;
    }

    /** Not synchronized: a caller on another thread waits for the event thread to add the nodes. */
    public void addNodes(AlchemistTreeNode[] nodeArray) {
        getMoleculeTree().addNodes(nodeArray);
    }

    /**
     * Detaches only through the model. removeMolecule is the path that also purges nodeMap,
     * visibleNodesMap and excludeList.
     */
    public void removeNodeFromParent(AlchemistTreeNode node) {
        ((IterableDefaultTreeModel) getModel()).removeNodeFromParent(node);
    }

    /**
     * Sets the provider on the tree, which closes a different previous panel provider, and opens
     * the new one on the caller's thread. A failed open shows an error and starts no thread.
     * Otherwise, a thread just below normal priority fetches the nodes when none are given, adds
     * them, and expands the root.
     */
    public void setDataProvider(final AlchemistTreeViewDataProvider provider, final AlchemistTreeNode[] nodes) {
        cancelLoad = false;
        getMoleculeTree().setDataProvider(provider);
        try {
            provider.open();
            synchronized (cancelMutex) {
                if (!cancelLoad) {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            AlchemistTreeNode[] nodesArray = nodes;
                            try {
                                // A null node array means the whole tree is fetched from the
                                // provider, reporting progress through the tree's progress
                                // monitor.
                                if (nodesArray == null) {
                                    nodesArray = provider.getTreeData(null, getMoleculeTree().getProgressMonitor());
                                }
                            } catch (IOException e) {
                                AlchemistErrorDialog.showError("Data provider exception", e);
                            }
                            // If getTreeData failed, nodesArray is still null here: the error has
                            // been shown, nothing is added, but the root is still expanded.
                            if (!Thread.currentThread().isInterrupted()) {
                                if (nodesArray != null) {
                                    addNodes(nodesArray);
                                }
                                expandPath(new TreePath(getModel().getRoot()));
                            }
                        }
                    });
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    thread.start();
                }
            }

        } catch (IOException e) {
            AlchemistErrorDialog.showError("Data provider exception", e);
        }

    }

    /**
     * Passes null nodes, so the loader thread fetches everything from the provider.
     */
    public void setDataProvider(AlchemistTreeViewDataProvider provider) {
        setDataProvider(provider, null);
    }

    @Deprecated
    public void interrupt() {

    }

    /**
     * Empties the tree, by giving it a fresh model, and all four views. The fields are read
     * directly, which works because construction builds every view through getHorizontalSplit.
     */
    public void close() {
        getMoleculeTree().clear();
        cornerView.setM(0, new Molecule());
        metabolicPathwayView.setMoleculeList(null);
        majorMetabolitesView.setMoleculeList(null);
        finalMetabolitesView.setMoleculeList(null);
    }

    /**
     * The card shown first follows the current list mode, which setMetaboliteListMode stores
     * before it triggers this build during initialize.
     */
    private JPanel getRightListMetabolitesViewPanel() {
        if (rightListMetabolitesViewPanel == null) {
            CardLayout cc = new CardLayout();
            rightListMetabolitesViewPanel = new JPanel(cc);

            rightListMetabolitesViewPanel.add(getMajorMetabolitesView(), MAJOR_VIEW);
            rightListMetabolitesViewPanel.add(getFinalMetabolitesView(), FINAL_VIEW);

            cc.show(rightListMetabolitesViewPanel,
                    getMetaboliteListMode() == MetaboliteListMode.MAJOR ? MAJOR_VIEW : FINAL_VIEW);
        }

        return rightListMetabolitesViewPanel;
    }

    /**
     * The top holds the list title and the card panel, the bottom the corner view. The listener
     * mirrors this divider onto the vertical split.
     */
    protected JSplitPane getRightPanel() {
        if (rightPanel == null) {
            rightPanel = new JSplitPane();
            javax.swing.plaf.basic.BasicSplitPaneDivider divider;
            divider = ((javax.swing.plaf.basic.BasicSplitPaneUI) rightPanel.getUI()).getDivider();
            divider.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));

            rightPanel.setBorder(null);
            rightPanel.setOrientation(JSplitPane.VERTICAL_SPLIT);

            JPanel topComponent = new JPanel(new BorderLayout());
            topComponent.add(getMajorTitle(), BorderLayout.NORTH);
            topComponent.add(getRightListMetabolitesViewPanel(), BorderLayout.CENTER);

            JPanel bottomComponent = new JPanel(new BorderLayout());
            bottomComponent.add(getSelectedTitle(), BorderLayout.NORTH);
            bottomComponent.add(getCornerView(), BorderLayout.CENTER);

            rightPanel.setTopComponent(topComponent);
            rightPanel.setBottomComponent(bottomComponent);
            rightPanel.setResizeWeight(1.0);
            rightPanel.addPropertyChangeListener(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY,
                                                 new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    if (getRightPanel().getDividerLocation() != getVerticalSplit().getDividerLocation()) {
                        getVerticalSplit().setDividerLocation(getRightPanel().getDividerLocation());
                    }
                }
            });
        }
        return rightPanel;
    }

    /**
     * These display switches forward to the tree, and the panel keeps no copy of their state.
     */
    public void setMoleculesVisible(boolean visible) {
        getMoleculeTree().setNodeMoleculeVisible(visible);
    }

    public boolean isMoleculesVisible() {
        return getMoleculeTree().isNodeMoleculeVisible();
    }

    public void toggleMoleculesVisible() {
        getMoleculeTree().setNodeMoleculeVisible(!getMoleculeTree().isNodeMoleculeVisible());
    }

    public boolean isNodeBorderVisible() {
        return getMoleculeTree().isNodeBorderVisible();
    }

    public void setNodeBorderVisible(boolean visible) {
        getMoleculeTree().setNodeBorderVisible(visible);
    }

    public void toggleNodeBorderVisible() {
        setNodeBorderVisible(!isNodeBorderVisible());
    }

    public void toggleMagnifierMode() {
        getMoleculeTree().setMagnifierEnabled(!getMoleculeTree().isMagnifierEnabled());
    }

    public boolean isMagnifierMode() {
        return getMoleculeTree().isMagnifierEnabled();
    }

    public void setMagnifierMode(boolean enabled) {
        getMoleculeTree().setMagnifierEnabled(enabled);
    }

    public void setDetailedMode(boolean enabled) {
        getMoleculeTree().setDetailsEnabled(enabled);
    }

    public boolean isDetailedMode() {
        return getMoleculeTree().isDetailsEnabled();
    }

    public void toggleDetailedMode() {
        setDetailedMode(!isDetailedMode());
    }

    public void setSeparatorLinesVisible(boolean visible) {
        getMoleculeTree().setStepLineVisible(visible);
    }

    public boolean isSeparatorLinesVisible() {
        return getMoleculeTree().isStepLineVisible();
    }

    public void toggleSeparatorLinesVisible() {
        setSeparatorLinesVisible(!isSeparatorLinesVisible());
    }

    public void setNodeStatusBarVisible(boolean visible) {
        getMoleculeTree().setNodeStatusbarVisible(visible);
    }

    public boolean isNodeStatusBarVisible() {
        return getMoleculeTree().isNodeStatusbarVisible();
    }

    public void toggleNodeStatusBarVisible() {
        setNodeStatusBarVisible(!isNodeStatusBarVisible());
    }

    public void setNodeLinesVisible(boolean visible) {
        getMoleculeTree().setNodeLineVisible(visible);
    }

    public boolean isNodeLinesVisible() {
        return getMoleculeTree().isNodeLineVisible();
    }

    public void setNodeCaptionVisible(boolean visible) {
        getMoleculeTree().setNodeCaptionVisible(visible);
    }

    public boolean isNodeCaptionVisible() {
        return getMoleculeTree().isNodeCaptionVisible();
    }

    public void toggleNodeLinesVisible() {
        setNodeLinesVisible(!isNodeLinesVisible());
    }

    public void toggleNodeCaptionVisible() {
        setNodeCaptionVisible(!isNodeCaptionVisible());
    }

    @Deprecated
    public void increaseZoom(int percent) {
        // Adds percent / 100 to the zoom and caps it at 2.0. For example, 1.9 plus 25 gives 2.15,
        // which becomes 2.0.
        float newValue = getMoleculeTree().getZoomFactor() + ((float) percent) / 100.0f;
        if (newValue > 2.0f) {
            newValue = 2.0f;
        }
        setZoom(newValue);
    }

    @Deprecated
    public void decreaseZoom(int percent) {
        // Subtracts percent / 100 and floors the zoom at 0.1. For example, 0.3 minus 25 gives
        // 0.05, which becomes 0.1. setZoom itself does not clamp.
        float newValue = getMoleculeTree().getZoomFactor() - ((float) percent) / 100.0f;
        if (newValue < 0.1f) {
            newValue = 0.1f;
        }
        setZoom(newValue);
    }

    public void resetZoom() {
        getMoleculeTree().setZoomFactor(1.0f);
    }

    public void setZoom(float zoom) {
        getMoleculeTree().setZoomFactor(zoom);
    }

    public AlchemistProgressMonitor getProgressMonitor() {
        return getMoleculeTree().getProgressMonitor();
    }

    /**
     * The tree's selection listener uses these labels as the route view's names for matching node
     * IDs.
     */
    public void setReactionNameMap(Map<String, String> reactionNamesMap) {
        getMoleculeTree().setZoneLabelMap(reactionNamesMap);
    }

    public void collapseAll() {
        getMoleculeTree().collapseAll();
    }

    public void expandAll() {
        getMoleculeTree().expandAll();
    }

    /**
     * Registered on the selection model rather than on the tree, so events reach the listener with
     * the selection model as their source.
     */
    public void addTreeSelectionListener(TreeSelectionListener tsl) {
        getMoleculeTree().getSelectionModel().addTreeSelectionListener(tsl);
    }

    public int getSelectionCount() {
        return getMoleculeTree().getSelectionCount();
    }

    public TreeSelectionModel getSelectionModel() {
        return getMoleculeTree().getSelectionModel();
    }

    public TreePath getSelectionPath() {
        return getMoleculeTree().getSelectionPath();
    }

    public TreePath[] getSelectionPaths() {
        return getMoleculeTree().getSelectionPaths();
    }

    public int[] getSelectionRows() {
        return getMoleculeTree().getSelectionRows();
    }

    /**
     * Returns the tree's current model; clear() replaces it, so callers must not cache the result
     * across a clear.
     */
    public TreeModel getModel() {
        return getMoleculeTree().getModel();
    }

    public void addMouseListener(MouseListener l) {
        getMoleculeTree().addMouseListener(l);
    }

    public void addMouseMotionListener(MouseMotionListener l) {
        getMoleculeTree().addMouseMotionListener(l);
    }

    public void addMouseWheelListener(MouseWheelListener l) {
        getMoleculeTree().addMouseWheelListener(l);
    }

    public MouseListener[] getMouseListeners() {
        return getMoleculeTree().getMouseListeners();
    }

    public MouseMotionListener[] getMouseMotionListeners() {
        return getMoleculeTree().getMouseMotionListeners();
    }

    public MouseWheelListener[] getMouseWheelListeners() {
        return getMoleculeTree().getMouseWheelListeners();
    }

    public void removeMouseListener(MouseListener l) {
        getMoleculeTree().removeMouseListener(l);
    }

    public void removeMouseMotionListener(MouseMotionListener l) {
        getMoleculeTree().removeMouseMotionListener(l);
    }

    public void removeMouseWheelListener(MouseWheelListener l) {
        getMoleculeTree().removeMouseWheelListener(l);
    }

    public void collapsePath(TreePath path) {
        getMoleculeTree().collapsePath(path);
    }

    public void collapseRow(int row) {
        getMoleculeTree().collapseRow(row);
    }

    public void expandPath(TreePath path) {
        getMoleculeTree().expandPath(path);
    }

    public void expandRow(int row) {
        getMoleculeTree().expandRow(row);
    }

    public boolean isExpanded(int row) {
        return getMoleculeTree().isExpanded(row);
    }

    public boolean isExpanded(TreePath path) {
        return getMoleculeTree().isExpanded(path);
    }

    /**
     * Restores the last directory, swaps in the exporter's file filters, and reselects the one
     * whose description matches the previous filter. It asks before overwriting and saves the
     * directory for next time. It then exports in the chosen filter's format. A cancelled dialog
     * or a refused overwrite leaves exportFile null, so nothing is written.
     */
    public void exportTree(MoleculeTreeExporter exporter) {
        File exportFile = null;
        if (getExportFileChooser() != null) {
            FileFilter lastFileFilter = getExportFileChooser().getFileFilter();

            getExportFileChooser().clearChoosableFileFilters();
            getExportFileChooser().setMultiSelectionEnabled(false);
            String lastPath = state == null ? null : (String) state.getProperty(PROPERTY_KEY_LAST_EXPORT_PATH);
            if (lastPath != null) {
                getExportFileChooser().setCurrentDirectory(new File(lastPath));
            }

            getExportFileChooser().setDialogTitle(exporter.getName());
            getExportFileChooser().addFileFilters(exporter.getSupportedFileFilters());
            if (lastFileFilter != null) {
                for (FileFilter filter : exporter.getSupportedFileFilters()) {
                    // String.valueOf makes null descriptions compare as the text "null" instead of
                    // throwing.
                    if (String.valueOf(lastFileFilter.getDescription()).equals(String.valueOf(filter.getDescription()))) {
                        getExportFileChooser().setFileFilter(filter);
                        break;
                    }
                }
            }

            if (getExportFileChooser().showSaveDialog(AlchemistTreeView.this) == JFileChooser.APPROVE_OPTION) {
                exportFile = getExportFileChooser().getSelectedFile();
                if (exportFile != null) {
                    if (exportFile.exists()) {
                        // quoteReplacement keeps backslashes and dollar signs in the path from
                        // being read as replacement syntax, so a path such as C:\out\tree.sdf is
                        // inserted as typed.
                        String message = EXPORT_FILE_EXISTS.replaceFirst("%s", Matcher.quoteReplacement(exportFile.getAbsolutePath()));
                        if (JOptionPane.showConfirmDialog(AlchemistTreeView.this,
                                                          message,
                                                          EXPORT_FILE_EXISTS_TITLE,
                                                          JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                            exportFile = null;
                        }
                    }
                }
            }

            // Runs whether the dialog was approved or cancelled, so even a cancelled export
            // remembers the directory the user browsed to.
            if (state != null) {
                state.setPersistentProperty(PROPERTY_KEY_LAST_EXPORT_PATH,
                                            getExportFileChooser().getCurrentDirectory().getAbsolutePath());
            }
        }

        if (exportFile != null) {
            // Assumes the chosen filter is a MolFileFilter, since its format string is what is
            // passed to the exporter.
            String format = ((MolFileFilter) getExportFileChooser().getFileFilter()).getFormat();
            try {
                // An exporter of the metabolizer export type receives the panel and the file. Any
                // other exporter receives the tree and an output stream that is closed in the
                // finally block, even when export throws.
                if (exporter instanceof beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter) {
                    ((beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter) exporter).export(AlchemistTreeView.this,
                                                                                                                exportFile,
                                                                                                                format);
                } else {
                    FileOutputStream out = new FileOutputStream(exportFile);
                    try {
                        exporter.export(getMoleculeTree(), out, format);
                    } finally {
                        out.close();
                    }
                }
            } catch (FileNotFoundException e) {
                AlchemistErrorDialog.showError(exporter.getFailureMessage());
            } catch (IOException e) {
                AlchemistErrorDialog.showError(exporter.getFailureMessage());
            }
        }
    }

    /**
     * @deprecated Use {@link #exportTree} instead
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public void exportTreeData(beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter exporter) {
        exportTree(exporter);
    }

    /**
     * @deprecated Use {@link #addExporter} instead
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public void addExporters(beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter[] exporters) {
        for (int i = 0; i < exporters.length; i++) {
            addExporter((MoleculeTreeExporter) exporters[i]);
        }
    }

    /**
     * @deprecated Use {@link #addExporter} instead
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public void addExporter(beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter exporter) {
        getMoleculeTree().addExporter(exporter);
    }

    public void addExporter(MoleculeTreeExporter exporter) {
        getMoleculeTree().addExporter(exporter);
    }

    /**
     * @deprecated Use {@link #removeExporter} instead
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public void removeExporter(beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter exporter) {
        this.removeExporters(new beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter[] { exporter });
    }

    public void removeExporter(MoleculeTreeExporter exporter) {
        // Removal is requested by the exporter's class, not by the instance passed in.
        getMoleculeTree().removeExporter(exporter.getClass());
    }

    /**
     * @deprecated Use {@link #removeExporter(MoleculeTreeExporter)} instead
     */
    @Deprecated
    public void removeExporters(beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter[] exporters) {
        for (int i = 0; i < exporters.length; i++) {
            getMoleculeTree().removeExporter(exporters[i].getClass());
        }
    }

    /**
     * Zeroes the node's childrenDepth and excludes it. If the node was on the deepest path, tested
     * before it was excluded, each ancestor's childrenDepth is recomputed from its subtree height.
     * The walk up stops at the root or at the first ancestor that is no longer on the deepest
     * path.
     */
    private void excludeWithChildDepthCalc(TreePath selPath) {
        AlchemistTreeNode xNode = (AlchemistTreeNode) selPath.getLastPathComponent();
        boolean isInDeepest = ((IterableDefaultTreeModel) getModel()).isNodeInDeepestPath(xNode);
        xNode.setChildrenDepth(0);
        ((IterableDefaultTreeModel) getModel()).excludeNode(xNode);
        while (isInDeepest) {
            xNode = (AlchemistTreeNode) xNode.getParent();
            if (xNode != getModel().getRoot()) {
                isInDeepest = ((IterableDefaultTreeModel) getModel()).isNodeInDeepestPath(xNode);
                xNode.setChildrenDepth(((IterableDefaultTreeModel) getModel()).getSubTreeHeight(xNode));
            } else {
                isInDeepest = false;
            }
        }
    }

    /**
     * Each selected node that is not yet excluded is excluded, and so are its descendants, breadth
     * first through nodes the model calls real parents. Afterwards dominance, accumulations, both
     * metabolite lists and the visible nodes are refreshed once, not once per node.
     */
    public void excludeSelectedMolecules() {
        if (getMoleculeTree().getSelectionCount() > 0) {
            majorCalculationMetabolizerUtilities.cancel();

            TreePath[] selPath = getMoleculeTree().getSelectionPaths();

            // The selection is walked from last to first.
            for (int i = selPath.length - 1; i >= 0; i--) {
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) selPath[i].getLastPathComponent();
                if (!node.isExcluded()) {
                    excludeWithChildDepthCalc(selPath[i]);

                    List<AlchemistMoleculeTreeNode> parentList = new ArrayList<AlchemistMoleculeTreeNode>();
                    parentList.add(node);
                    // When excluded nodes are hidden, the node is recorded at the front of
                    // excludeList and then detached; its children stay attached to it.
                    if (!isExcludedNodesVisible()) {
                        ExcludedNode exNode = new ExcludedNode(node,
                                                               node.getParent().getIndex(node),
                                                               (AlchemistTreeNode) node.getParent());
                        excludeList.add(0, exNode);
                        ((IterableDefaultTreeModel) getModel()).removeNodeFromParent(node);
                    }
                    while (!parentList.isEmpty()) {
                        node = parentList.remove(0);
                        for (int count = node.getChildCount() - 1; count >= 0; count--) {
                            // When hiding, each removal shifts the remaining children left, so
                            // child 0 is always the next one. Example: for children [a, b, c], a,
                            // b and c are each recorded at index 0, and the front of excludeList
                            // becomes c, b, a. Reinserting in list order puts c, then b, then a at
                            // index 0, which gives back [a, b, c]. When excluded nodes are
                            // visible, the nodes stay in place and are visited from the last index
                            // down.
                            AlchemistMoleculeTreeNode tmpnode = (AlchemistMoleculeTreeNode) node.getChildAt(!isExcludedNodesVisible() ? 0 : count);
                            if (((IterableDefaultTreeModel) getModel()).isNodeRealParent(tmpnode)) {
                                parentList.add(tmpnode);
                            }
                            ((IterableDefaultTreeModel) getModel()).excludeNode(tmpnode);
                            tmpnode.setChildrenDepth(0);
                            if (!isExcludedNodesVisible()) {
                                ExcludedNode exNode = new ExcludedNode(tmpnode,
                                                                       tmpnode.getParent().getIndex(tmpnode),
                                                                       (AlchemistMoleculeTreeNode) tmpnode.getParent());
                                excludeList.add(0, exNode);
                                ((IterableDefaultTreeModel) getModel()).removeNodeFromParent(tmpnode);
                            }
                        }
                    }
                }
            }
            recalculateDominance();
            getMoleculeTree().repaint();
            MetabolizerCalculator.getInstance()
                                 .setAccumulations(((IterableDefaultTreeModel) getModel()).moleculeIterator());
            getMoleculeTree().recalculateTreeData();
            getMoleculeTree().gatherVisibleNodes();
        }
    }

    /**
     * For each selected node, walks up to the root, including every excluded node on the way and
     * raising childrenDepth to at least the distance from the starting node. Example: the selected
     * node's depth stays at least 0, its parent's at least 1, and its grandparent's at least 2.
     * Descendants of the selected node stay excluded.
     */
    public void includeSelectedMolecules() {
        if (getMoleculeTree().getSelectionCount() > 0) {
            majorCalculationMetabolizerUtilities.cancel();

            TreePath[] selPath = getMoleculeTree().getSelectionPaths();

            for (int i = 0; i < selPath.length; i++) {
                AlchemistTreeNode node = (AlchemistTreeNode) selPath[i].getLastPathComponent();
                int depth = 0;
                while (node != getModel().getRoot()) {
                    if (node.isExcluded()) {
                        ((IterableDefaultTreeModel) getModel()).includeNode(node);
                    }
                    if (node.getChildrenDepth() < depth) {
                        node.setChildrenDepth(depth);
                    }
                    depth++;
                    node = (AlchemistTreeNode) node.getParent();
                }
            }
            recalculateDominance();
            getMoleculeTree().repaint();
            MetabolizerCalculator.getInstance()
                                 .setAccumulations(((IterableDefaultTreeModel) getModel()).moleculeIterator());
            getMoleculeTree().recalculateTreeData();
            getMoleculeTree().gatherVisibleNodes();
        }
    }

    /**
     * Takes a map from unique ID to accumulation text from the calculator and walks the tree
     * breadth first from the root. It sets each listed node's accumulation, and descends only into
     * nodes the model calls real parents. Nodes missing from the map keep their old value; a value
     * that is not numeric throws NumberFormatException.
     */
    private void recalculateDominance() {
        Map<String, String> domMap = MetabolizerCalculator.getInstance()
                                                          .generateDominanceMap(((IterableDefaultTreeModel) getModel()).moleculeIterator());

        List<AlchemistTreeNode> parentList = new ArrayList<AlchemistTreeNode>();
        parentList.add((AlchemistTreeNode) getModel().getRoot());
        while (!parentList.isEmpty()) {
            AlchemistTreeNode parentNode = parentList.remove(0);
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) parentNode.getChildAt(i);
                if (domMap.containsKey(node.getUniqueID())) {
                    node.setAccumulation(Float.parseFloat(domMap.get(node.getUniqueID())));
                }
                if (((IterableDefaultTreeModel) getModel()).isNodeRealParent(node)) {
                    parentList.add(node);
                }
            }
        }

        domMap.clear();
    }

    /**
     * Post-order: children are listed before their parent, and every index is read before anything
     * is removed. Each non-root node is cast to AlchemistMoleculeTreeNode.
     */
    private void gatherNodesToExclude(List<ExcludedNode> list, AlchemistTreeNode node) {
        if (node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); i++) {
                gatherNodesToExclude(list, (AlchemistMoleculeTreeNode) node.getChildAt(i));
            }
        }
        if (node.isExcluded()) {
            list.add(new ExcludedNode((AlchemistMoleculeTreeNode) node, node.getParent().getIndex(node), (AlchemistTreeNode) node.getParent()));
        }
    }

    public void addTreeExpansionListener(TreeExpansionListener tel) {
        getMoleculeTree().addTreeExpansionListener(tel);
    }

    public TreeExpansionListener[] getTreeExpansionListeners() {
        return getMoleculeTree().getTreeExpansionListeners();
    }

    public void removeTreeExpansionListener(TreeExpansionListener tel) {
        getMoleculeTree().removeTreeExpansionListener(tel);
    }

    public void addKeyListener(KeyListener l) {
        getMoleculeTree().addKeyListener(l);
    }

    public KeyListener[] getKeyListeners() {
        return getMoleculeTree().getKeyListeners();
    }

    public void removeKeyListener(KeyListener l) {
        getMoleculeTree().removeKeyListener(l);
    }

    /**
     * Hiding rebuilds excludeList from the excluded nodes now in the tree and detaches them in
     * list order; showing reinserts each entry at its recorded parent and index, then expands the
     * root. Example: excluded siblings at indexes 1 and 3 of five. Removal takes index 1, then the
     * other, which by then sits at 2. Reinserting at 1 and then at 3 gives back the original
     * order.
     */
    public void setExcludedNodesVisible(boolean visible) {
        if (!visible) {
            excludeList.clear();
            gatherNodesToExclude(excludeList, (AlchemistTreeNode) getModel().getRoot());
            for (int i = 0; i < excludeList.size(); i++) {
                ((IterableDefaultTreeModel) getModel()).removeNodeFromParent(excludeList.get(i).getNode());
            }
        } else {
            for (int i = 0; i < excludeList.size(); i++) {
                ((IterableDefaultTreeModel) getModel()).insertNodeInto(excludeList.get(i).getNode(),
                                                                       excludeList.get(i).getParent(),
                                                                       excludeList.get(i).getChildIndex());
            }
            getMoleculeTree().expandPath(new TreePath(getModel().getRoot()));
        }
        getMoleculeTree().putClientProperty(PROPERTY_KEY_SHOW_EXCLUDED, visible);
    }

    public boolean isExcludedNodesVisible() {
        // A missing property counts as hidden.
        return Boolean.TRUE.equals(getMoleculeTree().getClientProperty(PROPERTY_KEY_SHOW_EXCLUDED));
    }

    public void toggleExcludedNodesVisible() {
        setExcludedNodesVisible(!isExcludedNodesVisible());
    }

    /**
     * Sets all four title labels at once and fires the change with the previous value.
     */
    public void setFrameTitlesVisible(boolean visible) {
        boolean oldValue = isFrameTitlesVisible();
        this.frameTitlesVisible = visible;
        getTreeTitle().setVisible(visible);
        getPathTitle().setVisible(visible);
        getMajorTitle().setVisible(visible);
        getSelectedTitle().setVisible(visible);

        firePropertyChange(PROPERTY_KEY_SHOW_FRAME_TITLES, oldValue, visible);
    }

    public boolean isFrameTitlesVisible() {
        return frameTitlesVisible;
    }

    public void toggleFrameTitlesVisible() {
        setFrameTitlesVisible(!isFrameTitlesVisible());
    }

    /**
     * Stores the value as a Float client property, repaints, and fires the change. The metabolite
     * lists are not recalculated; the value reaches only the legend ranges and whatever reads the
     * property while painting.
     */
    public void setMajorMetaboliteLimit(float value) {
        float oldLimit = getMajorMetaboliteLimit();
        getMoleculeTree().putClientProperty(PROPERTY_KEY_MAJOR_METABOLITE_LIMIT, value);
        repaint();

        firePropertyChange(PROPERTY_KEY_MAJOR_METABOLITE_LIMIT, oldLimit, value);
    }

    public void setMinorMetaboliteLimit(float value) {
        float oldLimit = getMinorMetaboliteLimit();
        getMoleculeTree().putClientProperty(PROPERTY_KEY_MINOR_METABOLITE_LIMIT, value);
        repaint();

        firePropertyChange(PROPERTY_KEY_MINOR_METABOLITE_LIMIT, oldLimit, value);
    }

    /**
     * Returns 0.0 when the property is absent, although the tree is given defaults when it is
     * created.
     */
    public float getMajorMetaboliteLimit() {
        Float f = (Float) getMoleculeTree().getClientProperty(PROPERTY_KEY_MAJOR_METABOLITE_LIMIT);
        return f == null ? 0.0f : f.floatValue();
    }

    public float getMinorMetaboliteLimit() {
        Float f = (Float) getMoleculeTree().getClientProperty(PROPERTY_KEY_MINOR_METABOLITE_LIMIT);
        return f == null ? 0.0f : f.floatValue();
    }

    /**
     * Applies only with an interactive provider and is otherwise ignored. An invalid condition is
     * rethrown as an IllegalArgumentException, with the MetabolizerException as its cause.
     */
    public void setTerminationCondition(String chemTerm) {
        if (getMoleculeTree().getDataProvider() instanceof AlchemistTreeViewInteractiveDataProvider) {
            try {
                ((AlchemistTreeViewInteractiveDataProvider) getMoleculeTree().getDataProvider()).getMetabolizer()
                                                                                                .setTermCondition(chemTerm);
            } catch (MetabolizerException e) {
                throw new IllegalArgumentException("Invalid termination condition", e);
            }
        }
    }

    /**
     * Returns null when the provider is not interactive.
     */
    public String getTerminationCondition() {
        if (getMoleculeTree().getDataProvider() instanceof AlchemistTreeViewInteractiveDataProvider) {
            return ((AlchemistTreeViewInteractiveDataProvider) getMoleculeTree().getDataProvider()).getMetabolizer()
                                                                                                  .getTermCondition();
        }
        return null;
    }

    public void setNodeLoading(AlchemistMoleculeTreeNode node, boolean isLoading) {
        getMoleculeTree().setNodeLoading(node, isLoading);
    }

    /**
     * Stores the type, repaints, and fires the change. The value must not be null while detail
     * popups paint, since the popup calls equals on it.
     */
    public void setBorderType(BorderType borderType) {
        BorderType oldType = getBorderType();
        getMoleculeTree().putClientProperty(PROPERTY_KEY_BORDER_TYPE, borderType);
        repaint();

        firePropertyChange(PROPERTY_KEY_BORDER_TYPE, oldType, borderType);
    }

    public BorderType getBorderType() {
        return (BorderType) getMoleculeTree().getClientProperty(PROPERTY_KEY_BORDER_TYPE);
    }

    public void setNodeCaptionDataType(NodeCaptionDataType dataType) {
        NodeCaptionDataType oldType = getNodeCaptionDataType();
        getMoleculeTree().putClientProperty(PROPERTY_KEY_NODE_CAPTION_DATA, dataType);
        repaint();

        firePropertyChange(PROPERTY_KEY_NODE_CAPTION_DATA, oldType, dataType);
    }

    public NodeCaptionDataType getNodeCaptionDataType() {
        return (NodeCaptionDataType) getMoleculeTree().getClientProperty(PROPERTY_KEY_NODE_CAPTION_DATA);
    }

    private JLabel getTreeTitle() {
        if (treeTitle == null) {
            treeTitle = new JLabel("Metabolic Tree");
            treeTitle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY),
                                                                   BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        }
        return treeTitle;
    }

    private JLabel getPathTitle() {
        if (pathTitle == null) {
            pathTitle = new JLabel("Metabolic Route");
            pathTitle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, Color.GRAY),
                                                                   BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        }
        return pathTitle;
    }

    /**
     * The icon sits to the right of the text. Any click on the label opens the list-mode menu just
     * below it.
     */
    protected JLabel getMajorTitle() {
        if (majorTitle == null) {
            majorTitle = new JLabel("Major Metabolites");
            majorTitle.setHorizontalTextPosition(SwingConstants.LEFT);
            majorTitle.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
            majorTitle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.GRAY),
                                                                    BorderFactory.createEmptyBorder(3, 3, 3, 3)));

            majorTitle.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    getMajorSelectorMenu().show(getMajorTitle(), 0, getMajorTitle().getHeight());
                }
            });
        }
        return majorTitle;
    }

    /**
     * Two items, one for each list mode; choosing one calls setMetaboliteListMode, which renames
     * the title and flips the card.
     */
    protected JPopupMenu getMajorSelectorMenu() {
        if (majorTitleSelectorMenu == null) {
            majorTitleSelectorMenu = new JPopupMenu();

            JMenuItem item1 = new JMenuItem(new AbstractAction() {
                private static final long serialVersionUID = -8244035760724996289L;

                public void actionPerformed(ActionEvent e) {
                    setMetaboliteListMode(MetaboliteListMode.MAJOR);
                }
            });
            item1.setText("Major Metabolites");

            JMenuItem item2 = new JMenuItem(new AbstractAction() {
                private static final long serialVersionUID = -7339031514839758161L;

                public void actionPerformed(ActionEvent e) {
                    setMetaboliteListMode(MetaboliteListMode.FINAL);
                }
            });
            item2.setText("Final Metabolites");

            majorTitleSelectorMenu.add(item1);
            majorTitleSelectorMenu.add(item2);
        }
        return majorTitleSelectorMenu;
    }

    private JLabel getSelectedTitle() {
        if (selectedTitle == null) {
            selectedTitle = new JLabel("Selected Molecule");
            selectedTitle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 0, 0, Color.GRAY),
                                                                       BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        }
        return selectedTitle;
    }

    /**
     * The mode is stored before the card panel is asked for, so a first-time build of that panel
     * shows the matching card. Any mode other than MAJOR, null included, shows the final list.
     */
    public void setMetaboliteListMode(MetaboliteListMode listMode) {
        getMoleculeTree().putClientProperty(PROPERTY_KEY_METABOLITE_LIST_MODE, listMode);

        if (listMode == MetaboliteListMode.MAJOR) {
            getMajorTitle().setText("Major Metabolites");
            ((CardLayout) getRightListMetabolitesViewPanel().getLayout()).show(getRightListMetabolitesViewPanel(),
                                                                               MAJOR_VIEW);
        } else {
            getMajorTitle().setText("Final Metabolites");
            ((CardLayout) getRightListMetabolitesViewPanel().getLayout()).show(getRightListMetabolitesViewPanel(),
                                                                               FINAL_VIEW);
        }
    }

    public MetaboliteListMode getMetaboliteListMode() {
        return (MetaboliteListMode) getMoleculeTree().getClientProperty(PROPERTY_KEY_METABOLITE_LIST_MODE);
    }

    public void toggleMetaboliteListMode() {
        // Any mode other than FINAL, null included, switches to FINAL.
        if (getMetaboliteListMode() == MetaboliteListMode.FINAL) {
            setMetaboliteListMode(MetaboliteListMode.MAJOR);
        } else {
            setMetaboliteListMode(MetaboliteListMode.FINAL);
        }
    }

    /**
     * Matches are collected before any removal, so the scan over the list is not disturbed. For
     * each removed entry, entries for that node's children are then removed the same way.
     */
    private void recursiveListRemovalE(AlchemistTreeNode node, List<ExcludedNode> list) {
        List<ExcludedNode> removeList = new ArrayList<ExcludedNode>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getNode().equals(node)) {
                removeList.add(list.get(i));
            }
        }

        for (int i = 0; i < removeList.size(); i++) {
            ExcludedNode exnode = removeList.get(i);
            list.remove(exnode);
            for (int j = 0; j < exnode.getNode().getChildCount(); j++) {
                recursiveListRemovalE((AlchemistTreeNode) exnode.getNode().getChildAt(j), list);
            }
        }
    }

    /**
     * Returns 0 when the substrate was removed and −1 when no top-level substrate has that code.
     * It is synchronized on the panel, the same lock the selection sync uses.
     */
    public synchronized int removeSubstrate(String synthCode) {
        AlchemistTreeNode node = getMoleculeTree().removeMolecule(synthCode);
        return node == null ? -1 : 0;
    }

    /**
     * Synchronized with the other substrate methods. It does nothing unless the tree's provider is
     * interactive.
     */
    public synchronized void addSubstrate(Molecule mol) {
        getMoleculeTree().addMolecule(mol);
    }

    public synchronized void updateSubstrate(String synthCode, Molecule mol) {
        getMoleculeTree().updateMolecule(synthCode, mol);
    }

    public void selectAll() {
        getMoleculeTree().selectAll();
    }

    public void invertSelection() {
        getMoleculeTree().invertSelection();
    }

    public void selectMajorMetabolites() {
        // Selects every entry of the major view even while the final card is shown. The view's
        // listener then pushes that selection into the tree.
        getMajorMetabolitesView().selectAll();
    }

    public void selectPath() {
        getMoleculeTree().selectPath();
    }

    public void selectSiblings() {
        getMoleculeTree().selectSiblings();
    }

    public void selectSubtree() {
        getMoleculeTree().selectSubtree();
    }

    public void unselectAll() {
        getMoleculeTree().clearSelection();
    }

    protected void setExportFileChooser(AlchemistFileChooserForJChem exportFileChooser) {
        this.exportFileChooser = exportFileChooser;
    }

    protected AlchemistFileChooserForJChem getExportFileChooser() {
        return exportFileChooser;
    }

}
