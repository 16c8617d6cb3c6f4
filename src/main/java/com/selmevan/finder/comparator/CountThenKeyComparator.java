/*
 * Orders FolderEntry items ascending by checked count. Ties are broken either by the modified
 * value or by collated name, and the byIndex flag passed to the constructor picks which. A null
 * folder, or a null name in the name branch, leaves the result at 0.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.FolderEntry;
import java.text.Collator;
import java.util.Comparator;

public final class CountThenKeyComparator implements Comparator<FolderEntry> {
    /**
     * When true, ties on checked count are settled by modified rather than by name.
     */
    private final boolean byIndex;
    private final Collator collator;

    public CountThenKeyComparator(boolean byIndex) {
        this.byIndex = byIndex;

        this.collator = Collator.getInstance();

        this.collator.setStrength(Collator.PRIMARY);
    }

    public final int compareItems(FolderEntry folder1, FolderEntry folder2) {
        int result = 0;

        if (folder1 != null && folder2 != null) {
            // Example: a folder with 2 checked items against one with 5 yields -3, so the first
            // folder sorts earlier.
            int sizeDiff = folder1.getCheckedCount() - folder2.getCheckedCount();

            if (sizeDiff == 0) {
                if (this.byIndex) {
                    // Yields exactly 1 or -1, and leaves 0 when the modified values match.
                    if (folder1.modified > folder2.modified) {
                        result = 1;
                    } else if (folder1.modified < folder2.modified) {
                        result = -1;
                    }
                } else {
                    if (folder1.name != null && folder2.name != null) {
                        result = this.collator == null ? folder1.name.compareToIgnoreCase(folder2.name) :
                                this.collator.compare(folder1.name, folder2.name);
                    }
                }
            } else {
                result = sizeDiff;
            }
        }

        return result;
    }

    @Override
    public int compare(FolderEntry folder1, FolderEntry folder2) {
        return compareItems(folder1, folder2);
    }
}
