package org.tornenex.genee.heatmap;

/**
 * A sequence of sizes (such as the gaps after heat map rows) with the running sums that give the
 * position of each item.
 */
public class FloatSizeSequence {

    private float[] sizes = new float[0];

    /**
     * positions[i] is the sum of sizes[0..i-1].
     */
    private float[] positions = new float[1];

    /**
     * The sum of the sizes before the index; indices past the end give the total.
     */
    public float getPosition(int index) {
        if (index <= 0) {
            return 0;
        }
        return positions[Math.min(index, sizes.length)];
    }

    public float getSize(int index) {
        return index >= 0 && index < sizes.length ? sizes[index] : 0;
    }

    /**
     * The sizes (the array itself).
     */
    public float[] getSizes() {
        return sizes;
    }

    public void setSizes(float[] sizes) {
        this.sizes = sizes;
        update();
    }

    public void setSize(int index, float size) {
        sizes[index] = size;
        update();
    }

    private void update() {
        positions = new float[sizes.length + 1];
        for (int i = 0; i < sizes.length; i++) {
            positions[i + 1] = positions[i] + sizes[i];
        }
    }
}
