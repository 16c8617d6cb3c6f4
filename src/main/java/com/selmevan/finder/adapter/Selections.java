/*
 * Bulk-sets the checked flag on the SizedEntry children of FolderEntry groups. Each "all but"
 * method makes two passes over one folder. The first pass picks a single keeper by a criterion,
 * and the second checks every eligible entry except that keeper and unchecks the keeper.
 * refreshState then lets the folder update its aggregate state. The list overloads apply a method
 * to every folder, and the position overloads apply it to one index. The check-by methods only set
 * checks, never clear them, and return folder.isChecked(); several methods overwrite each entry's
 * size field with the file's last-modified time.
 */
package com.selmevan.finder.adapter;

import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.filter2.BaseFilter;
import com.selmevan.finder.util.FileTypes;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public final class Selections {

    /**
     * Reads each named entry's file timestamp from disk into its size field, replacing whatever
     * size held. Entries lacking parentPath or name keep their value. Unlike the check methods,
     * entries with negative rawSize are not skipped here. refreshState runs once, after the whole
     * loop.
     */
    public static final void refreshModifiedTimes(FolderEntry folder) {
        if (folder == null) return;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name)) continue;
                // File.lastModified returns 0 when the file is missing or unreadable, so such
                // entries end up with size 0.
                e.size = new File(e.parentPath, e.name).lastModified();
            }
        }
        folder.refreshState();
    }

    /**
     * A null list is ignored; a null element is also tolerated, because the single-folder overload
     * returns early on null.
     */
    public static void refreshModifiedTimes(ArrayList<FolderEntry> folders) {
        if (folders == null) return;
        for (int i = 0, n = folders.size(); i < n; i++) {
            refreshModifiedTimes(folders.get(i));
        }
    }

    /* Except newest */
    public static final void checkAllButNewest(FolderEntry folder) {
        if (folder == null) return;
        // This literal is -1L, so any timestamp of 0 or more beats it, including the 0 reported
        // for a missing file; the first eligible entry therefore always becomes a candidate.
        long lastTime = 0xFFFFFFFFFFFFFFFFL;
        SizedEntry lastSelect = null;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                // Eligibility filter shared by both passes: entries with an empty parentPath or
                // name, or a negative rawSize, are never candidates and are not touched in pass
                // two, so their checked state stays as it was.
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                e.size = new File(e.parentPath, e.name).lastModified();
                // The strict comparison keeps the first entry in folder order among equal newest
                // times. For example, times 7, 9, 9 keep the second entry and check the first and
                // third.
                if (e.size > lastTime) {
                    lastTime = e.size;
                    lastSelect = e;
                }
            }
        }
        // A folder with no eligible entry is left untouched, and refreshState is not called for
        // it.
        if (lastSelect == null) return;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                // Identity comparison: the keeper is explicitly unchecked, so any earlier
                // selection on it is overwritten, while every other eligible entry is checked.
                e.setChecked(lastSelect != e);
            }
        }
        folder.refreshState();
    }

    /**
     * Applies the single-folder version independently to each folder in list order.
     */
    public static void checkAllButNewest(ArrayList<FolderEntry> folders) {
        if (folders == null) return;
        for (int i = 0, n = folders.size(); i < n; i++) {
            checkAllButNewest(folders.get(i));
        }
    }

    /**
     * A position outside 0 to size-1 is ignored silently.
     */
    public static void checkAllButNewest(ArrayList<FolderEntry> folders, int position) {
        if (folders == null) return;
        if (-1 < position && position < folders.size())
            checkAllButNewest(folders.get(position));
    }
    
    /* Except oldest */
    public static final void checkAllButOldest(FolderEntry folder) {
        if (folder == null) return;
        // Same two-pass scheme as checkAllButNewest with the comparison reversed; ties again go to
        // the first entry in folder order.
        long firstTime = Long.MAX_VALUE;
        SizedEntry firstSelect = null;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                e.size = new File(e.parentPath, e.name).lastModified();
                if (e.size < firstTime) {
                    firstTime = e.size;
                    firstSelect = e;
                }
            }
        }
        if (firstSelect == null) return;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                e.setChecked(firstSelect != e);
            }
        }
        folder.refreshState();
    }

    public static void checkAllButOldest(ArrayList<FolderEntry> folders) {
        if (folders == null) return;
        for (int i = 0, n = folders.size(); i < n; i++) {
            checkAllButOldest(folders.get(i));
        }
    }

    public static void checkAllButOldest(ArrayList<FolderEntry> folders, int position) {
        if (folders == null) return;
        if (-1 < position && position < folders.size())
            checkAllButOldest(folders.get(position));
    }
    
    /* Except shortest name */
    public static final void checkAllButShortestName(FolderEntry folder) {
        if (folder == null) return;
        // Compares name length in chars only and reads no timestamps, so size fields stay
        // unchanged. Given names "ab.txt" and "a.txt", the second is kept.
        int nameSize = Integer.MAX_VALUE;
        SizedEntry shortestSelect = null;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                if (e.name.length() < nameSize) {
                    nameSize = e.name.length();
                    shortestSelect = e;
                }
            }
        }
        if (shortestSelect == null) return;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                e.setChecked(shortestSelect != e);
            }
        }
        folder.refreshState();
    }

    public static void checkAllButShortestName(ArrayList<FolderEntry> folders) {
        if (folders == null) return;
        for (int i = 0, n = folders.size(); i < n; i++) {
            checkAllButShortestName(folders.get(i));
        }
    }
    
    public static void checkAllButShortestName(ArrayList<FolderEntry> folders, int position) {
        if (folders == null) return;
        if (-1 < position && position < folders.size())
            checkAllButShortestName(folders.get(position));
    }

    /* Except longest name */
    public static final void checkAllButLongestName(FolderEntry folder) {
        if (folder == null) return;
        // Eligible names are non-empty, so the first eligible entry always beats -1; later entries
        // replace it only with a strictly longer name.
        int nameSize = -1;
        SizedEntry longestSelect = null;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                if (e.name.length() > nameSize) {
                    nameSize = e.name.length();
                    longestSelect = e;
                }
            }
        }
        if (longestSelect == null) return;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                e.setChecked(longestSelect != e);
            }
        }
        folder.refreshState();
    }

    public static void checkAllButLongestName(ArrayList<FolderEntry> folders) {
        if (folders == null) return;
        for (int i = 0, n = folders.size(); i < n; i++) {
            checkAllButLongestName(folders.get(i));
        }
    }
    
    public static void checkAllButLongestName(ArrayList<FolderEntry> folders, int position) {
        if (folders == null) return;
        if (-1 < position && position < folders.size())
            checkAllButLongestName(folders.get(position));
    }
    
    /* Except shortest directory */
    public static final void checkAllButShortestDirectory(FolderEntry folder) {
        if (folder == null) return;
        // Measures the length of the parentPath string, not directory depth. Entries sharing one
        // parent tie, and the first in folder order wins.
        int pathSize = Integer.MAX_VALUE;
        SizedEntry shortestSelect = null;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                if (e.parentPath.length() < pathSize) {
                    pathSize = e.parentPath.length();
                    shortestSelect = e;
                }
            }
        }
        if (shortestSelect == null) return;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                e.setChecked(shortestSelect != e);
            }
        }
        folder.refreshState();
    }

    public static void checkAllButShortestDirectory(ArrayList<FolderEntry> folders) {
        if (folders == null) return;
        for (int i = 0, n = folders.size(); i < n; i++) {
            checkAllButShortestDirectory(folders.get(i));
        }
    }
    
    public static void checkAllButShortestDirectory(ArrayList<FolderEntry> folders, int position) {
        if (folders == null) return;
        if (-1 < position && position < folders.size())
            checkAllButShortestDirectory(folders.get(position));
    }
    
    /* Except longest directory */
    public static final void checkAllButLongestDirectory(FolderEntry folder) {
        if (folder == null) return;
        // Mirror of the shortest-directory case: the longest parentPath string is kept, ties going
        // to the earliest entry.
        int pathSize = -1;
        SizedEntry longestSelect = null;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                if (e.parentPath.length() > pathSize) {
                    pathSize = e.parentPath.length();
                    longestSelect = e;
                }
            }
        }
        if (longestSelect == null) return;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                e.setChecked(longestSelect != e);
            }
        }
        folder.refreshState();
    }

    public static void checkAllButLongestDirectory(ArrayList<FolderEntry> folders) {
        if (folders == null) return;
        for (int i = 0, n = folders.size(); i < n; i++) {
            checkAllButLongestDirectory(folders.get(i));
        }
    }
    
    public static void checkAllButLongestDirectory(ArrayList<FolderEntry> folders, int position) {
        if (folders == null) return;
        if (-1 < position && position < folders.size())
            checkAllButLongestDirectory(folders.get(position));
    }
    
    /* Except the oldest entry with the shortest name, preferring APK files over others */
    public static final void checkAllButOldestShortest(FolderEntry folder) {
        if (folder == null) return;
        // Two independent earliest-time trackers: list1 for names FileTypes.hasApkThumbnail
        // accepts and list2 for the rest. Each list holds every entry sharing its group's earliest
        // time, and finding an earlier time clears the list first.
        long lastTime1 = Long.MAX_VALUE;
        long lastTime2 = Long.MAX_VALUE;
        ArrayList<SizedEntry> list1 = new ArrayList<>(2);
        ArrayList<SizedEntry> list2 = new ArrayList<>(2);
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                e.size = new File(e.parentPath, e.name).lastModified();
                if (FileTypes.hasApkThumbnail(e.name)) {
                    if (e.size < lastTime1) {
                        lastTime1 = e.size;
                        list1.clear();
                    } else if (e.size != lastTime1) continue;
                    list1.add(e);
                } else {
                    if (e.size < lastTime2) {
                        lastTime2 = e.size;
                        list2.clear();
                    } else if (e.size != lastTime2) continue;
                    list2.add(e);
                }
            }
        }
        // The other files matter only when no eligible entry passed hasApkThumbnail. For example,
        // a.apk and bb.apk at time 5 plus c.txt at time 1 give list1 = [a.apk, bb.apk]. Then a.apk
        // is kept and c.txt is checked even though it is older.
        if (list1.isEmpty()) list1 = list2;
        int nameSize = Integer.MAX_VALUE;
        SizedEntry shortestSelec = null;
        for (int j=0, n=list1.size(); j < n; j++) {
            SizedEntry e = list1.get(j);
            if (e == null || StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
            // Within the tie group, the shortest name wins and equal lengths keep the entry seen
            // first.
            if (e.name.length() < nameSize) {
                nameSize = e.name.length();
                shortestSelec = e;
            }
        }
        // This is null only when neither group had an eligible entry; the folder is then left
        // untouched.
        if (shortestSelec == null) return;
        for (int j=0, n=folder.size(); j < n; j++) {
            Object o = folder.get(j);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name) || e.rawSize < 0) continue;
                e.setChecked(shortestSelec != e);
            }
        }
        folder.refreshState();
    }

    public static void checkAllButOldestShortest(ArrayList<FolderEntry> folders) {
        if (folders == null) return;
        for (int i = 0, n = folders.size(); i < n; i++) {
            checkAllButOldestShortest(folders.get(i));
        }
    }
    
    public static void checkAllButOldestShortest(ArrayList<FolderEntry> folders, int position) {
        if (folders == null) return;
        if (-1 < position && position < folders.size())
            checkAllButOldestShortest(folders.get(position));
    }
    
    /**
     * Uses the given entry's parentPath as the target and runs checkByPath on every folder. The
     * result is true if any folder reports itself checked afterwards, which can reflect checks
     * made before this call.
     */
    public static boolean checkInSameDirectory(ArrayList<FolderEntry> folders, SizedEntry entry) {
        if (folders == null || entry == null) return false;
        boolean changed = false;
        String parent = entry.parentPath;
        for (int i = 0, n = folders.size(); i < n; i++) {
            if (checkByPath(folders.get(i), parent)) changed = true;
        }
        return changed;
    }

    public static boolean checkInSameDirectory(ArrayList<FolderEntry> folders, SizedEntry entry, int tabPosition) {
        if (folders == null || entry == null) return false;
        if (-1 < tabPosition && tabPosition < folders.size())
            return checkByPath(folders.get(tabPosition), entry.parentPath);
        return false;
    }
    
    /**
     * Only text-search filters are applied; any other filter returns false without touching the
     * folder. The filter sees path and name only, with both numeric arguments passed as 0 and the
     * flag as false. Matches are checked and non-matches are left as they were, so repeated calls
     * accumulate selections.
     */
    public static boolean checkByFilter(FolderEntry folder, BaseFilter filter) {
        if (folder == null || filter == null || !filter.isTextSearch()) return false;
        for (int i=0, n=folder.size(); i < n; i++) {
            Object o = folder.get(i);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name)) continue;
                if (filter.accepts(e.parentPath, e.name, 0L, 0L, false)) {
                    e.setChecked(true);
                }
            }
        }
        folder.refreshState();
        // This is the folder's aggregate checked state after refresh, not whether this call
        // changed anything.
        return folder.isChecked();
    }
    
    public static boolean checkByFilter(ArrayList<FolderEntry> folders, BaseFilter filter) {
        if (folders == null) return false;
        boolean changed = false;
        for (int i = 0, n = folders.size(); i < n; i++) {
            if (checkByFilter(folders.get(i), filter)) changed = true;
        }
        return changed;
    }

    /**
     * Applies the filter to the folder at tabPosition only; out-of-range positions give false.
     */
    public static boolean checkByFilter(ArrayList<FolderEntry> folders, SizedEntry entry, int tabPosition, BaseFilter filter) {
        if (folders == null || entry == null) return false;
        if (-1 < tabPosition && tabPosition < folders.size()) 
            return checkByFilter(folders.get(tabPosition), filter);
        return false;
    }
    
    /**
     * Checks entries whose parentPath StorageUtils.isSameOrNestedPath accepts against innerPath,
     * and skips entries with an empty path or name.
     */
    public static boolean checkByPath(FolderEntry folder, String innerPath) {
        if (folder == null || innerPath == null) return false;
        for (int i=0, n=folder.size(); i < n; i++) {
            Object o = folder.get(i);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name)) continue;
                if (StorageUtils.isSameOrNestedPath(e.parentPath, innerPath)) {
                    e.setChecked(true);
                }
            }
        }
        folder.refreshState();
        return folder.isChecked();
    }
    
    /**
     * The extension comes from the given entry's name via StorageUtils.getExtensionWithDot and is
     * matched only in the folder at tabPosition.
     */
    public static boolean checkByExtension(ArrayList<FolderEntry> folders, SizedEntry entry, int tabPosition) {
        if (folders == null || entry == null) return false;
        if (-1 < tabPosition && tabPosition < folders.size()) 
            return checkBySuffix(folders.get(tabPosition), StorageUtils.getExtensionWithDot(entry.name, false));
        return false;
    }
    
    /**
     * The suffix is computed once and reused for every folder. A null suffix makes every
     * checkBySuffix call return false.
     */
    public static boolean checkByExtension(ArrayList<FolderEntry> folders, SizedEntry entry) {
        if (folders == null || entry == null) return false;
        boolean changed = false;
        String suffix = StorageUtils.getExtensionWithDot(entry.name, false);
        for (int i = 0, n = folders.size(); i < n; i++) {
            if (checkBySuffix(folders.get(i), suffix)) changed = true;
        }
        return changed;
    }
    
    public static boolean checkBySuffix(FolderEntry folder, String suffix) {
        if (folder == null || suffix == null) return false;
        for (int i=0, n=folder.size(); i < n; i++) {
            Object o = folder.get(i);
            if (o instanceof SizedEntry) {
                SizedEntry e = (SizedEntry) o;
                if (StringUtils.isEmpty(e.parentPath) || StringUtils.isEmpty(e.name)) continue;
                // String.endsWith is case-sensitive, so a name ending in ".JPG" does not match
                // ".jpg".
                if (e.name.endsWith(suffix)) {
                    e.setChecked(true);
                }
            }
        }
        folder.refreshState();
        return folder.isChecked();
    }
}
