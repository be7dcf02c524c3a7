package org.tornenex.genee.heatmap;

import gnu.trove.list.array.TIntArrayList;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Keeps the selection in view indices in a list selection model and tells selection listeners
 * when it changes (once the change is no longer adjusting). Subclasses convert between view and
 * model indices.
 */
public abstract class AbstractSelectionModel implements SelectionModel {
    protected Project project;
    private DefaultListSelectionModel viewSelectionModel = new DefaultListSelectionModel();
    private EventListenerList listenerList = new EventListenerList();

    public AbstractSelectionModel(Project project) {
        this.project = project;
        viewSelectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    fireSelectionChanged();
                }
            }
        });
    }

    public void addSelectionListener(SelectionListener l) {
        listenerList.add(SelectionListener.class, l);
    }

    public void removeSelectionListener(SelectionListener l) {
        listenerList.remove(SelectionListener.class, l);
    }

    public int[] getSelectedModelIndices() {
        int[] indices = getSelectedViewIndices();
        for (int i = 0; i < indices.length; i++) {
            indices[i] = convertViewIndexToModel(indices[i]);
        }
        return indices;
    }

    public int[] getSelectedViewIndices() {
        TIntArrayList indices = new TIntArrayList();
        if (!viewSelectionModel.isSelectionEmpty()) {
            for (int i = viewSelectionModel.getMinSelectionIndex(), max = viewSelectionModel.getMaxSelectionIndex(); i <= max; i++) {
                if (viewSelectionModel.isSelectedIndex(i)) {
                    indices.add(i);
                }
            }
        }
        return indices.toArray();
    }

    public int getSelectionCount() {
        return getSelectedViewIndices().length;
    }

    public ListSelectionModel getViewSelectionModel() {
        return viewSelectionModel;
    }

    public boolean isViewIndexSelected(int viewIndex) {
        return viewSelectionModel.isSelectedIndex(viewIndex);
    }

    public void setSelectedModelIndices(int[] modelIndices) {
        viewSelectionModel.setValueIsAdjusting(true);
        viewSelectionModel.clearSelection();
        for (int modelIndex : modelIndices) {
            int viewIndex = convertModelIndexToView(modelIndex);
            if (viewIndex != -1) {
                viewSelectionModel.addSelectionInterval(viewIndex, viewIndex);
            }
        }
        viewSelectionModel.setValueIsAdjusting(false);
    }

    protected abstract int convertModelIndexToView(int modelIndex);

    protected abstract int convertViewIndexToModel(int viewIndex);

    private void fireSelectionChanged() {
        SelectionEvent e = new SelectionEvent(this);
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == SelectionListener.class) {
                ((SelectionListener) listeners[i + 1]).valueChanged(e);
            }
        }
    }
}
