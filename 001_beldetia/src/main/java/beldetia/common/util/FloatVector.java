package beldetia.common.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Growable array of primitive floats. The backing array is public so that callers can sort it
 * together with another array; only the first {@link #size()} elements are valid.
 */
public class FloatVector implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The backing array; its first {@code size()} elements are the contents. */
    public float[] elementData;

    private int elementCount;

    public FloatVector() {
        this(10);
    }

    public FloatVector(int initialCapacity) {
        elementData = new float[Math.max(initialCapacity, 1)];
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > elementData.length) {
            elementData = Arrays.copyOf(elementData, Math.max(minCapacity, elementData.length * 2));
        }
    }

    public int size() {
        return elementCount;
    }

    public void addElement(float value) {
        ensureCapacity(elementCount + 1);
        elementData[elementCount++] = value;
    }

    public void addAll(FloatVector other) {
        ensureCapacity(elementCount + other.elementCount);
        System.arraycopy(other.elementData, 0, elementData, elementCount, other.elementCount);
        elementCount += other.elementCount;
    }

    public float elementAt(int index) {
        if (index < 0 || index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
        }
        return elementData[index];
    }

    /**
     * Truncates the vector, or extends it with zeros.
     */
    public void setSize(int newSize) {
        ensureCapacity(newSize);
        if (newSize > elementCount) {
            Arrays.fill(elementData, elementCount, newSize, 0f);
        }
        elementCount = newSize;
    }

    public float[] toArray() {
        return Arrays.copyOf(elementData, elementCount);
    }
}
