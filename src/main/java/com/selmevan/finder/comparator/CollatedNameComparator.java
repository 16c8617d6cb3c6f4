/*
 * Orders FileEntry items by name using a collator for the default locale, so names that differ
 * only in case or accents rank as equal. compare simply delegates to compareItems.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.FileEntry;
import java.text.Collator;
import java.util.Comparator;

public final class CollatedNameComparator implements Comparator<FileEntry> {
    private final Collator collator;

    public CollatedNameComparator() {
        this.collator = Collator.getInstance();
        // PRIMARY strength compares base letters only, so "file" and "FILE" collate equal.
        this.collator.setStrength(Collator.PRIMARY);
    }

    public final int compareItems(FileEntry item1, FileEntry item2) {
        // Any null item or null name makes the pair compare as equal instead of throwing.
        if (item1 == null || item2 == null || item1.name == null || item2.name == null) {
            return 0;
        }

        return this.collator == null ?
                item1.name.compareToIgnoreCase(item2.name) : this.collator.compare(item1.name, item2.name);
    }

    @Override
    public int compare(FileEntry item1, FileEntry item2) {
        return compareItems(item1, item2);
    }
}
