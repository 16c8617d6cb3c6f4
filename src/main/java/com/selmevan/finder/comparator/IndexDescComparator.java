/*
 * Orders FolderEntry items descending by modified, so larger values come first. Results are only
 * -1, 0 or 1, and a null folder compares as equal.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.FolderEntry;
import java.util.Comparator;

public final class IndexDescComparator implements Comparator<FolderEntry> {
    public final int compareItems(FolderEntry folder1, FolderEntry folder2) {
        int result = 0;

        if (folder1 != null && folder2 != null) {
            // Operands are swapped, so when folder2 has the larger value the method returns 1 and
            // folder1 moves later.
            if (folder2.modified > folder1.modified) {
                result = 1;
            } else if (folder2.modified < folder1.modified) {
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
