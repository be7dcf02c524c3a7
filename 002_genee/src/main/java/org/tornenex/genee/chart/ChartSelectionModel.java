package org.tornenex.genee.chart;

import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The items selected in a chart, each addressed by its dataset, series and item index.
 */
public class ChartSelectionModel {

    private final Set<Item> items = new HashSet<Item>();

    private final EventListenerList listenerList = new EventListenerList();

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean isSelected(int datasetIndex, int seriesIndex, int itemIndex) {
        return items.contains(new Item(datasetIndex, seriesIndex, itemIndex));
    }

    /**
     * Selects or deselects one item.
     */
    public void setSelected(int datasetIndex, int seriesIndex, int itemIndex, boolean selected) {
        Item item = new Item(datasetIndex, seriesIndex, itemIndex);
        if (selected ? items.add(item) : items.remove(item)) {
            fireStateChanged();
        }
    }

    public void clear() {
        if (!items.isEmpty()) {
            items.clear();
            fireStateChanged();
        }
    }

    public int size() {
        return items.size();
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    private void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }

    private static final class Item {
        private final int datasetIndex;
        private final int seriesIndex;
        private final int itemIndex;

        Item(int datasetIndex, int seriesIndex, int itemIndex) {
            this.datasetIndex = datasetIndex;
            this.seriesIndex = seriesIndex;
            this.itemIndex = itemIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Item)) {
                return false;
            }
            Item other = (Item) o;
            return datasetIndex == other.datasetIndex && seriesIndex == other.seriesIndex && itemIndex == other.itemIndex;
        }

        @Override
        public int hashCode() {
            return (datasetIndex * 31 + seriesIndex) * 31 + itemIndex;
        }
    }
}
