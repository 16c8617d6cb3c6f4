/*
 * Compares string arrays element by element with case-sensitive String.compareTo, and the first
 * differing element decides. If one array is a prefix of the other, the shorter sorts first. Null
 * or empty arrays, and a null element reached before any difference, compare as equal.
 */
package com.selmevan.finder.comparator;

import java.util.Comparator;

public final class StringArrayLexComparator implements Comparator<String[]> {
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

        // Example: {"a"} against {"a","b"} returns -1.
        return sArr1.length - sArr2.length;
    }

    @Override
    public int compare(String[] sArr1, String[] sArr2) {
        return compareItems(sArr1, sArr2);
    }
}
