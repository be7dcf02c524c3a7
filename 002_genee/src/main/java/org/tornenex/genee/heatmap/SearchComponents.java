/*
 * Builds the search toolbar for one axis of a heat map, rows or columns: a quick-search field plus
 * buttons for previous match, next match, select all matches, save search and bring matches to
 * top. The constructor wires every button, and it puts a listener on the search field that enables
 * or disables the buttons whenever the search changes. While the bring-to-top toggle is on, that
 * listener also re-sorts the project so the matches come first. Matches arrive as view indices and
 * are converted to model indices before they are used for selection or sorting, because view
 * positions move when the sort order changes.
 */
package org.tornenex.genee.heatmap;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import gnu.trove.set.hash.TIntHashSet;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.tornenex.genee.gui.IconManager;

/**
 * A helper class for bundling together the row or column search components
 */
public class SearchComponents {

    private JButton bringMatchesToTopButton;
    /**
     * Toggle flipped by the bring-to-top button. It is not cleared when the search empties, so the
     * next non-empty search sorts its matches to the top again.
     */
    private boolean bringSearchMatchesToTop;

    private HeatMapPanel heatMapPanel;

    private JButton highlightNextButton;
    private JButton highlightPreviousButton;
    private AbstractProjectQuickSearch quickSearch;
    /**
     * True for the row variant. It picks row or column project calls, sort keys and scroll
     * targets, and only the row variant registers keyboard shortcuts.
     */
    private boolean row;
    private JButton saveSearchButton;
    private JButton selectAllMatchesButton;

    /**
     * Creates a new instance with the given configuration
     *
     * @param heatMapPanel the enclosing {@link HeatMapPanel}
     * @param quickSearch the {@link AbstractProjectQuickSearch} these components operate on
     * @param row a flag for whether the search component is for rows or columns
     */
    public SearchComponents(final HeatMapPanel heatMapPanel, final AbstractProjectQuickSearch quickSearch, boolean row) {
        this.row = row;
        this.heatMapPanel = heatMapPanel;
        this.quickSearch = quickSearch;

        quickSearch.setHintText(row ? "Search Rows" : "Search Columns");

        // Runs on each action from the search field. It reads the button fields when it fires, so
        // it relies on the buttons being created further down in this constructor before the first
        // search action.
        quickSearch.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                final boolean empty = quickSearch.isEmpty();
                highlightNextButton.setEnabled(!empty);
                highlightPreviousButton.setEnabled(!empty);
                // Select-all also needs at least one match; the other four buttons need only
                // non-empty search text.
                selectAllMatchesButton.setEnabled((!empty) && (quickSearch.getNumberOfMatches() > 0));
                saveSearchButton.setEnabled(!empty);
                bringMatchesToTopButton.setEnabled(!empty);
                // An empty search disables bring-to-top. If the leading sort key is still a
                // matches-first key, it is dropped and the remaining keys are reapplied. Only
                // position 0 is checked, which is where bringMatchesToTop inserts the key.
                if (!bringMatchesToTopButton.isEnabled()) {
                    final Project project = quickSearch.getProject();
                    final List<ProjectSortKey> sortKeys = getSortKeys();
                    if ((sortKeys.size() > 0) && (sortKeys.get(0) instanceof SortKeys.SelectedIndicesFirstSortKey)) {
                        sortKeys.remove(0);
                        if (row) {
                            project.setRowSortOrder(sortKeys);
                        } else {
                            project.setColumnSortOrder(sortKeys);
                        }
                    }
                }

                // If this is not the empty filter then put matching rows at top...
                if (!quickSearch.isEmpty() && bringSearchMatchesToTop) {
                    // Detaches itself while re-sorting so that any search action raised by setting
                    // the sort order does not re-enter this listener.
                    quickSearch.removeActionListener(this);
                    try {
                        // Rebuilds the matches-first key from the current matches, so a changed
                        // search replaces the earlier key rather than adding another.
                        List<ProjectSortKey> sortKeys = getSortKeys();
                        bringMatchesToTop(sortKeys);
                        if (row) {
                            quickSearch.getProject().setRowSortOrder(sortKeys);
                        } else {
                            quickSearch.getProject().setColumnSortOrder(sortKeys);
                        }
                    } finally {
                        // Always re-register, even if re-sorting threw an exception
                        quickSearch.addActionListener(this);
                    }
                }
            }
        });

        selectAllMatchesButton = new JButton(IconManager.loadIcon("16x16/49299.sc_selectall.png"));
        selectAllMatchesButton.setToolTipText("Select all matches. Shift-click to add to selection.");
        selectAllMatchesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Holding Shift during the click unions the matches with the current selection; a
                // plain click replaces the selection.
                boolean add = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
                selectAllMatches(add);
            }
        });

        saveSearchButton = new JButton(IconManager.loadIcon("16x16/48963.sc_saveas.png"));
        saveSearchButton.setToolTipText("Save this search");
        saveSearchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                quickSearch.saveSearch();
            }
        });

        bringMatchesToTopButton = new JButton(IconManager.loadIcon("16x16/1369895138_go-top.png"));
        bringMatchesToTopButton.setToolTipText("Bring matches to top");
        bringMatchesToTopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each click flips the toggle. All matches-first keys are stripped, then one is
                // added back only if the toggle is now on, so two clicks return to the plain sort
                // order.
                bringSearchMatchesToTop = !bringSearchMatchesToTop;
                List<ProjectSortKey> sortKeys = getSortKeys();
                removeSelectedIndicesFirstSortKey(sortKeys);
                if (bringSearchMatchesToTop) {
                    bringMatchesToTop(sortKeys);
                }
                
                final Project project = quickSearch.getProject();
                if (row) {
                    project.setRowSortOrder(sortKeys);
                } else {
                    project.setColumnSortOrder(sortKeys);
                }

            }
        });

        highlightNextButton = new JButton(IconManager.loadIcon("16x16/13960.navigate-next.gif"));
        highlightNextButton.setToolTipText("Go to the next match");
        if (row) {
            // Menu-shortcut plus G (Ctrl on most platforms, Command on macOS) goes to the next
            // match. It is bound on the heat map panel, so it fires while focus is anywhere inside
            // the panel.
            KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
            ActionListener l = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The enabled check keeps the shortcut inert while the search is empty.
                    if (highlightNextButton.isEnabled()) {
                        highlightNextButton.doClick();
                    }
                }
            };

            heatMapPanel.registerKeyboardAction(l, "Find Next", ks, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        highlightNextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The index returned by nextMatch is scrolled into view on the row or column axis.
                int next = quickSearch.nextMatch();
                if (row) {
                    heatMapPanel.scrollToRow(next);
                } else {
                    heatMapPanel.scrollToColumn(next);
                }
            }
        });

        highlightPreviousButton = new JButton(IconManager.loadIcon("16x16/13964.navigate-previous.gif"));
        highlightPreviousButton.setToolTipText("Go to the previous match");
        if (row) {
            // Adding Shift to the same stroke goes to the previous match.
            KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK);
            ActionListener l = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (highlightPreviousButton.isEnabled()) {
                        highlightPreviousButton.doClick();
                    }
                }
            };

            heatMapPanel.registerKeyboardAction(l, "Find Previous", ks, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        highlightPreviousButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final int previous = quickSearch.previousMatch();
                if (row) {
                    heatMapPanel.scrollToRow(previous);
                } else {
                    heatMapPanel.scrollToColumn(previous);
                }
            }
        });

        HeatMapToolBar.configure(selectAllMatchesButton);
        HeatMapToolBar.configure(highlightPreviousButton);
        HeatMapToolBar.configure(highlightNextButton);
        HeatMapToolBar.configure(saveSearchButton);
        HeatMapToolBar.configure(bringMatchesToTopButton);

        // Every button starts disabled. The search-field listener above enables them once there is
        // search text.
        highlightNextButton.setEnabled(false);
        highlightPreviousButton.setEnabled(false);
        selectAllMatchesButton.setEnabled(false);
        saveSearchButton.setEnabled(false);
        bringMatchesToTopButton.setEnabled(false);
    }
   

    /**
     * Creates and returns a panel holding the search field and its buttons
     * @return the search panel
     */
    public JComponent createComponent() {
        // The first column grows to absorb extra width so the search field stretches, while the
        // five buttons keep their preferred width. Each call builds a new panel around the same
        // components, and Swing gives a component only one parent, so a second call takes them out
        // of the first panel.
        JPanel panel = new JPanel(new FormLayout("p:g,p,p,p,p,p", "p:g"));
        CellConstraints cc = new CellConstraints();

        panel.add(getSearchField(), cc.xy(1,1));
        panel.add(getHighlightPrevious(), cc.xy(2,1));
        panel.add(getHighlightNext(), cc.xy(3,1));
        panel.add(getSelectAllMatchesButton(), cc.xy(4,1));
        panel.add(getSaveSearchButton(), cc.xy(5,1));
        panel.add(getBringMatchesToTopButton(), cc.xy(6,1));

        return panel;
    }

    /**
     * Returns the {Bring matches to top} button
     * @return the {Bring matches to top} button
     */
    public JButton getBringMatchesToTopButton() {
        return bringMatchesToTopButton;
    }

    /**
     * Returns the {Go to next match} button
     * @return the {Go to next match} button
     */
    public Component getHighlightNext() {
        return highlightNextButton;
    }

    public Component getHighlightPrevious() {
        return highlightPreviousButton;
    }

    /**
     * Returns the {@link org.tornenex.genee.heatmap.ProjectQuickFilter filter text control }
     * @return the {@link org.tornenex.genee.heatmap.ProjectQuickFilter filter text control }
     */
    public AbstractProjectQuickSearch getQuickFilter() {
        // Returns the same object as getQuickSearch.
        return quickSearch;
    }

    /**
     * Returns the {@link org.tornenex.genee.heatmap.ProjectQuickFilter search text control }
     * @return the {@link org.tornenex.genee.heatmap.ProjectQuickFilter search text control }
     */
    public AbstractProjectQuickSearch getQuickSearch() {
        return quickSearch;
    }

    /**
     * Returns the Save Search button
     * @return the Save Search button
     */
    public JButton getSaveSearchButton() {
        return saveSearchButton;
    }


    public Component getSearchField() {
        return quickSearch.getComponent();
    }

    /**
     * Returns the {Select All Matches} button
     * @return the {Select All Matches} button
     */
    public JButton getSelectAllMatchesButton() {
        return selectAllMatchesButton;
    }

    /**
     * Selects all matched elements in the search
     * @param addToSelection whether to add the matched indices to the selection
     */
    public void selectAllMatches(boolean addToSelection) {
        // Highlighted indices are view positions; each is converted because the project's
        // selection setters take model indices. The set drops duplicates between the matches and
        // the earlier selection. For example, matches at view rows 0 and 2 that map to model rows
        // 5 and 9, shift-clicked while rows 9 and 12 are selected, give the selection {5, 9, 12}.
        int[] indices = quickSearch.getHighlightedIndices();
        final Project project = quickSearch.getProject();
        int [] priorSelection = new int[0];
        if (row) {
            if (addToSelection) {
                priorSelection = project.getRowSelectionModel().getSelectedModelIndices();
            }
            final TIntHashSet set = new TIntHashSet();
            for (int i = 0, length = indices.length; i < length; i++) {
                set.add(project.convertViewRowIndexToModel(indices[i]));
            }
            for (int prior : priorSelection) {
                set.add(prior);
            }
            project.setSelectedModelRowIndices(set.toArray());
            // Moves keyboard focus to the table of the axis that was just selected.
            heatMapPanel.getRowTable().requestFocusInWindow();
        } else {
            if (addToSelection) {
                priorSelection = project.getColumnSelectionModel().getSelectedModelIndices();
            }
            final TIntHashSet set = new TIntHashSet();
            for (int i = 0, length = indices.length; i < length; i++) {
                set.add(project.convertViewColumnIndexToModel(indices[i]));
            }
            for (int prior : priorSelection) {
                set.add(prior);
            }
            project.setSelectedModelColumnIndices(set.toArray());
            heatMapPanel.getColumnTable().requestFocusInWindow();
        }
    }

    /**
     * Shows or hides the search field and all five buttons together.
     */
    public void setVisible(boolean b) {
        quickSearch.setVisible(b);
        highlightPreviousButton.setVisible(b);
        highlightNextButton.setVisible(b);
        selectAllMatchesButton.setVisible(b);
        saveSearchButton.setVisible(b);
        bringMatchesToTopButton.setVisible(b);
    }

    /**
     * Manages the {@link org.tornenex.genee.heatmap.SortKeys.SelectedIndicesFirstSortKey} keys for a project
     * @param sortKeys a current list of {@link ProjectSortKey} for row or column sorting
     */
    protected void bringMatchesToTop(List<ProjectSortKey> sortKeys) {
        final Project project = quickSearch.getProject();
        // Model indices identify the matches apart from their view position, so the key stays
        // correct after the sort it triggers moves them. The conversion must happen before the new
        // order is applied, because it uses the current view order.
        final int [] viewIndices = quickSearch.getHighlightedIndices();
        final Set<Integer> modelIndices = new HashSet<Integer>();
        if (row) {
            for (int i = 0, length = viewIndices.length; i < length; i++) {
                modelIndices.add(project.convertViewRowIndexToModel(viewIndices[i]));
            }
        } else {
            for (int i = 0, length = viewIndices.length; i < length; i++) {
                modelIndices.add(project.convertViewColumnIndexToModel(viewIndices[i]));
            }
        }
        // Any older matches-first key is removed, and the new one goes in at index 0 so that it is
        // the primary sort key ahead of the existing ones.
        removeSelectedIndicesFirstSortKey(sortKeys);
        sortKeys.add(0, new SortKeys.SelectedIndicesFirstSortKey(modelIndices));
    }

    /**
     * Returns a copy, so callers can edit the list freely. The project sees the change only when
     * the list is passed back to setRowSortOrder or setColumnSortOrder.
     */
    private List<ProjectSortKey> getSortKeys() {
        final Project project = quickSearch.getProject();
        return row ? new ArrayList<ProjectSortKey>(project.getRowSortKeys()) : new ArrayList<ProjectSortKey>(project.getColumnSortKeys());
    }

    /**
     * After a removal, i and size step back so that the element shifted into slot i is checked
     * too. For example, [S, S, K] loses both S keys and leaves [K].
     */
    private static void removeSelectedIndicesFirstSortKey(List<ProjectSortKey> sortKeys) {
        int size = sortKeys.size();
        for (int i = 0; i < size; i++) {
            final ProjectSortKey key = sortKeys.get(i);
            if (key instanceof SortKeys.SelectedIndicesFirstSortKey) {
                sortKeys.remove(i);
                i--;
                size--;
            }
        }
    }

}
