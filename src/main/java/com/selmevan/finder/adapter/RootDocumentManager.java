/*
 * Tracks storage roots, each a File that may carry a DocumentFile for a granted document tree, and
 * decides whether work on selected items must wait for such a tree. Roots come from addFolders and
 * from addRootDocument, which loadRootDocuments feeds with the pairs that saveRootDocuments
 * stored; attachDocument gives an existing root its tree. A marking pass (the add… methods or
 * updateFromItems) clears all marks, then marks roots that hold a relevant item, have no tree and
 * fail a write test; requestAccess and buildLabel read those marks. deleteDirectory,
 * deleteFileOfSize and moveFile try java.io first and fall back to the containing root's tree.
 */
package com.selmevan.finder.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.R;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.FolderList;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.ui.widget.ScaledStyleSpan;
import com.selmevan.finder.util.PathSplitter;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;
import com.selmevan.finder.exif.ExifReader;

import java.io.File;
import java.util.ArrayList;

public final class RootDocumentManager {
    private static final RootDocumentManager instance;

    static {
        instance = new RootDocumentManager();
    }

    public static class RootEntry {
        public final File file;
        /**
         * Null until addRootDocument or attachDocument sets it; a marking pass never marks a root
         * that has a tree.
         */
        public androidx.documentfile.provider.DocumentFile documentFile;
        public boolean checked;

        public RootEntry(File file) {
            this.file = file;
        }
    }

    /**
     * Added to only in synchronized methods; marking passes take their working copies from
     * listExistingEntries.
     */
    private final ArrayList<RootEntry> entries;

    private RootDocumentManager() {
        entries = new ArrayList<RootEntry>(2);
    }

    /**
     * Returns, and removes from the given working list, the first entry for which
     * isStrictParentPath(entry path, file path) holds, so a root answers for at most one item per
     * pass. Null or fileless entries met on the way are removed too.
     */
    private final RootEntry takeEntry(ArrayList<RootEntry> entries, File file) {
        if (entries == null || file == null) return null;
        final int COUNT = entries.size();
        RootEntry result = null;
        for (int i = 0; i < COUNT; i++) {
            result = entries.get(i);
            if (result == null || result.file == null) { entries.remove(i); result = null; continue; }
            if (!StorageUtils.isStrictParentPath(result.file.getPath(), file.getPath())) { result = null; continue; }
            entries.remove(i);
            return result;
        }
        return null;
    }

    public static RootDocumentManager getInstance() {
        return instance;
    }

    /**
     * Acts only on a SizedEntry with position 1; with selected true, an unchecked item is ignored.
     * The do-while(false) exists for the early exits via break file.
     */
    private final void markEntry(ArrayList<RootEntry> entries, Object item, boolean selected) {
        if (item instanceof SizedEntry && ((SizedEntry) item).position == 1) {
            SizedEntry entry = (SizedEntry) item;
            if (selected && !entry.isChecked()) return;
            file: do {
                if (StringUtils.isEmpty(entry.parentPath) || StringUtils.isEmpty(entry.name)) break file;
                File ckeckFile = new File(entry.parentPath, entry.name);
                RootEntry e = takeEntry(entries, ckeckFile);
                if (e == null) break file;
                // The result of cannotWriteFile for the first item found under a tree-less root
                // decides that root's mark; takeEntry stops later items from testing it again.
                e.checked = e.documentFile == null ? StorageUtils.cannotWriteFile(ckeckFile) : false;
                break file;
            } while (false);
        }
    }

    /**
     * True when createNewFile returns false (the name exists) or throws, e.g. without write
     * access; finally tries to delete the probe either way.
     */
    private final boolean isNameTaken(File file) {
        boolean result;
        try {
            result = !file.createNewFile();
        } catch (Exception e) {
            result = true;
        } finally {
            try { file.delete(); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Only names ending in ".hwbk", in any case, are moved; otherwise, or for null arguments, file
     * is returned as is. Math.random() is appended, e.g. "/x" and "a.HWBK" give "/x/a.HWBK0.5…"; a
     * failed rename also returns file.
     */
    public final File renameBackup(File file, String newParent, String newName) {
        if (newParent == null || newName == null || !newName.toLowerCase().endsWith(".hwbk")) return file;
        File target = new File(new StringBuilder(newParent).append('/').append(newName).append(Math.random()).toString());
        return file.renameTo(target) ? target : file;
    }

    /**
     * Marks roots for every item of one visible group, checked or not, walking from the last item
     * and stopping once every existing root is claimed; a bad or null group only clears the marks.
     */
    public final void addFolderAt(int groupPosition) {
        uncheckAll();
        ArrayList<FolderEntry> resultItems = ResultAdapter.getInstance().getVisibleGroups();
        if (resultItems == null) return;
        ArrayList<RootEntry> entries = listExistingEntries();
        ArrayList<FolderEntry> groups = resultItems;
        final int COUNT = groups.size();
        if (-1 < groupPosition && groupPosition < COUNT) {
            Object item;
            FolderEntry group = groups.get(groupPosition);
            if (group == null) return;
            final int COUNT_2 = group.size();
            for (int j = COUNT_2 - 1; j > -1; j--) {
                item = group.get(j);
                if (entries.isEmpty()) return;
                markEntry(entries, item, false);
            }
        }
    }

    /**
     * Same as addFolderAt but for the single item at requestPosition; positions out of range only
     * clear the marks.
     */
    public final void addItemAt(int groupPosition, int requestPosition) {
        uncheckAll();
        ArrayList<FolderEntry> resultItems = ResultAdapter.getInstance().getVisibleGroups();
        if (resultItems == null) return;
        ArrayList<RootEntry> entries = listExistingEntries();
        ArrayList<FolderEntry> groups = resultItems;
        final int COUNT = groups.size();
        if (-1 < groupPosition && groupPosition < COUNT) {
            FolderEntry group = groups.get(groupPosition);
            if (group == null) return;
            if (-1 < requestPosition && requestPosition < group.size()) {
                Object item = group.get(requestPosition);
                if (entries.isEmpty()) return;
                markEntry(entries, item, false);
            }
        }
    }

    /**
     * With no checked root, the task runs at once. Otherwise it is parked in PendingTask and
     * dialog 273 is shown, unless the root has a document tree and canWrite() is true, in which case it
     * runs.
     */
    public final void requestAccess(Activity activity, AsyncTask<Object, Object, Boolean> task) {
        RootEntry entry = findCheckedEntry();
        if (entry == null) { PendingTask.getInstance().setTask(task).execute(); return; }
        // Parked so a later PendingTask.getInstance().execute() can start it; execute() clears the
        // slot, so it runs once.
        PendingTask.getInstance().setTask(task);
        if (entry.documentFile == null || entry.checked || !entry.documentFile.canWrite()) {
            UiUtils.showDialogSafe(activity, 273);
        }
        else { PendingTask.getInstance().setTask(task).execute(); }
    }

    /**
     * Stores "path.treePath|" for each root with a tree, e.g. "/mnt/x" and URI path "/tree/t" give
     * "/mnt/x./tree/t|"; roots without a tree are not stored. The URI path stays encoded, matching
     * appendEncodedPath in addRootDocument.
     */
    public final synchronized void saveRootDocuments(Context context) {
        StringBuilder builder = new StringBuilder();
        ArrayList<RootEntry> entries = this.entries;
        for (RootEntry entry : entries) {
            if (entry == null || entry.file == null || entry.documentFile == null) continue;
            String path = entry.file.getPath();
            if (StringUtils.isEmpty(path)) continue;
            androidx.documentfile.provider.DocumentFile document = entry.documentFile;
            Uri documentUri = document.getUri();
            if (documentUri == null) continue;
            String documentPath = documentUri.getEncodedPath();
            if (StringUtils.isEmpty(documentPath)) continue;
            builder.append(path).append('.').append(documentPath).append('|');
        }
        String data = builder.toString();
        FinderPreferences.putSharedString(context, "perferences_fast", "PERFERENCES_FAST_ROOT_DOCUMENTS", data);
    }

    public final synchronized void addRootDocument(Context context, String mountPath, String treePath) {
        if (StringUtils.isNullOrEmpty(mountPath) || StringUtils.isNullOrEmpty(treePath)) return;
        androidx.documentfile.provider.DocumentFile document = null;
        File mountRoot = new File(mountPath);
        try {
            Uri.Builder builder = new Uri.Builder().scheme("content").authority("com.android.externalstorage.documents");
            builder.appendEncodedPath(treePath);
            Uri treeUri = builder.build();
            document = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, treeUri);
        } catch (Exception ignored) {}
        if (!StorageUtils.matchesRootName(document, mountRoot)) return;
        if (findEntryByParent(mountRoot) != null) return;
        String treeId = StorageUtils.getTreeVolumeId(document.getUri());
        if (StringUtils.isNullOrEmpty(treeId)) return;
        RootEntry entry = new RootEntry(mountRoot);
        entry.checked = false;
        entry.documentFile = document;
        entries.add(entry);
    }

    /**
     * Adds a tree-less root for each FolderList with a root folder and maxDepth 1 that
     * findEntryByParent does not already cover; other nodes are skipped.
     */
    public final synchronized void addFolders(ArrayList<? extends CheckableList> folders) {
        if (folders == null) return;
        ArrayList<? extends CheckableList> structure = folders;
        final int COUNT = structure.size();
        for (int i = 0; i < COUNT; i++) {
            Object node = structure.get(i);
            if (!(node instanceof FolderList)) continue;
            FolderList folder = (FolderList) node;
            if (folder.rootDir == null || folder.maxDepth != 1) continue;
            File externalFolder = folder.rootDir;
            if (findEntryByParent(externalFolder) != null) continue;
            RootEntry structureFolder = new RootEntry(externalFolder);
            entries.add(structureFolder);
        }
    }

    /**
     * Gives the tree to the first root accepted by matchesRootName with a non-empty tree volume
     * ID, and clears that root's mark. Returns false when none qualifies, since no root is created
     * here.
     */
    public final synchronized boolean attachDocument(androidx.documentfile.provider.DocumentFile document) {
        if (document == null) return false;
        ArrayList<RootEntry> entries = this.entries;
        final int COUNT = entries.size();
        for (int i = 0; i < COUNT; i++) {
            RootEntry entry = entries.get(i);
            if (entry == null || entry.file == null) continue;
            if (!StorageUtils.matchesRootName(document, entry.file)) continue;
            String treeId = StorageUtils.getTreeVolumeId(document.getUri());
            if (StringUtils.isNullOrEmpty(treeId)) continue;
            entry.checked = false;
            entry.documentFile = document;
            return true;
        }
        return false;
    }

    /**
     * File.delete removes a directory only when it is empty and java.io may write it; otherwise
     * the containing root's tree is tried. No such root, a non-directory or any exception gives
     * false.
     */
    public final boolean deleteDirectory(File expectedDir) {
        try {
            if (!expectedDir.exists() || !expectedDir.isDirectory()) return false;
            boolean result = expectedDir.delete();
            if (result) {
                return true;
            }
            RootEntry entry = findEntry(expectedDir);
            return entry == null ? false : (result = StorageUtils.deleteDocument(AppConfig.context, entry.documentFile, entry.file, expectedDir));
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean deleteFileOfSize(File expectedFile, long expectedSize) {
        boolean result;
        try {
            if (!expectedFile.exists() || !expectedFile.isFile()) return false;
            // Guards against a changed file: e.g. 2048 bytes when 1024 were expected leaves the
            // file in place and returns false.
            if (expectedFile.length() != expectedSize) return false;
            result = expectedFile.delete();
            if (result) return true;
            RootEntry entry = findEntry(expectedFile);
            return entry == null ? false : (result = StorageUtils.deleteDocument(AppConfig.context, entry.documentFile, entry.file, expectedFile));
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean moveFile(File sourceFile, File targetFile) {
        boolean result;
        try {
            if (!sourceFile.exists()) return false;
            // renameTo runs first; only on failure does the containing root's tree do the rename.
            result = sourceFile.renameTo(targetFile);
            if (result) return true;
            RootEntry entry = findEntry(sourceFile);
            return entry == null ? false : (result = StorageUtils.renameDocument(AppConfig.context, entry.documentFile, entry.file, sourceFile, targetFile));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Marking pass over all visible groups in which only checked items count.
     */
    public final void addCheckedItems() {
        uncheckAll();
        ArrayList<FolderEntry> resultItems = ResultAdapter.getInstance().getVisibleGroups();
        if (resultItems == null) return;
        ArrayList<RootEntry> entries = listExistingEntries();
        ArrayList<FolderEntry> groups = resultItems;
        final int GROUP_COUNT = groups.size();
        for (int i = 0; i < GROUP_COUNT; i++) {
            Object item;
            FolderEntry group = groups.get(i);
            if (group == null) continue;
            final int COUNT = group.size();
            for (int j = COUNT - 1; j > -1; j--) {
                item = group.get(j);
                if (entries.isEmpty()) return;
                markEntry(entries, item, true);
            }
        }
    }

    /**
     * Like addFolderAt, but only checked items count.
     */
    public final void addCheckedFolder(int groupPosition) {
        uncheckAll();
        ArrayList<FolderEntry> resultItems = ResultAdapter.getInstance().getVisibleGroups();
        if (resultItems == null) return;
        ArrayList<RootEntry> entries = listExistingEntries();
        ArrayList<FolderEntry> groups = resultItems;
        final int COUNT = groups.size();
        if (-1 < groupPosition && groupPosition < COUNT) {
            Object item;
            FolderEntry group = groups.get(groupPosition);
            if (group == null) return;
            final int COUNT_2 = group.size();
            for (int j = COUNT_2 - 1; j > -1; j--) {
                item = group.get(j);
                if (entries.isEmpty()) return;
                markEntry(entries, item, true);
            }
        }
    }

    /**
     * Hands each stored mount and tree pair to addRootDocument, using the '.' and '|' separators
     * that saveRootDocuments writes; nothing stored reads as an empty string.
     */
    public final synchronized void loadRootDocuments(Context context) {
        PathSplitter.PathCallback paths = new PathSplitter.PathCallback() {
            @Override
            public final void onPair(String mountPath, String treePath) {
                addRootDocument(context, mountPath, treePath);
            }
        };
        String data = FinderPreferences.getSharedString(context, "perferences_fast", "PERFERENCES_FAST_ROOT_DOCUMENTS", "");
        PathSplitter splitter = new PathSplitter(paths);
        splitter.parsePairs(data, '.', '|');
    }

    /**
     * Any effect comes from the ExifReader constructor; the object is discarded, and true is
     * returned whenever the constructor completes.
     */
    public final boolean scheduleRemoval(File file) {
        new ExifReader(file, true);
        return true;
    }

    /**
     * First existing root for which isStrictParentPath(root, file) holds; the file operations use
     * its tree for their fallback. Unlike findEntryByParent, it checks existence and uses this
     * other path test.
     */
    public final synchronized RootEntry findEntry(File file) {
        if (file == null) return null;
        ArrayList<RootEntry> entries = this.entries;
        final int COUNT = entries.size();
        for (int i = 0; i < COUNT; i++) {
            RootEntry entry = entries.get(i);
            if (entry == null || entry.file == null) continue;
            if (!entry.file.exists()) continue;
            if (!StorageUtils.isStrictParentPath(entry.file.getPath(), file.getPath())) continue;
            return entry;
        }
        return null;
    }

    /**
     * Marking pass over FolderAdapter's folder lists: each depth-1 list with a root folder, and
     * either a selection or a checked root, probes that root with a name made unique by
     * System.nanoTime().
     */
    public final void updateFromItems() {
        uncheckAll();
        ArrayList items = FolderAdapter.getInstance().getFolders();
        if (items == null) return;
        ArrayList<RootEntry> entries = listExistingEntries();
        ArrayList structure = items;
        final int COUNT = structure.size();
        for (int i = 0; i < COUNT; i++) {
            file: do {
                Object node = structure.get(i);
                if (!(node instanceof FolderList)) break file;
                FolderList folder = (FolderList) node;
                // && binds tighter than ||, so a list is skipped when it has no selections and its
                // root is unchecked.
                if (folder.rootDir == null || folder.maxDepth != 1 || folder.selections.size() <= 0 && !folder.rootChecked) break file;
                File checkFile = new File(folder.rootDir, new StringBuilder("SDF_CHECK_EXTERNAL_SDCARD_TEMP_FILE_").append(System.nanoTime()).toString());
                RootEntry entry = takeEntry(entries, checkFile);
                if (entry == null) break file;
                // For a tree-less root, an existing probe name is judged by cannotWriteFile;
                // otherwise isNameTaken tries to create it, and a failed create marks the root.
                entry.checked = entry.documentFile == null ? (checkFile.exists() ? StorageUtils.cannotWriteFile(checkFile) : isNameTaken(checkFile)) : false;
                break file;
            } while (false);
        }
    }

    /**
     * Calls getVolumeList on the "storage" service and reads each volume's mPath and mDescription
     * by reflection. getDeclaredMethod and getDeclaredField see only members declared on the
     * runtime class itself. A null context, a missing member or any other failure returns null for
     * the whole call.
     */
    public final synchronized StorageVolume[] getStorageVolumes(Context context) {
        StorageVolume[] result;
        try {
            Object storageManager = context == null ? null : context.getSystemService("storage");
            Class managerType = storageManager == null ? null : storageManager.getClass();
            java.lang.reflect.Method getVolumeList = managerType.getDeclaredMethod("getVolumeList");
            getVolumeList.setAccessible(true);
            Object volumeObject = getVolumeList.invoke(storageManager);
            if (volumeObject instanceof Object[]) {
                Object[] volumes = (Object[]) volumeObject;
                if (volumes == null) return null;
                final int COUNT = volumes.length;
                // Volumes lacking a path or description are skipped, leaving null slots at the end
                // that buildLabel steps over.
                StorageVolume[] dest = new StorageVolume[COUNT];
                int n = 0;
                for (int i = 0; i < COUNT; i++) {
                    if (volumes[i] == null) continue;
                    Class volumeType = volumes[i].getClass();
                    java.lang.reflect.Field pathField = volumeType.getDeclaredField("mPath");
                    pathField.setAccessible(true);
                    Object pathObject = pathField.get(volumes[i]);
                    String path = pathObject == null ? null : pathObject.toString();
                    if (StringUtils.isNullOrEmpty(path)) continue;
                    java.lang.reflect.Field descriptionField = volumeType.getDeclaredField("mDescription");
                    descriptionField.setAccessible(true);
                    Object descriptionObject = descriptionField.get(volumes[i]);
                    String description = descriptionObject == null ? null : descriptionObject.toString();
                    if (StringUtils.isNullOrEmpty(description)) continue;
                    dest[n++] = new StorageVolume(path, description);
                }
                result = dest;
            }
            else return null;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * First root for which isSameOrNestedPath(root, file) holds, even if its folder is gone; used
     * to keep one place from getting a second root.
     */
    public final synchronized RootEntry findEntryByParent(File file) {
        if (file == null) return null;
        ArrayList<RootEntry> entries = this.entries;
        final int COUNT = entries.size();
        for (int i = 0; i < COUNT; i++) {
            RootEntry entry = entries.get(i);
            if (entry == null || entry.file == null) continue;
            if (!StorageUtils.isSameOrNestedPath(entry.file.getPath(), file.getPath())) continue;
            return entry;
        }
        return null;
    }

    /**
     * One line per marked root whose folder exists: its path, then two spaces and the description
     * of the first volume with isSameOrNestedPath(volume path, root path), styled by
     * ScaledStyleSpan(BOLD, R.color.p, 0.9f). Without such a volume, the line is just the path.
     */
    public final synchronized CharSequence buildLabel(Context context) {
        StorageVolume[] volumes = getStorageVolumes(context);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int labelColor = UiUtils.getColorSafe(context, R.color.p);
        ArrayList<RootEntry> entries = this.entries;
        final int COUNT = entries == null ? 0 : entries.size();
        final int LAST = COUNT - 1;
        for (int i = 0; i < COUNT; i++) {
            RootEntry entry = this.entries.get(i);
            file: do {
                if (entry == null || entry.file == null || !entry.file.exists() || !entry.checked) break file;
                String entryPath = entry.file.getPath();
                String description = null;
                final int COUNT_2 = volumes == null ? 0 : volumes.length;
                for (int j = 0; j < COUNT_2; j++) {
                    if (volumes[j] == null) continue;
                    if (!StorageUtils.isSameOrNestedPath(volumes[j].path, entryPath)) continue;
                    description = volumes[j].description;
                    break;
                }
                if (StringUtils.isNullOrEmpty(description)) builder.append(entryPath);
                else UiUtils.appendSpan(builder.append(entryPath).append("  "), description, new ScaledStyleSpan(Typeface.BOLD, labelColor, 0.9f));
                // No newline follows the last list entry, e.g. two marked roots A and B give
                // "A\nB" plus their descriptions.
                if (i != LAST) builder.append('\n');
                break file;
            } while (false);
        }
        return builder;
    }

    /**
     * A new list on each call, so takeEntry may remove from it; the RootEntry objects are shared,
     * so marks set on them land in the manager.
     */
    public final synchronized ArrayList<RootEntry> listExistingEntries() {
        ArrayList<RootEntry> result = new ArrayList<RootEntry>(2);
        ArrayList<RootEntry> entries = this.entries;
        final int COUNT = entries.size();
        for (int i = 0; i < COUNT; i++) {
            RootEntry entry = entries.get(i);
            if (entry == null || entry.file == null || !entry.file.exists()) continue;
            result.add(entry);
        }
        return result;
    }

    /**
     * requestAccess runs the task at once when this returns null.
     */
    public final synchronized RootEntry findCheckedEntry() {
        ArrayList<RootEntry> entries = this.entries;
        final int COUNT = entries.size();
        for (int i = 0; i < COUNT; i++) {
            RootEntry entry = entries.get(i);
            if (entry == null || entry.file == null || !entry.file.exists()) { entry = null; continue; }
            if (entry.checked) { return entry; } else { entry = null; }
        }
        return null;
    }

    /**
     * Each marking pass starts here, so marks from an earlier selection do not linger.
     */
    public final synchronized void uncheckAll() {
        ArrayList<RootEntry> entries = this.entries;
        final int COUNT = entries.size();
        for (int i = 0; i < COUNT; i++) {
            RootEntry entry = entries.get(i);
            if (entry == null || entry.file == null) continue;
            entry.checked = false;
        }
    }
}
