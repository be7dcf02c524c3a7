package org.tornenex.genee.heatmap;

/**
 * A range of values from min to max, e.g. the spread of a row's values, kept in a metadata field
 * and drawn as a range chart beside the heat map. As a number it is its midpoint.
 */
public class FloatRange extends Number implements Comparable<FloatRange> {

    private final float min;

    private final float max;

    public FloatRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    @Override
    public float floatValue() {
        return (min + max) / 2;
    }

    @Override
    public double doubleValue() {
        return floatValue();
    }

    @Override
    public int intValue() {
        return (int) floatValue();
    }

    @Override
    public long longValue() {
        return (long) floatValue();
    }

    @Override
    public int compareTo(FloatRange o) {
        int c = Float.compare(min, o.min);
        return c != 0 ? c : Float.compare(max, o.max);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FloatRange && compareTo((FloatRange) o) == 0;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(min) * 31 + Float.floatToIntBits(max);
    }

    @Override
    public String toString() {
        return min + " to " + max;
    }
}
