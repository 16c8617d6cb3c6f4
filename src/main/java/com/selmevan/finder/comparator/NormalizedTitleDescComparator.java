/*
 * Reverses the extension-then-name order for SizedEntry items by swapping the operands of both
 * comparisons. The extension key again comes from StorageUtils.getExtensionWithDot, and null
 * entries or names compare as equal.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.util.StorageUtils;
import java.text.Collator;
import java.util.Comparator;

public final class NormalizedTitleDescComparator implements Comparator<SizedEntry> {
    private final Collator collator;

    public NormalizedTitleDescComparator() {
        this.collator = Collator.getInstance();
        this.collator.setStrength(Collator.PRIMARY);
    }

    public final int compareItems(SizedEntry item1, SizedEntry item2) {
        if (item1 == null || item2 == null || item1.name == null || item2.name == null) {
            return 0;
        }

        String ex1 = StorageUtils.getExtensionWithDot(item1.name, false);
        String ex2 = StorageUtils.getExtensionWithDot(item2.name, false);

        // A null extension becomes the empty string, which here sorts after any non-empty
        // extension because ex2 is on the left.
        int r = (ex2 == null ? "" : ex2).compareTo(ex1 == null ? "" : ex1);

        // The name tie-break is reversed too, because item2 is passed first.
        return r == 0 ? (this.collator == null ?
                item2.name.compareToIgnoreCase(item1.name) : this.collator.compare(item2.name, item1.name)) : r;
    }

    @Override
    public int compare(SizedEntry item1, SizedEntry item2) {
        return compareItems(item1, item2);
    }
}
