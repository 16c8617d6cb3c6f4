/*
 * Orders FolderEntry items ascending by their modified field, returning only -1, 0 or 1. A null on
 * either side compares as equal.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.FolderEntry;
import java.util.Comparator;

public final class IndexAscComparator implements Comparator<FolderEntry> {
    public final int compareItems(FolderEntry folder1, FolderEntry folder2) {
        int result = 0;

        if (folder1 != null && folder2 != null) {
            // A larger modified value on the first folder places it after the second.
            if (folder1.modified > folder2.modified) {
                result = 1;
            } else if (folder1.modified < folder2.modified) {
                result = -1;
            }
        }

        return result;
    }

    @Override
    public int compare(FolderEntry folder1, FolderEntry folder2) {
        return compareItems(folder1, folder2);
    }
}
