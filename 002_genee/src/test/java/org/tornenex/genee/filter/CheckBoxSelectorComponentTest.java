package org.tornenex.genee.filter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class CheckBoxSelectorComponentTest {

    /**
     * With "Exclude selection", a applied and then b checked: cancel brings back the applied
     * selection, b and c.
     */
    @Test
    public void cancelRestoresAnExcludedSelection() {
        CheckBoxSelectorComponent selector = new CheckBoxSelectorComponent(Arrays.asList("a", "b", "c"));
        selector.setSelectedItems(Collections.singletonList("a"));
        selector.setExclude(true);
        selector.saveState();
        selector.setSelectedItems(Collections.singletonList("b"));
        selector.setExclude(true);
        selector.restoreState();
        assertEquals(new HashSet<Object>(Arrays.asList("b", "c")), selector.getSelection());
    }

    /**
     * Items checked by the program end "Exclude selection": the selection is the checked item.
     */
    @Test
    public void checkingItemsEndsAnExcludedSelection() {
        CheckBoxSelectorComponent selector = new CheckBoxSelectorComponent(Arrays.asList("a", "b", "c"));
        selector.setExclude(true);
        selector.setSelectedItems(Collections.singletonList("a"));
        assertEquals(Collections.singleton("a"), selector.getSelection());
    }
}
