package org.tornenex.genee.matrix.rankedlist;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.matrix.MetadataModel;

/**
 * The ranked lists shown by one ranked list view, with the column metadata they came from and the
 * project's row and column color models. Listeners are told whenever the lists or the things they
 * are drawn with change.
 */
public class DefaultRankedListCollection {

    private MetadataModel columnMetadata;
    private VectorColorModel columnColorModel;
    private VectorColorModel rowColorModel;
    private RankedList[] rankedLists;
    private EventListenerList listenerList = new EventListenerList();

    public DefaultRankedListCollection(MetadataModel columnMetadata, VectorColorModel columnColorModel,
            VectorColorModel rowColorModel, RankedList[] rankedLists) {
        this.columnMetadata = columnMetadata;
        this.columnColorModel = columnColorModel;
        this.rowColorModel = rowColorModel;
        this.rankedLists = rankedLists;
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    public MetadataModel getColumnMetadata() {
        return columnMetadata;
    }

    public VectorColorModel getColumnColorModel() {
        return columnColorModel;
    }

    public VectorColorModel getRowColorModel() {
        return rowColorModel;
    }

    public RankedList getRankedList(int index) {
        return rankedLists[index];
    }

    public int getRankedListCount() {
        return rankedLists.length;
    }

    /**
     * Tells the listeners to redraw the lists.
     */
    public void notifyListeners() {
        ChangeEvent e = new ChangeEvent(this);
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                ((ChangeListener) listeners[i + 1]).stateChanged(e);
            }
        }
    }

    public void setRankedLists(RankedList[] rankedLists, MetadataModel columnMetadata) {
        this.rankedLists = rankedLists;
        this.columnMetadata = columnMetadata;
        notifyListeners();
    }
}
