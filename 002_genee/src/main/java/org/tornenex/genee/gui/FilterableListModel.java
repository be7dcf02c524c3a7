package org.tornenex.genee.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;

import org.tornenex.genee.heatmap.LuceneSearchParser;

/**
 * A list model that shows those of its items a filter accepts (all without a filter).
 */
public class FilterableListModel extends AbstractListModel {

    private final DefaultListModel actualModel = new DefaultListModel();

    private final List<Object> visible = new ArrayList<Object>();

    private LuceneSearchParser.IndexedSearchPredicate filter;

    public FilterableListModel() {
    }

    /**
     * The model holding all items.
     */
    public DefaultListModel getActualModel() {
        return actualModel;
    }

    public void setItems(Collection<?> items) {
        actualModel.clear();
        for (Object item : items) {
            actualModel.addElement(item);
        }
        update();
    }

    public void addElement(Object item) {
        actualModel.addElement(item);
        update();
    }

    /**
     * Shows only the items whose index in the actual model the filter accepts; null shows all.
     */
    public void setFilter(LuceneSearchParser.IndexedSearchPredicate filter) {
        this.filter = filter;
        update();
    }

    private void update() {
        int oldSize = visible.size();
        visible.clear();
        if (filter != null) {
            filter.setData(this);
        }
        for (int i = 0; i < actualModel.size(); i++) {
            if (filter == null || filter.accept(i)) {
                visible.add(actualModel.get(i));
            }
        }
        if (oldSize > 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
        }
        if (!visible.isEmpty()) {
            fireIntervalAdded(this, 0, visible.size() - 1);
        }
    }

    @Override
    public int getSize() {
        return visible.size();
    }

    @Override
    public Object getElementAt(int index) {
        return visible.get(index);
    }
}
