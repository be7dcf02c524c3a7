package beldetia.common.util;

import java.util.Arrays;

/**
 * Growable array of primitive longs.
 */
public class LongVector {

    private long[] elementData = new long[16];

    private int elementCount;

    public int size() {
        return elementCount;
    }

    public void add(long value) {
        if (elementCount == elementData.length) {
            elementData = Arrays.copyOf(elementData, elementData.length * 2);
        }
        elementData[elementCount++] = value;
    }

    public long get(int index) {
        if (index < 0 || index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
        }
        return elementData[index];
    }
}
