/*
 * Describes a run of items addressed by index, each with a size and with spacing between them (one
 * shared value or per-gap values). It converts between indices and pixel positions, and notifies
 * registered listeners of changes.
 */
package org.tornenex.genee.heatmap;

public interface SizesAndPositions
{
    void addSizesAndPositionsListener(SizesAndPositionsListener l);

	int getIndex(float pixel, boolean nearest);
	
	int getLength();
	
	float getPosition(int index);

	float getSize();
	
	float getSpaceSize();
	
	float getSpaceSize(int i);
	
	float[] getSpaceSizes();

    void notifyListeners(int oldLength);

    void removeSizesAndPositionsListener(SizesAndPositionsListener l);

	void setLength(int length);

	void setSize(float size);

	void setSpaceSize(float spaceSize);
	
	void setSpaceSizes(float[] spaceSizes);
}
