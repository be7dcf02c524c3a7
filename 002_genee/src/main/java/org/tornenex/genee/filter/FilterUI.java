package org.tornenex.genee.filter;

import java.awt.Component;

/**
 * The user interface of a filter shown in a {@link FilterDialog}: apply turns the current choices
 * into a filter and keeps them, cancel returns to the choices of the last apply.
 */
public interface FilterUI {

    IndexedFilter apply();

    void cancel();

    String getFilterName();

    Component getUserInterfaceComponent();
}
