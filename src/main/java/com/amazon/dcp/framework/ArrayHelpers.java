/*
 * Joins arrays into one: a first pass sums the lengths, a second copies each input at the running
 * offset, so an empty vararg list gives an empty array.
 */
package com.amazon.dcp.framework;

import java.lang.reflect.Array;

public final class ArrayHelpers {

    private ArrayHelpers() {
    }

    /**
     * Concatenates arrays, in order, into a new array of the given array type.
     */
    @SafeVarargs
    public static <T> T[] concatenate(final Class<T[]> arrayClass, final T[]... arrays) {
        int length = 0;
        for (T[] array : arrays) {
            length += array.length;
        }
        // Reflection allocates the component type, for example String for String[].class.
        final T[] result = arrayClass.cast(Array.newInstance(arrayClass.getComponentType(), length));
        int position = 0;
        for (T[] array : arrays) {
            System.arraycopy(array, 0, result, position, array.length);
            position += array.length;
        }
        return result;
    }
}
