/*
 * Deletes empty folders under the selected roots as they are listed, then signals the activity. It
 * passes true for recurse so that the base class calls onListed for every directory. It does not
 * override onFile, so files themselves are never touched.
 */
package com.selmevan.finder.export;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.FolderBookmarks;
import com.selmevan.finder.adapter.RootDocumentManager;
import com.selmevan.finder.adapter.SystemFolderCollector;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public final class FolderPruneScanner extends FileScanner {

    public FolderPruneScanner(ArrayList<? extends CheckableList> items,
                              EntryFilter filter) {
        super(items, filter, true);
    }

    @Override
    protected final void onFinished(final MainActivity activity, Exception e) {
        if (activity == null) return;
        // The callback is posted to the UI thread, while dismissNotificationsDelayed is called
        // directly from the scan thread. The exception argument is ignored.
        activity.runOnUiThread(new Runnable() {
            @Override public final void run() { activity.onStoragePermissionGranted(); }
        });
        activity.dismissNotificationsDelayed();
    }

    @Override
    protected final void onListed(SizedFile folder, String[] children) {
        if (folder == null) {
            return;
        }
        String path = folder.getPath();
        // Folders under a bookmarked prefix, or with at least one child, are left alone. A null
        // listing counts as empty here and is checked again by isEmptyDirectory.
        if (FolderBookmarks.getInstance().containsPrefix(path)
                || (children != null && children.length >= 1)) {
            return;
        }
        File dir = folder;
        // The loop walks upward because deleting a folder may empty its parent. Example: for
        // /a/b/c where c is empty and b holds only c, c is deleted, then b, and then a is checked.
        // The loop stops at the first folder that is not empty, is a system folder, or fails to
        // delete, and it counts each deletion.
        while (dir != null && StorageUtils.isEmptyDirectory(dir)
                && !SystemFolderCollector.getInstance().containsPath(dir.getPath())
                && RootDocumentManager.getInstance().deleteDirectory(dir)) {
            dir = dir.getParentFile();
            AppConfig.matchCount++;
        }
    }
}
