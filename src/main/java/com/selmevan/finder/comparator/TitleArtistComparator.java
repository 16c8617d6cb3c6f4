/*
 * Orders SizedEntry items by parentPath and then by name, both through the default-locale collator
 * at PRIMARY strength, so entries with the same parent cluster together. Any null entry,
 * parentPath or name makes the pair compare as equal.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.SizedEntry;
import java.text.Collator;
import java.util.Comparator;

public final class TitleArtistComparator implements Comparator<SizedEntry> {
    private final Collator collator;

    public TitleArtistComparator() {
        this.collator = Collator.getInstance();
        this.collator.setStrength(Collator.PRIMARY);
    }

    public final int compareItems(SizedEntry item1, SizedEntry item2) {
        if (item1 == null || item1.parentPath == null || item1.name == null ||
                item2 == null || item2.parentPath == null || item2.name == null) {
            return 0;
        }

        int r;

        if (this.collator == null) {
            r = item1.parentPath.compareToIgnoreCase(item2.parentPath);

            return r == 0 ? item1.name.compareToIgnoreCase(item2.name) : r;	// Then by name
        }

        // Example: parentPaths "/Music" and "/music" collate equal, so the names decide.
        r = this.collator.compare(item1.parentPath, item2.parentPath);

        return r == 0 ? this.collator.compare(item1.name, item2.name) : r;
    }

    @Override
    public int compare(SizedEntry item1, SizedEntry item2) {
        return compareItems(item1, item2);
    }
}
