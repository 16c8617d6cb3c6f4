/*
 * Compares string arrays element by element with String.compareTo and returns the first nonzero
 * result. Null or empty arrays, and a null element at a shared index, return 0.
 */
package com.selmevan.finder.comparator;

import java.util.Comparator;

public final class StringArrayStrictComparator implements Comparator<String[]> {
    public final int compareItems(String[] sArr1, String[] sArr2) {
        if (sArr1 == null || sArr2 == null || sArr1.length == 0 || sArr2.length == 0) {
            return 0;
        }

        int min = sArr1.length < sArr2.length ? sArr1.length : sArr2.length, r;

        for (int i = 0; i < min; i++) {
            if (sArr1[i] == null || sArr2[i] == null) {
                return 0;
            }

            if ((r = sArr1[i].compareTo(sArr2[i])) != 0) {
                return r;
            }
        }

        // Example: {"a","b","c"} against {"a","b"} gives 1, while the reverse order gives 0.
        r = sArr1.length - sArr2.length;
        // A shorter first array compares as equal, an equally long one ranks after
        return r < 0 ? 0 : r == 0 ? 1 : r;
    }

    @Override
    public int compare(String[] sArr1, String[] sArr2) {
        return compareItems(sArr1, sArr2);
    }
}
