/*
 * Reads summary and title through toString and compares them with a default-locale collator at
 * PRIMARY strength. Accent differences are therefore ignored as well as case.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.entry.MenuItem;
import java.text.Collator;
import java.util.Comparator;

/**
 * Compares [summary, title] pairs.<p>
 * Case-insensitive, ascending, by <em>summary</em> as primary and
 * <em>title</em> as secondary key.
 */
public final class NamePairComparator implements Comparator<MenuItem> {
    private final Collator collator;

    public NamePairComparator() {
        this.collator = Collator.getInstance();
        this.collator.setStrength(Collator.PRIMARY);
    }

    public final int compareItems(MenuItem pair1, MenuItem pair2) {
        // All four values must be present; if either item or any summary or title is null, the
        // pair compares as equal.
        if (pair1 == null || pair1.summary == null || pair1.title == null ||
                pair2 == null || pair2.summary == null || pair2.title == null) {
            return 0;
        }

        // Only the text form from toString is compared, whatever type the fields hold.
        String tt1 = pair1.title.toString(), s1 = pair1.summary.toString();
        String tt2 = pair2.title.toString(), s2 = pair2.summary.toString();

        if (this.collator == null) {
            int r = s1.compareToIgnoreCase(s2);	// Summary

            return r == 0 ? tt1.compareToIgnoreCase(tt2) : r;// Fallback to title
        }

        int r = this.collator.compare(s1, s2);

        // Example: summaries "Tools" and "tools" collate equal, so the titles decide the order.
        return r == 0 ? this.collator.compare(tt1, tt2) : r;
    }

    @Override
    public int compare(MenuItem pair1, MenuItem pair2) {
        return compareItems(pair1, pair2);
    }
}
