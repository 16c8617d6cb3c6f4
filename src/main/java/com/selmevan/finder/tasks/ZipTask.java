/*
 * Builds the archive at the given file through ProgressState.copyFiles on a worker thread, with
 * recursion, hidden-file, link and size-limit options. Afterward, on the UI thread, it either
 * offers the file for sharing as application/zip or deletes it. Dialog 22 opens in onPreExecute.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.ProgressState;
import com.selmevan.finder.folder.menu.DialogView;
import com.selmevan.finder.util.FileShareHelper;

import java.io.File;

public final class ZipTask extends AsyncTask<Object, Object, Boolean> {
    private final File file;
    private final boolean recursive;
    private final boolean includeHidden;
    private final boolean followLinks;
    private final long maxSize;

    public ZipTask(File file, boolean recursive, boolean includeHidden, boolean followLinks, long maxSize) {
        this.file = file;
        this.recursive = recursive;
        this.includeHidden = includeHidden;
        this.followLinks = followLinks;
        this.maxSize = maxSize;
    }

    protected final Boolean zipFiles(Object... args) {
        ProgressState state = ProgressState.getInstance();
        boolean success = state.copyFiles(this.file, this.recursive, this.includeHidden,
                this.followLinks, this.maxSize);
        // Set after copyFiles returns, whether or not it succeeded.
        state.finished = true;
        return success;
    }

    protected final void onResult(Boolean result) {
        if (AppConfig.mainActivity == null) {
            return;
        }
        DialogView dialog = AppConfig.mainActivity.getFilePage();
        if (dialog == null) {
            return;
        }
        // A null, missing or non-regular output file only closes dialog 22; nothing is shared or
        // deleted.
        if (this.file == null || !this.file.isFile() || !this.file.exists()) {
            dialog.showLongMessage(22);
            return;
        }
        // A false result or an empty file deletes the output without closing dialog 22; for
        // example, a copy reporting success but leaving zero bytes is still deleted.
        if ((result != null && !result) || this.file.length() <= 0) {
            this.file.delete();
        } else {
            // Reached only with a true result and a non-empty file, so dialog 22 is closed before
            // the file is offered to share or open.
            dialog.showLongMessage(22);
            FileShareHelper.showShareOrOpen(AppConfig.mainActivity, 102,
                    this.file, "application/zip", null);
        }
    }

    @Override
    protected final void onPreExecute() {
        if (AppConfig.mainActivity == null) {
            return;
        }
        DialogView dialog = AppConfig.mainActivity.getFilePage();
        if (dialog == null) {
            return;
        }
        dialog.showMessage(22);
    }

    @Override
    protected final Boolean doInBackground(Object... args) {
        return zipFiles(args);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        onResult(result);
    }
}
