package com.selmevan.finder.comparator;

import java.util.Comparator;

/**
 * Compares string arrays element by element. When one array is a prefix of the other,
 * a longer first array ranks after the shorter one, while a shorter first array compares
 * as equal. Null or empty arrays and null elements compare as equal.
 */
public final class StringArrayComparator implements Comparator<String[]> {
    /**
     * Element by element with case-sensitive String.compareTo; the first difference decides.
     */
    public final int compareItems(String[] sArr1, String[] sArr2) {
        // An empty array ties with every array, including non-empty ones.
        if (sArr1 == null || sArr2 == null || sArr1.length == 0 || sArr2.length == 0) {
            return 0;
        }

        int min = sArr1.length < sArr2.length ? sArr1.length : sArr2.length, r;

        for (int i = 0; i < min; i++) {
            // A null element stops the scan and reports a tie, even if later elements differ.
            if (sArr1[i] == null || sArr2[i] == null) {
                return 0;
            }

            if ((r = sArr1[i].compareTo(sArr2[i])) != 0) {
                return r;
            }
        }

        // For lengths 2 and 3 with a shared prefix, r = -1 becomes 0; lengths 3 and 2 give 1.
        r = sArr1.length - sArr2.length;
        return r < 0 ? 0 : r;
    }

    @Override
    public int compare(String[] sArr1, String[] sArr2) {
        return compareItems(sArr1, sArr2);
    }
}
