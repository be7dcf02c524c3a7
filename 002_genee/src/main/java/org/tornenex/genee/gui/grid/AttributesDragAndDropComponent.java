package org.tornenex.genee.gui.grid;

import org.tornenex.genee.matrix.OrientedVector;

/**
 * Dragging row and column attributes (annotation vectors, as dragged from an
 * {@link AttributesVerticalDragComponent}) onto drop lists.
 */
public class AttributesDragAndDropComponent {

    /**
     * What a drop list of attributes accepts: a dragged attribute, or a component moved from
     * another drop list.
     */
    public static final Class<?>[] ACCEPT_DROP_TYPES = new Class<?>[]{OrientedVector.class, DragDropComponent.class};

    private AttributesDragAndDropComponent() {
    }
}
