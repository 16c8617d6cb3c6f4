/*
 * Base for scanners that collect SizedEntry objects in onFile and have them grouped by folder at
 * the end. The constructor records the root path of each FolderList in items. finish sorts
 * fileEntries with TitleArtistComparator and cuts each entry's parent path to at most three
 * segments below its root. It starts a new labelled FolderEntry in dirGroups whenever
 * StorageUtils.isSameOrNestedPath rejects that folder against the previous one. Subclasses pass
 * dirGroups to the activity in onFinished.
 */
package com.selmevan.finder.export;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.comparator.TitleArtistComparator;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.FolderList;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

public class GroupingScanner extends FileScanner {

    protected final ArrayList<String> rootPaths = new ArrayList<String>(2);
    protected final ArrayList<SizedEntry> fileEntries = new ArrayList<SizedEntry>(2);
    protected final ArrayList<FolderEntry> dirGroups = new ArrayList<FolderEntry>(128);

    public GroupingScanner(ArrayList<? extends CheckableList> items, EntryFilter filter) {
        super(items, filter, false);
        // Roots are collected in the constructor, before run can start, so that finish can map
        // paths back to them.
        collectRoots(items);
    }

    private final void collectRoots(ArrayList<? extends CheckableList> items) {
        int itemsSize = items == null ? 0 : items.size();
        for (int i = 0; i < itemsSize; i++) {
            Object item = items.get(i);
            if (item instanceof FolderList) {
                FolderList list = (FolderList) item;
                if (list.rootDir != null) {
                    rootPaths.add(list.rootDir.getPath());
                }
            }
        }
    }

    @Override
    protected void finish() {
        Collections.sort(fileEntries, new TitleArtistComparator());
        StringBuilder builder = new StringBuilder();
        ArrayList<String> segmentList = new ArrayList<String>(2);
        String lastDirPath = null;
        // A placeholder kept out of dirGroups. Its size is added to processedCount when the first
        // real group starts.
        FolderEntry fileGroup = new FolderEntry(1, -1L, null);
        for (int i = 0, j = fileEntries.size(); i < j; i++) {
            if (cancelled) {
                return;
            }
            SizedEntry entry = fileEntries.get(i);
            if (entry == null) {
                continue;
            } else if (StringUtils.isEmpty(entry.parentPath) ||
                    StringUtils.isEmpty(entry.name)) {
                continue;
            }
            segmentList.clear();
            String parentPath = entry.parentPath;
            int rootLength = -1;
            // Roots are tried from last to first, and the first one containing the parent path
            // wins. Entries under no root are skipped.
            for (int k = rootPaths.size() - 1; k > -1; k--) {
                String rootPath = rootPaths.get(k);
                if (rootPath == null) {
                    continue;
                } else if (StorageUtils.isSubPath(rootPath, parentPath)) {
                    rootLength = rootPath.length();
                    break;
                }
            }
            if (rootLength < 0) {
                continue;
            }
            // Walks the path below the root, collecting a segment at each slash and stopping once
            // three are collected, so rootLength ends at the slash after the third segment.
            // Example: root /storage/emulated/0 and parent
            // /storage/emulated/0/Android/data/pkg/files collect Android, data and pkg. That gives
            // dirPath /storage/emulated/0/Android/data/pkg and, by the label rule below, the label
            // pkg.
            for (int m = parentPath.length(); rootLength < m; rootLength++) {
                char c = parentPath.charAt(rootLength);
                if (c == '/') {
                    if (builder.length() > 0) {
                        segmentList.add(builder.toString());
                        builder.setLength(0);
                    }
                    if (segmentList.size() > 2) {
                        break;
                    }
                    continue;
                }
                builder.append(c);
            }
            String dirPath = parentPath.substring(0, rootLength);
            // Only the previous group's folder is compared, so an entry joins an existing group
            // only when the sort places it next to that group.
            if (StorageUtils.isSameOrNestedPath(dirPath, lastDirPath)) {
                fileGroup.add(entry);
                continue;
            }
            lastDirPath = dirPath;
            // The group being closed is counted as processed. The last group is counted after the
            // loop.
            AppConfig.processedCount += fileGroup.size();
            String label = "/";
            // Label rule: the third segment for paths under Android/data, otherwise the first
            // segment, otherwise a slash.
            if (segmentList.size() > 2 && "Android".equals(segmentList.get(0)) &&
                    "data".equals(segmentList.get(1))) {
                label = segmentList.get(2);
            } else if (segmentList.size() > 0) {
                label = segmentList.get(0);
            }
            fileGroup = new FolderEntry(2, -1L, label);
            fileGroup.add(entry);
            dirGroups.add(fileGroup);
        }
        AppConfig.processedCount += fileGroup.size();
        fileEntries.clear();
        System.gc();
    }
}
