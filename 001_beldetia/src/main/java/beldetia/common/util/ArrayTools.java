package beldetia.common.util;

import java.util.Arrays;

/**
 * Static helpers for primitive arrays.
 */
public class ArrayTools {

    private ArrayTools() {
    }

    /**
     * Returns a copy of the array with the new length; new elements are zero.
     */
    public static int[] extendArray(int[] array, int newSize) {
        return Arrays.copyOf(array, newSize);
    }

    /**
     * Returns a copy of the array with the new length; new elements are zero.
     */
    public static short[] extendArray(short[] array, int newSize) {
        return Arrays.copyOf(array, newSize);
    }

    /**
     * Index of the first occurrence of the value, or -1 if the array is null or lacks it.
     */
    public static int indexInArray(int[] array, int value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean foundInArray(int[] array, int value) {
        return indexInArray(array, value) != -1;
    }
}
