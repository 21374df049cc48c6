/*
 * Splits an array into consecutive copied chunks of chunkSize elements, the last holding the
 * remainder: five elements with size 2 give chunks of 2, 2 and 1.
 */
package com.velrero.ecardflow.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayHelper {
    public static <T> List<T[]> chunk(T[] array, int chunkSize) {
        List<T[]> result = new ArrayList<>();

        for (int i = 0; i < array.length; i += chunkSize) {
            result.add(Arrays.copyOfRange(array, i, Math.min(array.length, i + chunkSize)));
        }

        return result;
    }
}
