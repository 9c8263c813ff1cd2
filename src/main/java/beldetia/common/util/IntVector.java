/*
 * Stores ints in an array that doubles when full; clear only resets the size, keeping the array
 * and its old values.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * A growing array of ints.
 */
public class IntVector {

    private int[] data = new int[8];
    private int size;

    public void add(int value) {
        if (size == data.length) {
            // From 8 the capacity goes 16, 32, 64.
            data = Arrays.copyOf(data, 2 * size);
        }
        data[size++] = value;
    }

    public int get(int i) {
        if (i >= size) {
            throw new IndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }
}
