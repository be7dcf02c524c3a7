package org.tornenex.genee.heatmap;

import gnu.trove.set.hash.TIntHashSet;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.tornenex.genee.gui.ActionListenerHelper;
import org.tornenex.genee.matrix.MetadataModel;

/**
 * Searches the annotations of the rows or the columns of a project (as they are shown) and
 * highlights the matches; the matches follow sorting and filtering of the project.
 */
public abstract class AbstractProjectQuickSearch extends AbstractIndexedQuickSearch implements QuickFilter {

    private final Project project;

    private final boolean rows;

    private int[] matches = new int[0];

    private TIntHashSet matchSet = new TIntHashSet();

    private int current = -1;

    protected AbstractProjectQuickSearch(Project project, boolean rows) {
        super(true);
        this.project = project;
        this.rows = rows;
        project.addProjectListener(new ProjectListener() {
            @Override
            public void projectChanged(ProjectEvent e) {
                if (searchPredicate != null && (rows ? e.isRowChanged() : e.isColumnChanged())) {
                    notifyFilterChanged();
                }
            }
        });
    }

    private MetadataModel getMetadata() {
        return rows ? project.getSortedFilteredDataset().getRowMetadata()
                : project.getSortedFilteredDataset().getColumnMetadata();
    }

    @Override
    protected LuceneSearchParser.SearchPredicateAdapterCreator createSearchPredicateAdapterCreator() {
        return new LuceneSearchParser.SearchPredicateAdapterCreator() {
            @Override
            public LuceneSearchParser.IndexedSearchPredicate create(LuceneSearchParser.InternalSearchPredicate p) {
                return new LuceneSearchParser.MetadataSearchPredicateAdapter(p);
            }
        };
    }

    @Override
    protected void notifyFilterChanged() {
        current = -1;
        if (searchPredicate == null) {
            matches = new int[0];
            clearLabelText();
        } else {
            MetadataModel metadata = getMetadata();
            searchPredicate.setData(metadata);
            matches = QuickRowSearch.getMatches(searchPredicate, metadata.getItemCount());
            setLabelText(matches.length, metadata.getItemCount());
        }
        matchSet = new TIntHashSet(matches);
        ActionListenerHelper.fireActionPerformed(listenerList, new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    @Override
    protected Collection<String> getAvailableFieldNames() {
        List<String> names = new ArrayList<String>();
        MetadataModel metadata = getMetadata();
        for (int i = 0, n = metadata.getMetadataCount(); i < n; i++) {
            names.add(metadata.getColumnName(i));
        }
        return names;
    }

    @Override
    protected String getSavedSearchKey() {
        return rows ? "heat.map.rows.saved.search" : "heat.map.columns.saved.search";
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public int[] getHighlightedIndices() {
        return matches.clone();
    }

    public boolean isHighlighted(int viewIndex) {
        return matchSet.contains(viewIndex);
    }

    public int getNumberOfMatches() {
        return matches.length;
    }

    /**
     * The view index of the next match, going round; -1 when there is none.
     */
    public int nextMatch() {
        if (matches.length == 0) {
            return -1;
        }
        current = (current + 1) % matches.length;
        return matches[current];
    }

    /**
     * The view index of the previous match, going round; -1 when there is none.
     */
    public int previousMatch() {
        if (matches.length == 0) {
            return -1;
        }
        current = current <= 0 ? matches.length - 1 : current - 1;
        return matches[current];
    }
}
