package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.FileEntry;
import com.selmevan.finder.data.file.MatchEntry;
import java.util.Comparator;

/**
 * Compares matches by score, descending, and then by match size, ascending.
 * Items that are not both matches compare as equal.
 */
public class ScoreComparator implements Comparator<FileEntry> {
    /**
     * Only a pair of matches is ordered; any other pair, including nulls, returns 0, so a mixed
     * list keeps no consistent order among non-matches.
     */
    public final int compareItems(FileEntry item1, FileEntry item2) {
        if (item1 instanceof MatchEntry && item2 instanceof MatchEntry) {
            MatchEntry m1 = (MatchEntry) item1;
            MatchEntry m2 = (MatchEntry) item2;

            // For example scores 7 and 3 give 3 - 7 = -4, so the higher score sorts first.
            int scoreDiff = m2.score - m1.score;	// Descending

            // Equal sizes return 0, so two equal matches rank as equal.
            if (scoreDiff == 0) {
                // Same score, then ascending size
                return m2.size > m1.size ? -1 : (m2.size < m1.size ? 1 : 0);
            } else {
                return scoreDiff;
            }
        }

        return 0;
    }

    @Override
    public int compare(FileEntry i1, FileEntry i2) {
        return compareItems(i1, i2);
    }
}
