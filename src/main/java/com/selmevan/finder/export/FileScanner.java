/*
 * Runs one file-system walk and lets subclasses act on it through hooks. run resets the shared
 * AppConfig counters and flags, then calls scan, finish and onFinished in that order, skipping the
 * later steps once cancelled. scan seeds a queue from the FolderList selections in items or from
 * the dirs array. It then takes directories breadth first, maps mount roots through resolveRoot,
 * skips canonical paths already visited, and hands each directory to scanDirectory. scanDirectory
 * reports each listing to onListed, queues subdirectories, and passes each file to onFile along
 * with a map that lives for the whole scan.
 */
package com.selmevan.finder.export;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.FolderList;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.AcceptAllFilter;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.search.CancelableThread;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class FileScanner extends CancelableThread {

    /**
     * Only one of items and dirs is set, depending on which constructor was used.
     */
    protected final ArrayList<? extends CheckableList> items;
    protected final SizedFile[] dirs;
    protected final EntryFilter filter;

    /**
     * recurse only decides whether onListed is called. Descending into subdirectories depends on
     * collectDirs instead.
     */
    protected final boolean recurse;
    protected final boolean collectDirs;

    public FileScanner(ArrayList<? extends CheckableList> items,
                       EntryFilter filter, boolean isRecurse) {
        // This constructor always queues the subdirectories found while listing.
        this.items = items;
        this.dirs = null;
        this.filter = filter;
        this.recurse = isRecurse;
        this.collectDirs = true;
    }

    /**
     * Used with an explicit directory list; includeSubfolders decides whether subdirectories
     * found while listing are queued.
     */
    public FileScanner(SizedFile[] dirs,
                       EntryFilter filter, boolean isRecurse,
                       boolean includeSubfolders) {
        this.items = null;
        this.dirs = dirs;
        this.filter = filter;
        this.recurse = isRecurse;
        this.collectDirs = includeSubfolders;
    }

    protected void onFinished(MainActivity activity, Exception e) {
    }

    protected void onListed(SizedFile dir, String[] children) {
    }

    protected void onFile(HashMap<SizedFile, SizedFile> uniqueFilterMap,
                          EntryFilter filter, SizedFile file, String dirPath, String name) {
    }

    protected void finish() {
    }

    /**
     * Maps a queued directory through the mount table built by loadRoots. A path with no entry, or
     * whose pair has an empty second field, is returned unchanged. Otherwise pair[0] is cleared on
     * the shared array, which marks the pair as used for both of its keys. On the first hit, a
     * path not strictly under pair[1] is replaced by a new SizedFile for pair[1]. On a later hit,
     * such a path returns null and the caller skips it. The last constructor argument is 0 when
     * pair[2] is null and 1 otherwise.
     */
    private final SizedFile resolveRoot(HashMap<String, String[]> rootMap, SizedFile dir) {
        if (rootMap == null || dir == null) {
            return dir;
        }
        String path = dir.getPath();
        String[] pair = rootMap.get(path);
        if (pair == null || pair.length < 3) {
            return dir;
        } else if (StringUtils.isEmpty(pair[1])) {
            return dir;
        } else if (StringUtils.isEmpty(pair[0])) {
            pair[0] = null;
            return StorageUtils.isStrictParentPath(pair[1], path)
                    ? new SizedFile(path, path.substring(pair[1].length()),
                    pair[2] == null ? 0 : 1) : null;
        } else {
            pair[0] = null;
            return StorageUtils.isStrictParentPath(pair[1], path)
                    ? new SizedFile(path, path.substring(pair[1].length()),
                    pair[2] == null ? 0 : 1) : new SizedFile(pair[1], pair[2] == null ? 0 : 1);
        }
    }

    private final void scanDirectory(SizedFile dir, EntryFilter filter,
                                     LinkedList<SizedFile> queue,
                                     HashMap<SizedFile, SizedFile> uniqueFilterMap) {
        if (dir == null) {
            return;
        }
        // The listing is reported before the empty check, so onListed also sees null or empty
        // children.
        String[] children = dir.list();
        if (recurse) {
            onListed(dir, children);
        }
        if (children == null || children.length < 1) {
            return;
        }
        // This size value marks a storage root that was selected as a whole
        boolean isRoot = dir.size == 1980050219840813L;
        String dirPath = dir.getPath();
        for (int i = 0; i < children.length; i++) {
            if (cancelled) {
                break;
            } else if (children[i] == null) {
                continue;
            }
            // Each child keeps the depth of its parent directory.
            SizedFile sub = new SizedFile(dirPath, children[i], dir.depth);
            if (sub.isDirectory()) {
                // Subdirectories are counted and offered to the filter by name only when
                // collectDirs is set. Either way, they never reach onFile.
                if (collectDirs) {
                    AppConfig.dirCount++;
                    if (filter.acceptsDirectory(children[i])) {
                        queue.add(sub);
                    }
                }
                continue;
            } else if (isRoot && ".android_secure".equals(children[i])) {
                continue;
            }
            AppConfig.fileCount++;
            AppConfig.currentPath = sub.getPath();
            // dirPath and the bare child name are passed with the file so that hooks need not
            // split its path again.
            onFile(uniqueFilterMap, filter, sub, dirPath, children[i]);
        }
    }

    private final void scan() {
        final ArrayList<? extends CheckableList> items = this.items;
        EntryFilter filter = this.filter;
        if (filter == null) {
            filter = new AcceptAllFilter();
        }
        LinkedList<SizedFile> queue = new LinkedList<SizedFile>();
        final HashMap<String, String[]> rootMap = loadRoots();
        // Last selected child name
        String name = null;
        // Keyed by canonical path, so a directory reached twice under the same canonical path is
        // listed only once. The stored value is never read.
        HashMap<String, String> visitedPaths = new HashMap<String, String>(128);
        // Created once per scan and passed to every onFile call, so its entries persist across
        // directories until the scan ends.
        HashMap<SizedFile, SizedFile> uniqueFilterMap = new HashMap<SizedFile, SizedFile>(2048);
        int itemsSize = items == null ? 0 : items.size();
        for (int i = 0; i < itemsSize; i++) {
            if (cancelled) return;
            Object item = items.get(i);
            if (item instanceof FolderList) {
                FolderList list = (FolderList) item;
                if (list.rootDir == null) {
                    continue;
                } else if (list.selections.size() > 0) {
                    for (Map.Entry<String, FolderList.Selection2>
                            entryParent : list.selections.entrySet()) {
                        if (entryParent == null) continue;
                        String parent = entryParent.getKey();
                        if (StringUtils.isEmpty(parent)) continue;
                        FolderList.Selection2 set = entryParent.getValue();
                        if (set == null) continue;
                        for (Map.Entry<String, String> entry : set.entrySet()) {
                            if (entry == null) continue;
                            name = entry.getKey();
                            if (StringUtils.isEmpty(name)) continue;
                            SizedFile dir = new SizedFile(parent, name, list.maxDepth);
                            if (dir.isDirectory()) {
                                AppConfig.dirCount++;
                                if (filter.acceptsDirectory(name)) {
                                    queue.add(dir);
                                }
                            }
                        }
                    }
                } else if (list.rootChecked) {
                    // This writes the sentinel onto the shared rootDir object, and scanDirectory
                    // reads it back as isRoot.
                    list.rootDir.size = 1980050219840813L;
                    queue.add(list.rootDir);
                }
            }
        }
        int dirsSize = this.dirs == null ? 0 : this.dirs.length;
        for (int i = 0; i < dirsSize; i++) {
            if (dirs[i] != null && dirs[i].isDirectory()) {
                AppConfig.dirCount++;
                // The filter receives the name of each given directory.
                if (filter.acceptsDirectory(dirs[i].getName())) {
                    queue.add(dirs[i]);
                }
            }
        }
        // Using add and removeFirst on the LinkedList gives breadth-first order, so a directory is
        // listed before any of its subdirectories.
        while (queue.size() > 0) {
            if (cancelled) return;
            SizedFile dir = queue.removeFirst();
            // Roots are resolved after dequeuing, so the visited check below works on the resolved
            // directory.
            dir = resolveRoot(rootMap, dir);
            if (dir == null) continue;
            String canonicalPath = StorageUtils.getCanonicalPathOrEmpty(dir);
            // put returns the previous value, so any earlier visit of this canonical path yields a
            // String and the directory is skipped.
            if (visitedPaths.put(canonicalPath, "7") instanceof String) {
                continue;
            }
            scanDirectory(dir, filter, queue, uniqueFilterMap);
        }
        queue.clear();
        visitedPaths.clear();
        uniqueFilterMap.clear();
        System.gc();
    }

    /**
     * Builds the lookup used by resolveRoot from StorageUtils.readMountInfo. It returns null when
     * there is nothing to map, which turns resolveRoot into a pass-through. Each row needs at
     * least six fields, and fields 4 and 5, stripped of any trailing slash, must both be existing
     * directories. Both fields map to one shared three-element array: field 4, field 5, and field
     * 4 again. The third slot is null instead when StorageUtils.isSubPath holds for the external
     * storage path and field 5.
     */
    private final HashMap<String, String[]> loadRoots() {
        ArrayList<String[]> mountInfo = StorageUtils.readMountInfo();
        if (mountInfo == null) {
            return null;
        }
        String parent = StorageUtils.getExternalStoragePath();
        HashMap<String, String[]> rootMap = new HashMap<String, String[]>();
        // Rows are read from last to first. A row whose field 5 was already seen reuses that pair,
        // so the first row read fixes the pair's contents.
        for (int i = mountInfo.size() - 1; i > -1; i--) {
            String[] info = mountInfo.get(i);
            if (info == null || info.length < 6) {
                continue;
            }
            info[4] = StorageUtils.removeTrailingSlash(info[4]);
            info[5] = StorageUtils.removeTrailingSlash(info[5]);
            if (StringUtils.isEmpty(info[4]) || StringUtils.isEmpty(info[5])) {
                continue;
            }
            File extrootDir = new File(info[4]);
            File emulatedDir = new File(info[5]);
            if (!extrootDir.exists() || !extrootDir.isDirectory() ||
                    !emulatedDir.exists() || !emulatedDir.isDirectory()) {
                continue;
            }
            String[] pair = rootMap.get(info[5]);
            if (pair == null) {
                pair = new String[3];
                pair[0] = info[4];
                pair[1] = info[5];
                pair[2] = StorageUtils.isSubPath(parent, info[5]) ? null : info[4];
            }
            rootMap.put(info[4], pair);
            rootMap.put(info[5], pair);
        }
        return rootMap.isEmpty() ? null : rootMap;
    }

    @Override
    public final void run() {
        // AppConfig holds this progress state statically and shares it across scans, so each run
        // starts it from zero.
        waiting = false;
        AppConfig.startNanos = System.nanoTime();
        AppConfig.currentPath = null;
        AppConfig.running = true;
        AppConfig.scanning = false;
        AppConfig.finishing = false;
        AppConfig.dirCount = 0;
        AppConfig.fileCount = 0;
        AppConfig.matchCount = 0;
        AppConfig.processedCount = 0;
        try {
            // A cancel between steps returns without calling onFinished. running is still cleared
            // by the finally block.
            if (cancelled) return;
            AppConfig.scanning = true;
            AppConfig.finishing = false;
            scan();
            if (cancelled) return;
            AppConfig.scanning = false;
            AppConfig.finishing = true;
            finish();
            if (cancelled) return;
            AppConfig.scanning = false;
            AppConfig.finishing = false;
            onFinished(AppConfig.mainActivity, null);
        } catch (Exception e) {
            onFinished(AppConfig.mainActivity, e);
        } finally {
            AppConfig.running = false;
        }
    }
}
