package org.tornenex.genee.heatmap;

/**
 * The selected cells of a project's heat map.
 */
public interface ElementSelectionModel {
}
