package org.tornenex.genee.heatmap;

import java.util.EventObject;

/**
 * A change of a SizesAndPositions; its type says what changed.
 */
public class SizesAndPositionsEvent extends EventObject {

    /**
     * The item size changed.
     */
    public static final int SIZE = 1;

    /**
     * The gaps changed.
     */
    public static final int SPACE = 2;

    /**
     * The number of items changed (or anything else).
     */
    public static final int LENGTH = 4;

    private final int type;

    public SizesAndPositionsEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean isSizeChanged() {
        return type == SIZE;
    }

    public boolean isSpacesChanged() {
        return type == SPACE;
    }

    public boolean isLengthChanged() {
        return type == LENGTH;
    }
}
