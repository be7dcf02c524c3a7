/*
 * Pairs a Swing component with the filter it edits.
 */
package org.tornenex.genee.filter;

import javax.swing.JComponent;

public interface FilterComponent {
    public JComponent getComponent();
    public Filter getFilter();
}
