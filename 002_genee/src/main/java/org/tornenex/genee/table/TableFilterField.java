package org.tornenex.genee.table;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.TableModel;

import org.tornenex.genee.gui.ActionListenerHelper;
import org.tornenex.genee.heatmap.AbstractIndexedQuickSearch;
import org.tornenex.genee.heatmap.LuceneSearchParser;

/**
 * A search field that filters the rows of a table by the text of their cells (of all columns, or
 * of the field chosen).
 */
public abstract class TableFilterField extends AbstractIndexedQuickSearch {

    private final FilterableTableModel model;

    private final Collection<String> fieldNames;

    /**
     * @param fieldNames the columns offered for searching, or null for all
     */
    public TableFilterField(FilterableTableModel model, Collection<String> fieldNames) {
        super(true);
        this.model = model;
        this.fieldNames = fieldNames;
    }

    @Override
    protected LuceneSearchParser.SearchPredicateAdapterCreator createSearchPredicateAdapterCreator() {
        return new LuceneSearchParser.SearchPredicateAdapterCreator() {
            @Override
            public LuceneSearchParser.IndexedSearchPredicate create(final LuceneSearchParser.InternalSearchPredicate p) {
                return new LuceneSearchParser.IndexedSearchPredicate() {
                    private TableModel table;

                    @Override
                    public boolean accept(int index) {
                        String field = isSearchAllFields() ? null : getDefaultFilterColumnName();
                        for (int j = 0; j < table.getColumnCount(); j++) {
                            if (field != null && !field.equals(table.getColumnName(j))) {
                                continue;
                            }
                            Object value = table.getValueAt(index, j);
                            if (value != null && p.accept(value)) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void setData(Object data) {
                        table = (TableModel) data;
                    }
                };
            }
        };
    }

    @Override
    protected void notifyFilterChanged() {
        model.setFilter(searchPredicate);
        if (searchPredicate == null) {
            clearLabelText();
        } else {
            setLabelText(model.getRowCount(), model.getOriginalRowCount());
        }
        ActionListenerHelper.fireActionPerformed(listenerList, new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    @Override
    protected Collection<String> getAvailableFieldNames() {
        if (fieldNames != null) {
            return fieldNames;
        }
        List<String> names = new ArrayList<String>();
        TableModel actual = model.getActualModel();
        for (int j = 0; j < actual.getColumnCount(); j++) {
            names.add(actual.getColumnName(j));
        }
        return names;
    }
}
