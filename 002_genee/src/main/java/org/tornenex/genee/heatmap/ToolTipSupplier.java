/*
 * Supplies tooltip content as a map of string keys to string values.
 */
package org.tornenex.genee.heatmap;

import java.util.Map;

public interface ToolTipSupplier
{
    public Map<String, String> getToolTipText();
}
