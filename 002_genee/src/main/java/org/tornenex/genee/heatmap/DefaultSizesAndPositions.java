/*
 * Maps element indices on one heatmap axis to float positions and back. Every element is `size`
 * wide, and element i starts at size * i plus the spacing the FloatSizeSequence accumulates before
 * it. Position-to-index lookups binary-search getPosition, in either an exact or a gap-tolerant
 * mode. The static getIndices collects every element whose extent touches a given position.
 */
package org.tornenex.genee.heatmap;

import gnu.trove.list.array.TIntArrayList;

public class DefaultSizesAndPositions extends AbstractSizesAndPositions {
    private int length;
    private float size = 12;
    /**
     * This is the width that nonzero gaps are reset to by setSpaceSize(float); zero gaps stay
     * zero.
     */
    private float spaceSize = 10;
    // Sequence of position intervals created by the spaces between element locations.
    private FloatSizeSequence spaceSizeSequence = new FloatSizeSequence();

    public DefaultSizesAndPositions() {
        super();
    }

    public DefaultSizesAndPositions(int length) {
        super();
        this.setLength(length);
    }

    public int getIndex(float position, boolean exact) {
        if (exact) {
            return binaryExactSearch(position);
        } else {
            return binaryInExactSearch(position);
        }
    }

    public int getLength() {
        return length;
    }

    public float getPosition(int index) {
        // With size 12 and a spacing offset of 10 at index 3, element 3 starts at 36 + 10 = 46.
        return size * index + spaceSizeSequence.getPosition(index);
    }

    public float getSize() {
        return size;
    }

    public float getSpaceSize() {
        return spaceSize;
    }

    public float getSpaceSize(int index) {
        return spaceSizeSequence.getSize(index);
    }

    public float[] getSpaceSizes() {
        return spaceSizeSequence.getSizes();
    }

    public void setLength(int length) {
        this.length = length;
        // Resets every gap to zero, so a length change discards all spacing.
        spaceSizeSequence.setSizes(new float[length]);
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setSpaceSize(float spaceSize) {
        // Only existing gaps are resized, and no new ones are added: gaps [0, 5, 0, 20] with a new
        // size of 10 become [0, 10, 0, 10].
        if (spaceSize == this.spaceSize) {
            return;
        }
        this.spaceSize = spaceSize;
        float[] sizes = spaceSizeSequence.getSizes();
        int length = sizes.length;
        for (int i = 0; i < length; i++) {
            if (sizes[i] > 0) {
                sizes[i] = spaceSize;
            }
        }
        spaceSizeSequence.setSizes(sizes);
    }

    public void setSpaceSize(int index, float spaceSize) {
        spaceSizeSequence.setSize(index, spaceSize);
    }

    public void setSpaceSizes(float[] sizes) {
        spaceSizeSequence.setSizes(sizes);
    }

    /**
     * Returns the index whose [start, start + size) interval holds the position, or -1 for a gap
     * or a position off the axis. The search needs positions to rise with index. With size 12 and
     * a 10-wide gap before element 3, position 30 gives 2, but 37 gives -1.
     */
    private int binaryExactSearch(float position) {
        int low = 0;
        int high = length - 1;
        float size = getSize();
        while (low <= high) {
            int mid = (low + high) >> 1;
            float midVal = getPosition(mid);

            if (midVal <= position && position < midVal + size) {
                return mid;
            } else {
                int cmp = Float.compare(midVal, position);
                if (cmp < 0) {
                    low = mid + 1;
                } else if (cmp > 0) {
                    high = mid - 1;
                } else {
                    return mid;
                }
            }
        }
        return -1;
    }

    /**
     * Counts each gap as part of the element before it, and the last element extends by size. When
     * nothing matches, low - 1 is -1 for positions before the first element and length - 1 for
     * positions past the end.
     */
    private int binaryInExactSearch(float position) {
        int low = 0;
        int high = length - 1;
        float maxIndex = getLength() - 1;
        float size = getSize();
        while (low <= high) {
            int mid = (low + high) >> 1;
            float midVal = getPosition(mid);
            float nextStart;
            if (maxIndex == mid) {
                nextStart = midVal + size;
            } else {
                nextStart = getPosition(mid + 1);
            }

            if (midVal <= position && position < nextStart) {
                return mid;
            } else {
                int cmp = Float.compare(midVal, position);
                if (cmp < 0) {
                    low = mid + 1;
                } else if (cmp > 0) {
                    high = mid - 1;
                } else {
                    return mid;
                }
            }
        }
        return low - 1;
    }

    /**
     * Narrows the scan to elements within one size either side of the position, falling back to
     * the axis ends when an exact lookup lands in a gap. It then keeps the elements whose closed
     * [start, start + size] holds the position. With size 12 and no gaps, position 24 scans
     * indices 1 to 3 and returns [1, 2], because 24 is both the end of element 1 and the start of
     * element 2.
     */
    public static int[] getIndices(SizesAndPositions sizesAndPositions, float position) {
        float size = sizesAndPositions.getSize();
        int upperIndex = sizesAndPositions.getIndex(position + size, true);
        if (upperIndex < 0) {
            upperIndex = sizesAndPositions.getLength() - 1;
        }
        int lowerIndex = sizesAndPositions.getIndex(position - size, true);
        if (lowerIndex < 0) {
            lowerIndex = 0;
        }
        TIntArrayList indices = new TIntArrayList();
        for (int i = lowerIndex; i <= upperIndex; i++) {
            float lowerVal = sizesAndPositions.getPosition(i);
            float upperVal = lowerVal + size;
            boolean inside = upperVal >= position && lowerVal <= position;
            if (inside) {
                indices.add(i);
            }
        }
        return indices.toArray();
    }
}
