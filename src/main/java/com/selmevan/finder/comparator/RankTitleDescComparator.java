/*
 * Orders SizedEntry items descending by their size field, then by reverse collated name when sizes
 * are equal. Null entries or names are checked first and make the pair equal.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.SizedEntry;
import java.text.Collator;
import java.util.Comparator;

public final class RankTitleDescComparator implements Comparator<SizedEntry> {
    private final Collator collator;

    public RankTitleDescComparator() {
        this.collator = Collator.getInstance();
        this.collator.setStrength(Collator.PRIMARY);
    }

    public final int compareItems(SizedEntry item1, SizedEntry item2) {
        if (item1 == null || item2 == null || item1.name == null || item2.name == null) {
            return 0;
        }

        // Swapped operands: size 7 against 3 returns -1 below, so the larger entry sorts first.
        if (item2.size > item1.size) {
            return 1;
        }

        if (item2.size < item1.size) {
            return -1;
        }

        // On a size tie, names run in reverse because item2's name is passed first.
        return this.collator == null ?
                item2.name.compareToIgnoreCase(item1.name) : this.collator.compare(item2.name, item1.name);
    }

    @Override
    public int compare(SizedEntry item1, SizedEntry item2) {
        return compareItems(item1, item2);
    }
}
