package org.tornenex.genee.gui;

/**
 * A printable split into tiles indexed 0 to size() - 1. Each tile supplies a body drawable and a
 * header drawable.
 */
public interface TiledPrintable {
    /**
     * Returns the number of tiles in the printable
     *
     * @return the number of tiles in the printable
     */
    public int size();

    /**
     * Returns true if this tile cannot fit on a page without trimming columns
     *
     * @param index which tile
     * @return true if this tile cannot fit on a page without trimming columns
     */
    public boolean isTileHorizontally(int index);

    /**
     * Returns true if this tile cannot fit on a page without trimming rows
     *
     * @param index which tile to fit
     * @return true if this tile cannot fit on a page without trimming rows
     */
    public boolean isTileVertically(int index);

    public Drawable getDrawable(int index);

    public Drawable getDrawableHeader(int index);
}
