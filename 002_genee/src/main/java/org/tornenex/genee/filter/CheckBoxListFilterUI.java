/*
 * Filter UI backed by a CheckBoxSelectorComponent, where apply commits the component's state and
 * cancel reverts it.
 */
package org.tornenex.genee.filter;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;

public class CheckBoxListFilterUI<T> implements FilterUI {

    protected String filterName;
    protected Set selectedValuesSet;
    protected CheckBoxSelectorComponent filterSelectionComponent;

    public CheckBoxListFilterUI(String filterName, Collection values) {
        this.filterName = filterName;
        init(values);
    }

    /**
     * saveState runs first, so a later cancel reverts to this point. The filter is then built from
     * the set just stored, which holds the unchecked values in exclude mode.
     */
    public IndexedFilter apply() {
        filterSelectionComponent.saveState();
        selectedValuesSet = filterSelectionComponent.getSelectedItems();
        return new SetIndexedFilter(selectedValuesSet);
    }

    /**
     * Restores the checks, exclude flag and search text from the last apply, or the initial empty
     * state if apply was never called.
     */
    public void cancel() {
        filterSelectionComponent.restoreState();
    }

    public String getFilterName() {
        return filterName;
    }

    public CheckBoxSelectorComponent getFilterSelectionComponent() {
        return filterSelectionComponent;
    }

    public Component getUserInterfaceComponent() {
        return filterSelectionComponent.getComponent();
    }

    private void init(Collection values) {

        filterSelectionComponent = new CheckBoxSelectorComponent(values);
        selectedValuesSet = filterSelectionComponent.getSelectedItems();

    }

}
