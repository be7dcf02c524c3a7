package beldetia.common.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Growable array of primitive ints. The backing array is public so that callers can hand it to
 * sorting code directly; only the first {@link #size()} elements are valid.
 */
public class IntVector implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The backing array; its first {@code size()} elements are the contents. */
    public int[] elementData;

    private int elementCount;

    public IntVector() {
        this(10);
    }

    public IntVector(int initialCapacity) {
        elementData = new int[Math.max(initialCapacity, 1)];
    }

    /**
     * Creates a vector holding a copy of the given values.
     */
    public IntVector(int[] values) {
        elementData = Arrays.copyOf(values, Math.max(values.length, 1));
        elementCount = values.length;
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > elementData.length) {
            elementData = Arrays.copyOf(elementData, Math.max(minCapacity, elementData.length * 2));
        }
    }

    public int size() {
        return elementCount;
    }

    public boolean isEmpty() {
        return elementCount == 0;
    }

    public void addElement(int value) {
        ensureCapacity(elementCount + 1);
        elementData[elementCount++] = value;
    }

    public void add(int value) {
        addElement(value);
    }

    public void addAll(IntVector other) {
        ensureCapacity(elementCount + other.elementCount);
        System.arraycopy(other.elementData, 0, elementData, elementCount, other.elementCount);
        elementCount += other.elementCount;
    }

    public int get(int index) {
        checkIndex(index);
        return elementData[index];
    }

    public int elementAt(int index) {
        return get(index);
    }

    public void set(int index, int value) {
        checkIndex(index);
        elementData[index] = value;
    }

    /**
     * Truncates the vector, or extends it with zeros.
     */
    public void setSize(int newSize) {
        ensureCapacity(newSize);
        if (newSize > elementCount) {
            Arrays.fill(elementData, elementCount, newSize, 0);
        }
        elementCount = newSize;
    }

    /**
     * Removes the element at the given position and returns it.
     */
    public int remove(int index) {
        checkIndex(index);
        int value = elementData[index];
        System.arraycopy(elementData, index + 1, elementData, index, elementCount - index - 1);
        elementCount--;
        return value;
    }

    public int removeLast() {
        return remove(elementCount - 1);
    }

    public void clear() {
        elementCount = 0;
    }

    /**
     * Index of the first occurrence by linear search, or -1.
     */
    public int indexOf(int value) {
        for (int i = 0; i < elementCount; i++) {
            if (elementData[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int value) {
        return indexOf(value) != -1;
    }

    /**
     * Index of the value in a vector sorted in ascending order, or -1 if it is absent.
     */
    public int indexOfWithBinarySearch(int value) {
        int index = Arrays.binarySearch(elementData, 0, elementCount, value);
        return index < 0 ? -1 : index;
    }

    /**
     * Sorts the elements in ascending order.
     */
    public void sort() {
        Arrays.sort(elementData, 0, elementCount);
    }

    /**
     * Sorts the elements in ascending order and applies the same reordering to the values of the
     * given vector, which holds one value per element of this vector.
     */
    public void sortWithFloatVector(FloatVector values) {
        Integer[] order = new Integer[elementCount];
        for (int i = 0; i < elementCount; i++) {
            order[i] = i;
        }
        final int[] keys = elementData;
        Arrays.sort(order, (a, b) -> Integer.compare(keys[a], keys[b]));
        int[] sortedKeys = new int[elementCount];
        float[] sortedValues = new float[elementCount];
        for (int i = 0; i < elementCount; i++) {
            sortedKeys[i] = elementData[order[i]];
            sortedValues[i] = values.elementData[order[i]];
        }
        System.arraycopy(sortedKeys, 0, elementData, 0, elementCount);
        System.arraycopy(sortedValues, 0, values.elementData, 0, elementCount);
    }

    public int[] toArray() {
        return Arrays.copyOf(elementData, elementCount);
    }

    public IntVector cloneIntVector() {
        IntVector copy = new IntVector(elementCount);
        System.arraycopy(elementData, 0, copy.elementData, 0, elementCount);
        copy.elementCount = elementCount;
        return copy;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < elementCount; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(elementData[i]);
        }
        return sb.append(']').toString();
    }
}
