/*
 * Compares four string keys in turn and stops at the first one that differs. Both branches,
 * collator and compareToIgnoreCase, apply the same key order and null handling, so a change to one
 * has to be mirrored in the other.
 */
package com.selmevan.finder.comparator;

import com.selmevan.finder.data.file.AppEntry;
import java.text.Collator;
import java.util.Comparator;

/**
 * Case-insensitive, ascending, by <em>parentPath</em> as primary key,
 * <em>versionName</em> as secondary, <em>appName</em> as tertiary and <em>installerName</em> as
 * last key. Items without a parentPath compare as equal; a null in any later key sorts first.
 */
public final class NameTripleComparator implements Comparator<AppEntry> {
    private final Collator collator;

    public NameTripleComparator() {
        this.collator = Collator.getInstance();
        this.collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Only parentPath is required; versionName, appName and installerName may each be null.
     */
    public final int compareItems(AppEntry item1, AppEntry item2) {
        if (item1 == null || item1.parentPath == null ||
                item2 == null || item2.parentPath == null) {
            return 0;
        }

        String p1 = item1.parentPath, v1 = item1.versionName, n1 = item1.appName, i1 = item1.installerName;
        String p2 = item2.parentPath, v2 = item2.versionName, n2 = item2.appName, i2 = item2.installerName;
        int r;

        // This branch uses String.compareToIgnoreCase and follows the same key ladder as the
        // collator branch below.
        if (this.collator == null) {
            r = p1.compareToIgnoreCase(p2);

            if (r != 0) {	// parentPath differs
                return r;
            }

            // Null handling per key: if both are null, comparison continues to the next key; if
            // only one is null, the method returns at once with the null side first. Example:
            // versions null and "2.0" return -1 without looking at appName.
            if (v1 == null) {
                if (v2 == null) {
                    r = 0;
                } else {	// A null sorts first
                    return -1;
                }
            } else if (v2 == null) {
                return 1;
            } else {
                r = v1.compareToIgnoreCase(v2);
            }

            if (r == 0) {
                if (n1 == null) {
                    if (n2 == null) {
                        r = 0;
                    } else {
                        return -1;
                    }
                } else if (n2 == null) {
                    return 1;
                } else {
                    r = n1.compareToIgnoreCase(n2);
                }

                // installerName is reached only when parentPath, versionName and appName all tie.
                if (r == 0) {
                    if (i1 == null) {
                        if (i2 == null) {
                            r = 0;
                        } else {
                            return -1;
                        }
                    } else if (i2 == null) {
                        return 1;
                    } else {
                        r = i1.compareToIgnoreCase(i2);
                    }
                }
            }

            return r;
        }

        // Example: parentPaths "/Apps" and "/apps" collate equal at PRIMARY strength, so
        // comparison moves on to versionName.
        r = this.collator.compare(p1, p2);

        if (r != 0) {	// parentPath differs
            return r;
        }

        if (v1 == null) {
            if (v2 == null) {
                r = 0;
            } else {
                return -1;
            }
        } else if (v2 == null) {
            return 1;
        } else {
            r = this.collator.compare(v1, v2);
        }

        // r is zero here only if both versions were null or collated equal.
        if (r == 0) {
            if (n1 == null) {
                if (n2 == null) {
                    r = 0;
                } else {
                    return -1;
                }
            } else if (n2 == null) {
                return 1;
            } else {
                r = this.collator.compare(n1, n2);
            }

            if (r == 0) {
                if (i1 == null) {
                    if (i2 == null) {
                        r = 0;
                    } else {
                        return -1;
                    }
                } else if (i2 == null) {
                    return 1;
                } else {
                    r = this.collator.compare(i1, i2);
                }
            }
        }

        // The result is 0 only when all four keys tie or are null on both sides.
        return r;
    }

    @Override
    public int compare(AppEntry item1, AppEntry item2) {
        return compareItems(item1, item2);
    }
}
