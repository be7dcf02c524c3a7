package org.tornenex.genee.heatmap;

/**
 * Searches the columns of a project.
 */
public class QuickColumnSearch extends AbstractProjectQuickSearch {

    public QuickColumnSearch(Project project) {
        super(project, false);
    }
}
