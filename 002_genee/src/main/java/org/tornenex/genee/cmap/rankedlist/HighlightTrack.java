package org.tornenex.genee.cmap.rankedlist;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.event.EventListenerList;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.matrix.Vector;

/**
 * The instances marked on a ranked list: those passing the filter collection. They may be colored
 * and sized by attributes and put in lanes grouped by attributes. Clicking legend entries
 * highlights color values: the instances of the other values are then faded.
 */
public class HighlightTrack {

    private static final Color DEFAULT_COLOR = Color.BLACK;

    private static final Color FADED_COLOR = new Color(220, 220, 220);

    private final RankedListFilterCollection filterCollection;

    private final VectorColorModel colorModel;

    private final EventListenerList listenerList = new EventListenerList();

    private final Set<Object> highlightedColors = new HashSet<Object>();

    private IdSupplier colorBy;

    private IdSupplier sizeBy;

    private boolean sizeByContinuous;

    private Vector[] groupRowsBy;

    private Vector[] groupColumnsBy;

    public HighlightTrack(RankedListFilterCollection filterCollection, VectorColorModel colorModel) {
        this.filterCollection = filterCollection;
        this.colorModel = colorModel;
        filterCollection.addRankedListFilterListener(new RankedListFilterCollectionListener() {
            public void filterChanged(RankedListFilterCollectionEvent e) {
                fireTrackChanged();
            }
        });
    }

    public void addHighlightTrackListener(HighlightTrackListener l) {
        listenerList.add(HighlightTrackListener.class, l);
    }

    public void removeHighlightTrackListener(HighlightTrackListener l) {
        listenerList.remove(HighlightTrackListener.class, l);
    }

    private void fireTrackChanged() {
        HighlightTrackEvent e = new HighlightTrackEvent(this);
        for (HighlightTrackListener l : listenerList.getListeners(HighlightTrackListener.class)) {
            l.trackChanged(e);
        }
    }

    public Collection<Object> getAllInstanceIds() {
        return filterCollection.getInstanceIds();
    }

    public boolean contains(Object id) {
        return filterCollection.contains(id);
    }

    public boolean isEmpty() {
        return filterCollection.size() == 0;
    }

    public VectorColorModel getColorModel() {
        return colorModel;
    }

    /**
     * The color of an instance: that of its color-by value, faded when other values are
     * highlighted; black without a color-by attribute.
     */
    public Color getColor(Object id) {
        if (colorBy == null) {
            return DEFAULT_COLOR;
        }
        Object value = colorBy.get(id);
        if (!highlightedColors.isEmpty() && !highlightedColors.contains(value)) {
            return FADED_COLOR;
        }
        return colorModel.getMappedValue(colorBy, value);
    }

    public IdSupplier getColorBy() {
        return colorBy;
    }

    public void setColorBy(IdSupplier colorBy) {
        this.colorBy = colorBy;
        highlightedColors.clear();
        fireTrackChanged();
    }

    public IdSupplier getSizeBy() {
        return sizeBy;
    }

    public boolean isSizeByContinuous() {
        return sizeByContinuous;
    }

    public void setSizeBy(IdSupplier sizeBy, boolean continuous) {
        this.sizeBy = sizeBy;
        this.sizeByContinuous = continuous;
        fireTrackChanged();
    }

    public Vector[] getGroupRowsBy() {
        return groupRowsBy;
    }

    public void setGroupRowsBy(Vector[] groupRowsBy) {
        this.groupRowsBy = groupRowsBy;
        fireTrackChanged();
    }

    public Vector[] getGroupColumnsBy() {
        return groupColumnsBy;
    }

    public void setGroupColumnsBy(Vector[] groupColumnsBy) {
        this.groupColumnsBy = groupColumnsBy;
        fireTrackChanged();
    }

    public boolean isHighlightedColorsEmpty() {
        return highlightedColors.isEmpty();
    }

    public boolean isColorHighlighted(Object value) {
        return highlightedColors.contains(value);
    }

    /**
     * Highlights the instances with this color-by value, alone or besides those already
     * highlighted.
     */
    public void addHighlightedColor(Object value, boolean clearOthers) {
        if (clearOthers) {
            highlightedColors.clear();
        }
        highlightedColors.add(value);
        fireTrackChanged();
    }

    public void removeHighlightedColor(Object value) {
        highlightedColors.remove(value);
        fireTrackChanged();
    }

    public void clearHighlightedColors() {
        highlightedColors.clear();
        fireTrackChanged();
    }
}
