/*
 * Orders SizedEntry items by extension first and then by collated name, so entries with the same
 * extension group together. The extension keys come from StorageUtils.getExtensionWithDot on each
 * name.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.util.StorageUtils;
import java.text.Collator;
import java.util.Comparator;

public final class NormalizedTitleComparator implements Comparator<SizedEntry> {
    private final Collator collator;

    public NormalizedTitleComparator() {
        this.collator = Collator.getInstance();
        this.collator.setStrength(Collator.PRIMARY);
    }

    public final int compareItems(SizedEntry item1, SizedEntry item2) {
        if (item1 == null || item2 == null || item1.name == null || item2.name == null) {
            return 0;
        }

        String ex1 = StorageUtils.getExtensionWithDot(item1.name, false);
        String ex2 = StorageUtils.getExtensionWithDot(item2.name, false);

        // Extensions compare case-sensitively with String.compareTo, unlike names, and an empty
        // key sorts before any non-empty one.
        int r = (ex1 == null ? "" : ex1).compareTo(ex2 == null ? "" : ex2);	// A missing extension counts as empty

        // Names decide only when the extensions are equal, and the collator ignores case and
        // accents.
        return r == 0 ? (this.collator == null ?
                item1.name.compareToIgnoreCase(item2.name) : this.collator.compare(item1.name, item2.name)) : r;
    }

    @Override
    public int compare(SizedEntry item1, SizedEntry item2) {
        return compareItems(item1, item2);
    }
}
