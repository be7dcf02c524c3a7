/*
 * A menu action that opens a search dialog for the row or column dendrogram. The dialog is built
 * on first use. Its text field runs a query against the ids of the internal nodes, highlights the
 * nodes that match, sorts them by index and hands them to the project, then repaints the
 * dendrogram panel. Hiding the dialog clears the highlights. searchResults and project are shared
 * by the text field and the hide handler.
 */
package org.tornenex.genee.clustering.hierarchical;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.application.GENEEWindowNotifier;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.TimerTextField;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.LuceneSearchParser;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.TrackerUtil;

public class DendrogramSearchAction extends AbstractAction
{
    /**
     * Nodes highlighted by the last search; null when nothing is searched, and kept so their
     * highlight can be cleared later.
     */
    protected List<Node> searchResults;
    private HeatMapPanel heatMapPanel;
    /**
     * Set by the first search update; stays null until then, which the hide handler checks.
     */
    private Project project;
    private boolean row;
    private TimerTextField textField;
    private GENEEWindow window;
    
    public DendrogramSearchAction(HeatMapPanel heatMapPanel, boolean row)
    {
        // The name is also sent as the tracked page view in actionPerformed.
        super("Search " + (row ? "Row" : "Column") + " Dendrogram" + "\u2026");
        this.row = row;
        this.heatMapPanel = heatMapPanel;
    }

    public void actionPerformed(ActionEvent e)
    {
        TrackerUtil.trackPageView((String)getValue(NAME));
        // Builds the dialog and text field only once; later calls reuse them.
        if (window ==null) init();
        window.setVisible(true);

        textField.grabFocus();
    }

    /** Highlights matching internal nodes below the given node and collects them. */
    private void _findNodes(Node node, List<Node> results, LuceneSearchParser.IndexedSearchPredicate filter)
    {
        Node left = node.getLeft();
        Node right = node.getRight();
        node.getId();
        filter.setData(node);
        // The adapter ignores the index and tests the node given to setData, so setData must come
        // first. Setting the highlight on every visited node also clears highlights left by an
        // earlier search.
        boolean filtered = !filter.accept(0);
        node.setHighlighted(!filtered);
        if (!filtered)
        {
            results.add(node);
        }
        
        // Only internal nodes are tested, because leaf children are never visited. The method
        // expects node to be internal, with both children present.
        if (!left.isLeaf()) _findNodes(left, results, filter);
        if (!right.isLeaf()) _findNodes(right, results, filter);
    }

    private static class MySearchPredicateAdapterCreator implements LuceneSearchParser.SearchPredicateAdapterCreator
    {
        public LuceneSearchParser.IndexedSearchPredicate create(final LuceneSearchParser.InternalSearchPredicate internalSearchPredicate)
        {
            return new LuceneSearchParser.IndexedSearchPredicate() {
                // Holds one node at a time, so each predicate serves one traversal in sequence.
                private Node node;
                    public boolean accept(int index) {
                        return internalSearchPredicate.accept(node.getId());
                    }
                    public void setData(Object data) {
                        node = (Node) data;
                    }
            };
        }
    }

    private List<Node> findNodes(Dendrogram dendrogram, String searchString)
    {
        List<Node> results = new ArrayList<Node>();
        LuceneSearchParser.IndexedSearchPredicate filter = LuceneSearchParser.parse(new MySearchPredicateAdapterCreator(), searchString, false, true, 0, "");

        // A dendrogram may have several roots; a root that is a leaf is skipped.
        Node[] rootNodes = dendrogram.getRootNodes();
        for (Node root : rootNodes) {
            if (!root.isLeaf()) _findNodes(root, results, filter);
        }
        
        return results;
    }

    private void init()
    {
        window = Application.createDialog("Search " + (row ? "Row" : "Column") + " Dendrogram", new GENEEWindowNotifier() {
            public void notifyHidden() {
                // With no project, no search has run, so there is nothing to clear.
                if (project == null) return;
                if (searchResults != null) {
                    for (Node node : searchResults) {
                        node.setHighlighted(false);
                    }
                }
                if (row) {
                    project.setHighlightedRowDendrogramNodes(null);
                    heatMapPanel.getRowDendrogramPanel().repaintImage();
                } else {
                    project.setHighlightedColumnDendrogramNodes(null);
                    heatMapPanel.getColumnDendrogramPanel().repaintImage();
                }
            }

            public void notifyShowing() {}
        });

        FormBuilder formBuilder = new FormBuilder();
        formBuilder.setIndentedBorder();
        formBuilder.nextRow();

        formBuilder.addLabel("Search nodes for:");
        textField = new TimerTextField() {
            public void update() {
                // Reads the current project on every update, so the search follows whichever
                // project is active.
                project = Application.getProject();
                Dendrogram dendrogram = row ? project.getRowDendrogram() : project.getColumnDendrogram();
                String text = getText();
                // Blank text clears the old highlights and results rather than searching.
                if (text == null || (text = text.trim()).equals("")) {
                    if (searchResults != null) {
                        for (Node node : searchResults) {
                            node.setHighlighted(false);
                        }
                    }
                    searchResults = null;
                } else {
                    searchResults = findNodes(dendrogram, text);
                }
                // Orders the matches by their float index field.
                Comparator<Node> c = new Comparator<Node>() {
                    public int compare(Node o1, Node o2) {
                        return Float.compare(o1.index, o2.index);
                    }
                };
                if (searchResults != null) Collections.sort(searchResults, c);

                // The project gets null when the text is blank, which clears the highlighted set.
                if (row) {
                    project.setHighlightedRowDendrogramNodes(searchResults);
                    heatMapPanel.getRowDendrogramPanel().repaintImage();
                } else {
                    project.setHighlightedColumnDendrogramNodes(searchResults);
                    heatMapPanel.getColumnDendrogramPanel().repaintImage();
                }
            }
        };
        formBuilder.add(textField);

        window.getContentPane().add(formBuilder.getPanel());
        window.pack();
    }
}
