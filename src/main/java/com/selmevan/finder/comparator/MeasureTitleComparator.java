/*
 * Orders SizedEntry items ascending by rawSize, then by collated name (case and accent blind) when
 * sizes are equal. A null entry or null name makes the pair equal, and this is checked before
 * sizes are read.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.SizedEntry;
import java.text.Collator;
import java.util.Comparator;

public final class MeasureTitleComparator implements Comparator<SizedEntry> {
    private final Collator collator;

    public MeasureTitleComparator() {
        this.collator = Collator.getInstance();
        this.collator.setStrength(Collator.PRIMARY);
    }

    public final int compareItems(SizedEntry item1, SizedEntry item2) {
        if (item1 == null || item2 == null || item1.name == null || item2.name == null) {
            return 0;
        }

        // Example: rawSize 10 against 4 returns 1, so the larger entry sorts later.
        if (item1.rawSize > item2.rawSize) {
            return 1;
        }

        if (item1.rawSize < item2.rawSize) {
            return -1;
        }

        return this.collator == null ?
                item1.name.compareToIgnoreCase(item2.name) : this.collator.compare(item1.name, item2.name);
    }

    @Override
    public int compare(SizedEntry item1, SizedEntry item2) {
        return compareItems(item1, item2);
    }
}
