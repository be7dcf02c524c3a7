/*
 * Manages the drop area that collects ranked-list filters. Dropping a filterable attribute builds
 * a button that carries a RankedListFilter, its FilterDialog and a popup menu, and the filter is
 * linked to one shared RankedListFilterCollection. The dialog pushes its collector's results into
 * the filter as instance ids. The collection's listener rewrites the status label as the
 * collection size out of the ranked list size. Removing a button takes its filter out of the
 * collection and disposes its dialog, and button enabled states are copied onto the filters before
 * a single collection update.
 */
package org.tornenex.genee.cmap.rankedlist;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;

import org.tornenex.genee.filter.CheckBoxListFilterUI;
import org.tornenex.genee.filter.CheckBoxSelectorComponent;
import org.tornenex.genee.filter.FilterDialog;
import org.tornenex.genee.filter.FilterUI;
import org.tornenex.genee.filter.RankedListFilterableAttribute;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.grid.DragDropButton;
import org.tornenex.genee.gui.grid.DragDropComponent;
import org.tornenex.genee.gui.grid.DragOwner;
import org.tornenex.genee.gui.grid.DropListPanel;
import org.tornenex.genee.matrix.rankedlist.RankedList;

public class RankedListFilterDropPanel extends DropListPanel {

    /**
     * Shared by every filter this panel builds; its filter count and size drive the status label.
     */
    private RankedListFilterCollection rankedListFilterCollection;
    /**
     * Supplies the total shown in the label and is given to each new filter's results collector.
     */
    private RankedList                 rankedList;
    private JLabel filterLabel;

    public RankedListFilterDropPanel(final RankedList rankedList) {
        // Accepts drags of a bare attribute, of existing filter data, or of a button moved from
        // elsewhere; the other arguments go to the superclass as given.
        super(new Class[]{RankedListFilterableAttribute.class, RankedListFilterData.class, DragDropComponent.class},
                true, true, null, "Filters");
        this.rankedList = rankedList;
        // The same single-space text is restored whenever the collection reports no filters.
        filterLabel = new JLabel(" ");
        rankedListFilterCollection = new RankedListFilterCollection();
        rankedListFilterCollection.addRankedListFilterListener(new RankedListFilterCollectionListener() {
            public void filterChanged(RankedListFilterCollectionEvent rlfce) {
                // With no filters the label is blanked; otherwise, for example, a collection size
                // of 40 over a list of 100 reads "40 out of 100".
                if (rankedListFilterCollection.getFilterCount() == 0) {
                    filterLabel.setText(" ");
                } else {
                    filterLabel.setText(rankedListFilterCollection.size() + " out of " + rankedList.size());
                }
            }
        });
    }

    public JLabel getFilterLabel() {
        return filterLabel;
    }

    public RankedListFilterCollection getRankedListFilterCollection() {
        return rankedListFilterCollection;
    }

    /**
     * Assumes the button carries RankedListFilterData, since the cast fails for any other data;
     * the superclass removes the button first, then its filter leaves the collection and its
     * dialog is disposed.
     */
    public void removeDragDropComponent(DragDropComponent dragDropButton, boolean mouseOver) {
        super.removeDragDropComponent(dragDropButton, mouseOver);
        RankedListFilterData filterData = (RankedListFilterData) dragDropButton.getData();
        rankedListFilterCollection.removeFilter(filterData.getRankedListFilter());
        filterData.getFilterDialog().dispose();
    }

    /**
     * Adds a filter without user interaction: drop with false skips showing the dialog, then the
     * check-box selection is set and the dialog's apply step runs. Works only when the attribute's
     * filter UI is a CheckBoxListFilterUI, otherwise the cast throws.
     */
    public void programatticDrop(final RankedListFilterableAttribute filterable, Collection items) {
        DragDropComponent dragDropComponent = drop(filterable, false);
        RankedListFilterData filterData = (RankedListFilterData) dragDropComponent.getData();
        CheckBoxListFilterUI filterUI = (CheckBoxListFilterUI)filterData.getFilterDialog().getFilterUI();
        CheckBoxSelectorComponent filterSelectionComponent = filterUI.getFilterSelectionComponent();
        filterSelectionComponent.setSelectedItems(items);;
        filterData.getFilterDialog().apply();
    }

    /**
     * A button that already carries filter data is re-owned with its own menu customizer, its
     * filter is added back to the collection and its dialog shown. A button with a bare attribute
     * gets data from a newly built, interactively shown component, whose data, owner and
     * customizer are copied onto it.
     */
    public void setOwner(DragDropComponent dragDropComponent, DragOwner owner) {
        if (dragDropComponent.getData() instanceof RankedListFilterData) {
            RankedListFilterData filterData = (RankedListFilterData) dragDropComponent.getData();
            dragDropComponent.setOwner(dragDropComponent.getData(), owner, filterData.getPopupMenuCustomizer());
            this.rankedListFilterCollection.addFilter(filterData.getRankedListFilter());
            filterData.getFilterDialog().show();
        } else {
            DragDropComponent btn = createDragDropComponent(UIUtil.getWindowForComponent(getComponent()), (RankedListFilterableAttribute)dragDropComponent.getData(), this.rankedListFilterCollection, this.rankedList, owner, true);
            dragDropComponent.setOwner(btn.getData(), btn.getOwner(), btn.getMenuCustomizer());
        }
    }

    /**
     * Reuses the button already made for the same attribute and shows its dialog again, so this
     * path never builds a second filter for one attribute; any transfer that is not an attribute
     * throws RuntimeException.
     */
    protected DragDropComponent createDragDropComponent(Object transferData, DragOwner dragOwner, boolean interactive) {
        if (transferData instanceof RankedListFilterableAttribute) {
            DragDropComponent dragDropComponent = getDragDropComponent((RankedListFilterableAttribute) transferData);
            if (dragDropComponent != null) {
                RankedListFilterData rankedListFilterData = (RankedListFilterData)dragDropComponent.getData();
                rankedListFilterData.getFilterDialog().show();
                return dragDropComponent;
            } else {
                return createDragDropComponent(UIUtil.getWindowForComponent(getComponent()), (RankedListFilterableAttribute) transferData, this.rankedListFilterCollection, this.rankedList, dragOwner, interactive);
            }
        } else {
            throw new RuntimeException();
        }
    }

    public void notifyChanged(String sourceOwnerName, String destOwnerName) {
        // Copies each button's enabled state onto its filter. changed latches true on the first
        // mismatch, but the loop still syncs every filter, and the collection is updated once,
        // only if some state actually differed.
        List<DragDropComponent> dragDropComponents = getDragDropComponents(true);
        boolean changed = false;
        for (DragDropComponent dragDropComponent : dragDropComponents) {
            RankedListFilterData filterData = (RankedListFilterData) dragDropComponent.getData();
            boolean previous = filterData.getRankedListFilter().isEnabled();
            if (!changed) {
                changed = previous != dragDropComponent.isEnabled();
            }
            filterData.getRankedListFilter().setEnabled(dragDropComponent.isEnabled());
        }
        if (changed) {
            rankedListFilterCollection.update();
        }
    }

    /**
     * Matches by identity (==), so only the same attribute instance counts; returns null when
     * nothing matches.
     */
    private DragDropComponent getDragDropComponent(RankedListFilterableAttribute rankedListFilterableAttribute) {
        List<DragDropComponent> dragDropComponents = getDragDropComponents();
        for (DragDropComponent dragDropComponent : dragDropComponents) {
            if (((RankedListFilterData) dragDropComponent.getData()).getFilterableAttribute() == rankedListFilterableAttribute) {
                return dragDropComponent;
            }
        }
        return null;
    }

    /**
     * Builds the filter, named after its UI, plus its dialog and popup menu. The dialog override
     * feeds the collector's results into the filter as instance ids whenever it reports a change,
     * and the dialog is shown at once only when interactive is true.
     */
    private static DragDropComponent createDragDropComponent(Container parent, RankedListFilterableAttribute filterableAttribute, RankedListFilterCollection rankedListFilterCollection, RankedList rankedList, DragOwner dragOwner, boolean interactive) {
        FilterUI rankedListFilterUI = filterableAttribute.createFilterUI();
        final RankedListFilter rankedListFilter = new RankedListFilter(rankedListFilterUI.getFilterName());
        rankedListFilter.setRankedListFilterCollection(rankedListFilterCollection);
        final FilterDialog filterDialog = new FilterDialog(parent, rankedListFilterUI, filterableAttribute.getFilterValuesSupplier(), new RankedListFilterResultsCollector(rankedList)) {
            protected void notifyChanged() {
                rankedListFilter.setInstanceIds(filterResultsCollector.getResults());
            }
        };
        DragDropButton.PopupMenuCustomizer popupMenuCustomizer = new RankedListFilterPopupMenuCustomizer(filterDialog);
        if (interactive) {
            filterDialog.show();
        }
        return new DragDropButton(new RankedListFilterData(filterableAttribute, filterDialog, rankedListFilter, filterableAttribute.getFilterValuesSupplier(), popupMenuCustomizer), dragOwner, popupMenuCustomizer);
    }

    /**
     * Adds a "Filter" entry to the button's popup menu that reopens the same dialog; the data
     * argument is ignored.
     */
    private static class RankedListFilterPopupMenuCustomizer implements DragDropButton.PopupMenuCustomizer {
        private AbstractAction filterAction;

        private RankedListFilterPopupMenuCustomizer(final FilterDialog filterDialog) {
            filterAction = new AbstractAction("Filter") {
                public void actionPerformed(ActionEvent e) {
                    filterDialog.show();
                }
            };
        }

        public void customize(JMenu menu, Object data) {
            menu.add(filterAction);
        }
    }

}
