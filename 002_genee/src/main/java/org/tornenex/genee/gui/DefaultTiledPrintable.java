/*
 * Holds printable tiles as four parallel lists. Each add appends the drawable, its horizontal and
 * vertical tiling flags and its header at the same index, so one tileIndex addresses all four.
 */
package org.tornenex.genee.gui;

import java.util.ArrayList;
import java.util.List;

public class DefaultTiledPrintable implements TiledPrintable {

    private List<Drawable> drawables = new ArrayList<Drawable>();
    private List<Drawable> headers = new ArrayList<Drawable>();
    private List<Boolean> horizontalList = new ArrayList<Boolean>();
    private List<Boolean> verticalList = new ArrayList<Boolean>();

    public void add(Drawable drawable, boolean tileHorizontally, boolean tileVertically, Drawable header) {
        this.drawables.add(drawable);
        this.horizontalList.add(tileHorizontally);
        this.verticalList.add(tileVertically);
        this.headers.add(header);
    }

    /**
     * Each getter reads tileIndex from one list; any index outside 0 to size() - 1 throws
     * IndexOutOfBoundsException.
     */
    @Override
    public Drawable getDrawable(int tileIndex) {
        return drawables.get(tileIndex);
    }

    @Override
    public Drawable getDrawableHeader(int tileIndex) {
        return headers.get(tileIndex);
    }

    @Override
    public boolean isTileHorizontally(int tileIndex) {
        return horizontalList.get(tileIndex);
    }

    @Override
    public boolean isTileVertically(int tileIndex) {
        return verticalList.get(tileIndex);
    }

    @Override
    public int size() {
        return drawables.size();
    }
}
