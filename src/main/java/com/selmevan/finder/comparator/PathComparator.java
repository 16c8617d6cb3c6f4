/*
 * Orders SizedFile entries by the full string from getPath, using the default-locale collator at
 * PRIMARY strength. Paths that differ only in case or accents therefore compare equal.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.SizedFile;
import java.text.Collator;
import java.util.Comparator;

public final class PathComparator implements Comparator<SizedFile> {
    private final Collator collator;

    public PathComparator() {
        this.collator = Collator.getInstance();
        this.collator.setStrength(Collator.PRIMARY);
    }

    public final int compareItems(SizedFile file1, SizedFile file2) {
        // Null files compare as equal.
        if (file1 == null || file2 == null) {
            return 0;
        }

        String p1 = file1.getPath(), p2 = file2.getPath();

        return this.collator == null ?
                p1.compareToIgnoreCase(p2) : this.collator.compare(p1, p2);
    }

    @Override
    public int compare(SizedFile file1, SizedFile file2) {
        return compareItems(file1, file2);
    }
}
