/*
 * Orders SizedEntry items ascending by name alone through a default-locale Collator at PRIMARY
 * strength, ignoring case and accent differences. Null entries or names compare as equal.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.SizedEntry;
import java.text.Collator;
import java.util.Comparator;

public final class TitleComparator implements Comparator<SizedEntry> {
    private final Collator collator;

    public TitleComparator() {
        this.collator = Collator.getInstance();
        this.collator.setStrength(Collator.PRIMARY);
    }

    public final int compareItems(SizedEntry item1, SizedEntry item2) {
        if (item1 == null || item2 == null || item1.name == null || item2.name == null) {
            return 0;
        }

        // Example: "apple" and "Apple" return 0, and "apple" sorts before "Banana".
        return this.collator == null ?
                item1.name.compareToIgnoreCase(item2.name) : this.collator.compare(item1.name, item2.name);
    }

    @Override
    public int compare(SizedEntry item1, SizedEntry item2) {
        return compareItems(item1, item2);
    }
}
