/*
 * Keeps an in-memory list of folder paths, each split into name segments, sorted by comparator so
 * containsPath can binary search it, and capped at getMaxFolders() entries. loadFolders refills
 * the list from a '|'-separated string, read from the given SharedPreferences or, when none is
 * given, from the private file "perferences_folder". The add and remove methods edit the list, and
 * saveFolders writes it back to that file, so edits persist only after a save. listChildren and
 * getFolderEntries turn the list into MenuItem and SizedFile objects. Every instance method
 * touching the list synchronizes on lock, and each subclass singleton has its own list and lock.
 */
package com.selmevan.finder.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.comparator.NamePairComparator;
import com.selmevan.finder.comparator.PathComparator;
import com.selmevan.finder.comparator.StringArrayComparator;
import com.selmevan.finder.comparator.StringArrayLexComparator;
import com.selmevan.finder.comparator.StringArrayStrictComparator;
import com.selmevan.finder.data.entry.MenuItem;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Base class for a stored collection of folder paths.
 *
 * Stores paths as sorted arrays of segments in a {@link java.util.ArrayList},
 * and loads/saves them to {@link SharedPreferences} as a pipe-delimited string.
 */
public abstract class FolderStore {
    /**
     * Sorting order of folders; every sort and insert uses it, which the binarySearch in
     * containsPath relies on.
     */
    protected static final StringArrayLexComparator comparator;
    /**
     * Used for matching: addFolder and removeFolder drop entries it reports equal to the path, and
     * listChildren and getFolderEntries use it to pick out one special entry.
     */
    protected static final StringArrayComparator prefixComparator;
    protected static final StringArrayStrictComparator exactComparator;

    static {
        comparator = new StringArrayLexComparator();
        prefixComparator = new StringArrayComparator();
        exactComparator = new StringArrayStrictComparator();
    }

    /**
     * Stored paths as segments, e.g. "/sdcard/DCIM/" is held as ["sdcard","DCIM"]; guarded by
     * lock.
     */
    protected final ArrayList<String[]> folders;
    protected final Object lock;

    protected FolderStore() {
        folders = new ArrayList<String[]>(2);
        lock = new Object();
    }

    /**
     * Joins path segments into a slash-prefixed path string.
     * Example: ["a","b"] -> "/a/b/"
     */
    public static String joinPath(String[] folder) {
        // Null gives null, which callers treat as empty and skip; an empty array gives "/".
        if (folder == null) return null;
        StringBuilder builder = new StringBuilder().append('/');
        // Each segment, the last included, is followed by '/', so splitPath gives the same
        // segments back when none of them contains '/'.
        for (String folderCell : folder) builder.append(folderCell).append('/');
        return builder.toString();
    }

    /**
     * Adds a split path to a sorted list if not already present and within capacity.
     */
    public static void addSortedPath(ArrayList<String[]> folders, String rawPath, int capacity, Comparator comparator) {
        // When the list is full the path is dropped without notice; loadFolders passes
        // getMaxFolders(), 128.
        if (folders == null || rawPath == null || comparator == null || folders.size() >= capacity) return;
        String[] folder = splitPath(rawPath);
        if (folder == null) return;
        // Needs a list sorted by the same comparator. A match (index >= 0) is not added again;
        // otherwise index is -(insertion point) - 1, so -3 inserts at 2.
        int index = Collections.binarySearch(folders, folder, comparator);
        if (index < 0) folders.add(-index - 1, folder);
    }

    /**
     * Splits a path string into segments, handling slash boundaries.
     */
    public static String[] splitPath(String rawPath) {
        // Null, empty, "/" and "//" all yield an empty array, never null.
        if (rawPath == null || rawPath.length() == 0) return new String[0];
        ArrayList<String> cells = new ArrayList<String>();
        StringBuilder buffer = new StringBuilder();
        final int LENGTH = rawPath.length();
        for (int i = 0; i < LENGTH; i++) {
            char ch = rawPath.charAt(i);
            // A slash only ends a segment, so runs of slashes add no empty segments: "//a//b/"
            // gives ["a","b"]. The check after the loop keeps a last segment that has no trailing
            // slash.
            if (ch == '/') { if (buffer.length() > 0) { cells.add(buffer.toString()); buffer.setLength(0); } continue; }
            buffer.append(ch);
        }
        if (buffer.length() > 0) cells.add(buffer.toString());
        final int COUNT = cells.size();
        String[] folder = new String[COUNT];
        for (int i = 0; i < COUNT; i++) folder[i] = cells.get(i);
        return folder;
    }

    /**
     * Loads persisted folders from SharedPreferences into memory.
     */
    public final SharedPreferences loadFolders(Context context, SharedPreferences prefs, String key) {
        // In every case the prefs argument is returned unchanged, null included, even when the
        // default file was opened here.
        if (context == null || StringUtils.isNullOrEmpty(key)) return prefs;
        String data = (prefs == null ? context.getSharedPreferences("perferences_folder", Context.MODE_PRIVATE) : prefs).getString(key, "");
        // An absent or empty stored string returns before clear(), so it never wipes folders
        // already in memory.
        if (StringUtils.isNullOrEmpty(data)) return prefs;
        synchronized (lock) {
            folders.clear();
            final int LENGTH = data.length();
            int start = 0;
            // Cuts at each '|', trims each piece and skips empty ones, so "/a/|/b/|" loads "/a/"
            // and "/b/"; the next line picks up any text after the last '|'.
            for (int i = 0; i < LENGTH; i++) if (data.charAt(i) == '|') { if (start < i) addSortedPath(folders, data.substring(start, i).trim(), getMaxFolders(), comparator); start = i + 1; }
            if (start < LENGTH) addSortedPath(folders, data.substring(start, LENGTH).trim(), getMaxFolders(), comparator);
            Collections.sort(folders, comparator);
        }
        return prefs;
    }

    /**
     * Creates menu items for all stored folders, the one matching the given path first.
     */
    public final ArrayList<MenuItem> listChildren(String rawPath, int sortType) {
        String[] folder = splitPath(rawPath);
        if (folder == null) return null;
        ArrayList<MenuItem> fileArray = new ArrayList<MenuItem>(2);
        SizedFile parentFile = null;
        synchronized (lock) {
            // Walks backwards. Every entry matching rawPath under prefixComparator is kept out of
            // the sorted list, and the one at the lowest index, assigned last, is put first
            // afterwards.
            for (int i = folders.size() - 1; i > -1; i--) {
                String[] folderItem = folders.get(i);
                if (folderItem == null) continue;
                String itemPath = joinPath(folderItem);
                if (StringUtils.isNullOrEmpty(itemPath)) continue;
                SizedFile itemFile = new SizedFile(itemPath, -1);
                if (prefixComparator.compareItems(folderItem, folder) == 0) { parentFile = itemFile; continue; }
                fileArray.add(new MenuItem(0, sortType, itemFile.getName(), itemFile.getParent(), null));
            }
            // Sorting before the insert keeps the matching entry first whatever its name.
            java.util.Collections.sort(fileArray, new NamePairComparator());
            if (parentFile != null) fileArray.add(0, new MenuItem(0, sortType, parentFile.getName(), parentFile.getParent(), null));
            return fileArray;
        }
    }

    /**
     * Saves current folders to SharedPreferences as a pipe-delimited string.
     */
    public final void saveFolders(Context context, String key) {
        if (context == null || StringUtils.isNullOrEmpty(key)) return;
        StringBuilder builder = new StringBuilder();
        // The lock covers only the string building; the preferences write runs after it is
        // released.
        synchronized (lock) {
            final int COUNT = folders.size();
            for (int i = 0; i < COUNT; i++) {
                String path = joinPath(folders.get(i));
                if (StringUtils.isNullOrEmpty(path)) continue;
                // E.g. ["a"] and ["b","c"] give "/a/|/b/c/|"; an empty list writes "", which
                // loadFolders treats as nothing stored.
                builder.append(path).append('|');
            }
        }
        FinderPreferences.putSharedString(context, "perferences_folder", key, builder.toString());
    }

    /**
     * Checks if the path exists in this store.
     */
    public final boolean containsPath(String rawPath) {
        synchronized (lock) {
            String[] folder = splitPath(rawPath);
            return Collections.binarySearch(folders, folder, comparator) > -1;
        }
    }

    /**
     * Returns the current number of stored folder paths.
     */
    public final int getFolderCount() {
        synchronized (lock) {
            return folders.size();
        }
    }

    /**
     * Looks up the path using the prefix comparator.
     */
    public final boolean containsPrefix(String rawPath) {
        synchronized (lock) {
            String[] folder = splitPath(rawPath);
            return Collections.binarySearch(folders, folder, prefixComparator) > -1;
        }
    }

    /**
     * Returns the maximum allowed number of folders in this store.
     */
    public final int getMaxFolders() {
        // Declared final, so every subclass shares this cap of 128.
        return 128;
    }

    /**
     * Looks up the path using the strict comparator.
     */
    public final boolean containsExactPath(String rawPath) {
        synchronized (lock) {
            String[] folder = splitPath(rawPath);
            return Collections.binarySearch(folders, folder, exactComparator) > -1;
        }
    }

    /**
     * Adds a folder, replacing any existing entry matching the path.
     */
    public final void addFolder(String rawPath) {
        String[] folder = splitPath(rawPath);
        if (folder == null) return;
        synchronized (lock) {
            // The backward walk keeps unvisited indices stable under remove(i). Removing all
            // matches first means re-adding a stored path leaves one copy.
            for (int i = folders.size() - 1; i > -1; i--) {
                String[] folderItem = folders.get(i);
                if (folderItem == null) continue;
                if (prefixComparator.compareItems(folder, folderItem) == 0) folders.remove(i);
            }
            // The path is appended unsorted, and dropped when 128 entries remain; the sort
            // restores the order the binary searches need.
            if (folders.size() < getMaxFolders()) folders.add(folder);
            Collections.sort(folders, comparator);
        }
    }

    /**
     * Creates SizedFile objects for all stored folders, typed 0 when
     * matching the external storage path and 1 otherwise.
     */
    public final SizedFile[] getFolderEntries() {
        String[] homeFolder = splitPath(StorageUtils.getExternalStoragePath());
        synchronized (lock) {
            SizedFile[] fileArray = new SizedFile[folders.size()];
            int index = 0;
            for (int i = folders.size() - 1; i > -1; i--) {
                String[] folderItem = folders.get(i);
                if (folderItem == null) continue;
                String itemPath = joinPath(folderItem);
                if (StringUtils.isNullOrEmpty(itemPath)) continue;
                if (prefixComparator.compareItems(homeFolder, folderItem) == 0) fileArray[index++] = new SizedFile(itemPath, 0);
                else fileArray[index++] = new SizedFile(itemPath, 1);
            }
            java.util.Arrays.sort(fileArray, new PathComparator());
            return fileArray;
        }
    }

    /**
     * Removes all folders matching the given path.
     */
    public final void removeFolder(String rawPath) {
        String[] folder = splitPath(rawPath);
        if (folder == null) return;
        synchronized (lock) {
            // The backward walk keeps unvisited indices stable; removals keep the remaining order,
            // so no re-sort follows.
            for (int i = folders.size() - 1; i > -1; i--) {
                String[] folderItem = folders.get(i);
                if (folderItem == null) continue;
                if (prefixComparator.compareItems(folder, folderItem) == 0) folders.remove(i);
            }
        }
    }
}
