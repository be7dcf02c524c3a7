package beldetia.common.util;

import java.util.Arrays;

/**
 * Growable array of primitive bytes.
 */
public class ByteVector {

    private byte[] elementData = new byte[64];

    private int elementCount;

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > elementData.length) {
            elementData = Arrays.copyOf(elementData, Math.max(minCapacity, elementData.length * 2));
        }
    }

    public int size() {
        return elementCount;
    }

    public void addElement(byte b) {
        ensureCapacity(elementCount + 1);
        elementData[elementCount++] = b;
    }

    /**
     * Appends {@code length} bytes of {@code data} starting at {@code offset}.
     */
    public void addElements(byte[] data, int offset, int length) {
        ensureCapacity(elementCount + length);
        System.arraycopy(data, offset, elementData, elementCount, length);
        elementCount += length;
    }

    /**
     * Appends all bytes of {@code data}.
     */
    public void addElements(byte[] data) {
        addElements(data, 0, data.length);
    }

    public void removeElementAt(int index) {
        if (index < 0 || index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
        }
        System.arraycopy(elementData, index + 1, elementData, index, elementCount - index - 1);
        elementCount--;
    }

    public void removeAllElements() {
        elementCount = 0;
    }

    public byte[] toArray() {
        return Arrays.copyOf(elementData, elementCount);
    }
}
