/*
 * Orders FolderEntry items by size() descending. Ties are broken either by modified with larger
 * values first or by reverse collated name, as chosen by byIndex in the constructor. Null folders
 * compare as equal.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.FolderEntry;
import java.text.Collator;
import java.util.Comparator;

public final class SizeThenKeyDescComparator implements Comparator<FolderEntry> {
    /**
     * True settles size ties by modified; false settles them by name.
     */
    private final boolean byIndex;
    private final Collator collator;

    public SizeThenKeyDescComparator(boolean byIndex) {
        this.byIndex = byIndex;

        this.collator = Collator.getInstance();

        this.collator.setStrength(Collator.PRIMARY);
    }

    public final int compareItems(FolderEntry folder1, FolderEntry folder2) {
        int result = 0;

        if (folder1 != null && folder2 != null) {
            // Swapped operands: sizes 4 and 9 give 5, so the smaller folder sorts after the larger
            // one.
            int sizeDiff = folder2.size() - folder1.size();

            if (sizeDiff == 0) {
                if (this.byIndex) {
                    // Larger modified values come first because the operands are swapped.
                    if (folder2.modified > folder1.modified) {
                        result = 1;
                    } else if (folder2.modified < folder1.modified) {
                        result = -1;
                    }
                } else {
                    if (folder1.name != null && folder2.name != null) {
                        // Both names must be non-null; otherwise the result stays 0.
                        result = this.collator == null ? folder2.name.compareToIgnoreCase(folder1.name) :
                                this.collator.compare(folder2.name, folder1.name);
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
