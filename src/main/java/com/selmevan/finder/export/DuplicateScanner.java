/*
 * Finds sets of files with identical content in two passes. During the scan, onFile keeps each
 * accepted file in the shared uniqueFilterMap. From the second file that maps to an equal key
 * onward, it gathers all of them into a candidate list in groups. finish then hashes the
 * candidates with MD5 and splits each list into sets of files with equal digests, appending each
 * set of two or more to duplicateFiles. onFinished runs one Selections pass over those sets,
 * picked by sortOrder, and reports them to the activity.
 */
package com.selmevan.finder.export;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.Selections;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.AcceptAllFilter;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.HashUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class DuplicateScanner extends FileScanner {

    /**
     * Candidate lists keyed by SizedFile. This TreeMap looks keys up by ordering while
     * uniqueFilterMap uses equals and hashCode, so the two must agree on which files share a key.
     */
    private final TreeMap<SizedFile, ArrayList<SizedFile>> groups =
            new TreeMap<SizedFile, ArrayList<SizedFile>>();
    private final ArrayList<FolderEntry> duplicateFiles =
            new ArrayList<FolderEntry>(128);
    private final String sortOrder;

    public DuplicateScanner(ArrayList<? extends CheckableList> items,
                            EntryFilter filter, String sortOrder) {
        super(items, filter, false);
        this.sortOrder = sortOrder;
    }

    @Override
    protected final void onFinished(MainActivity activity, Exception e) {
        // The constants sit on the left of equals, so a null or unknown sortOrder falls through to
        // refreshModifiedTimes.
        if ("PERFERENCES_CHECKED_SHORTEST".equals(sortOrder)) {
            Selections.checkAllButOldestShortest(duplicateFiles);
        } else if ("PERFERENCES_CHECKED_OLDEST".equals(sortOrder)) {
            Selections.checkAllButOldest(duplicateFiles);
        } else if ("PERFERENCES_CHECKED_NEWEST".equals(sortOrder)) {
            Selections.checkAllButNewest(duplicateFiles);
        } else if ("PERFERENCES_CHECKED_SHORTEST_FILE_NAME".equals(sortOrder)) {
            Selections.checkAllButShortestName(duplicateFiles);
        } else if ("PERFERENCES_CHECKED_LONGEST_FILE_NAME".equals(sortOrder)) {
            Selections.checkAllButLongestName(duplicateFiles);
        } else if ("PERFERENCES_CHECKED_SHORTEST_FILE_PATH".equals(sortOrder)) {
            Selections.checkAllButShortestDirectory(duplicateFiles);
        } else if ("PERFERENCES_CHECKED_LONGEST_FILE_PATH".equals(sortOrder)) {
            Selections.checkAllButLongestDirectory(duplicateFiles);
        } else {
            Selections.refreshModifiedTimes(duplicateFiles);
        }
        // The Selections pass runs even when there is no activity to report to.
        if (activity == null) return;
        activity.onScanFinished(e, duplicateFiles, ViewOptions.DEFAULT);
    }

    @Override
    protected final void onFile(HashMap<SizedFile, SizedFile> uniqueFilterMap,
                                EntryFilter filter, SizedFile file, String dirPath, String name) {
        if (uniqueFilterMap == null || filter == null ||
                file == null || name == null) {
            return;
        }
        // The size is stored on the file so that finish can reuse it for the zero-size handling
        // and for the entries it builds.
        file.size = file.length();
        if (!filter.acceptsFile(file, dirPath, name, file.size, 0L)) {
            return;
        }
        // put returns the file previously stored under an equal key, or null for the first such
        // file, which is only remembered.
        SizedFile first = uniqueFilterMap.put(file, file);
        if (first == null) {
            return;
        }
        ArrayList<SizedFile> group = groups.get(file);
        // Example: files A, B and C with equal keys arrive in that order. B creates the group [A,
        // B] and adds 2 to matchCount. Then C is appended and adds 1, for a total of 3.
        if (group == null) {
            group = new ArrayList<SizedFile>(2);
            groups.put(file, group);
            group.add(first);
            group.add(file);
            AppConfig.matchCount += 2;
        } else {
            group.add(file);
            AppConfig.matchCount++;
        }
    }

    @Override
    protected final void finish() {
        // A null filter is replaced so that the isNoMediaPath checks below need no null test.
        EntryFilter filter = this.filter == null
                ? new AcceptAllFilter() : this.filter;
        MessageDigest digest = HashUtil.newDigest("MD5");
        // The digest and the read buffer are shared by every hash computed in this pass.
        byte[] buffer = new byte[12304];
        for (Map.Entry<SizedFile, ArrayList<SizedFile>> entry : groups.entrySet()) {
            if (cancelled) {
                return;
            }
            ArrayList<SizedFile> group = entry.getValue();
            if (group == null) {
                continue;
            }
            final int size = group.size();
            // j stays at the last index, so the last file is never a source and can only be
            // matched by an earlier one. Example: for [A, B, C] where only A and C hash alike, i =
            // 0 matches C and nulls its slot. Then i = 1 finds only the null slot at 2, so the
            // result is the single set {A, C}.
            for (int i = 0, j = size - 1; i < j; i++) {
                // The source slot is nulled as it is taken, and matched candidates are nulled
                // below, so no file joins more than one set.
                SizedFile source = group.set(i, null);
                if (source == null) {
                    continue;
                }
                String sourcePath = source.getPath();
                if (filter.isNoMediaPath(sourcePath)) {
                    continue;
                }
                FolderEntry sameFiles = new FolderEntry(size, source.size, null);
                // Empty files are digested from their name rather than their content. Two empty
                // files therefore share a set only when their names give equal digests, and their
                // entries carry HashUtil.expectedDigest instead.
                if (source.size == 0L) {
                    source.digest = HashUtil.computeTextDigest(source.getName(), digest);
                }
                // A digest computed earlier, while this file was an unmatched candidate, is reused
                // here.
                if (source.digest == null) {
                    source.digest = HashUtil.computeFileDigest(source, digest, buffer);
                }
                for (int end = j; end > i; end--) {
                    if (cancelled) {
                        return;
                    }
                    SizedFile file = group.get(end);
                    if (file == null) {
                        continue;
                    }
                    String path = file.getPath();
                    // A candidate under a path rejected by isNoMediaPath is removed from the list
                    // and never becomes a source.
                    if (filter.isNoMediaPath(path)) {
                        group.set(end, null);
                        continue;
                    }
                    AppConfig.currentPath = path;
                    if (file.size == 0L) {
                        file.digest = HashUtil.computeTextDigest(file.getName(), digest);
                    }
                    if (file.digest == null) {
                        file.digest = HashUtil.computeFileDigest(file, digest, buffer);
                    }
                    if (!HashUtil.bytesEqual(source.digest, file.digest)) {
                        continue;
                    }
                    group.set(end, null);
                    SizedEntry sameFile = new SizedEntry(
                            path, file.depth, source.size, source.size == 0L
                            ? HashUtil.expectedDigest : source.digest, -1);
                    sameFiles.add(sameFile);
                }
                // The source joins its set only when at least one candidate matched. The set is
                // then sorted in natural order, because the comparator passed is null.
                if (sameFiles.size() > 0) {
                    SizedEntry sameFile = new SizedEntry(
                            sourcePath, source.depth, source.size,
                            source.size == 0L ? HashUtil.expectedDigest
                                    : source.digest, -1);
                    sameFiles.add(sameFile);
                    Collections.sort(sameFiles, null);
                    duplicateFiles.add(sameFiles);
                }
            }
            // Progress counts the whole group at once, after all its comparisons are done.
            AppConfig.processedCount += size;
        }
        // Reached only when the loop was not cancelled. Clearing here drops the candidate lists.
        groups.clear();
        System.gc();
    }
}
