package org.tornenex.genee.matrix;

import java.util.Arrays;

/**
 * A key made of several values, equal to another when all values are equal in order. Values that
 * are arrays are compared by their contents.
 */
public class Identifier<T> {
    private final T[] array;

    @SafeVarargs
    public Identifier(T... array) {
        this.array = array;
    }

    public T get(int index) {
        return array[index];
    }

    public T[] getArray() {
        return array;
    }

    public int size() {
        return array.length;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Identifier && Arrays.deepEquals(array, ((Identifier<?>) obj).array);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(array);
    }

    /**
     * The values joined with ", "; a single value prints as itself.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                buf.append(", ");
            }
            Object value = array[i];
            buf.append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
        }
        return buf.toString();
    }
}
