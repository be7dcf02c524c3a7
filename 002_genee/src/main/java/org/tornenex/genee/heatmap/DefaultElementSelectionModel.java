package org.tornenex.genee.heatmap;

/**
 * The cell selection that a project starts with.
 */
public class DefaultElementSelectionModel implements ElementSelectionModel {
}
