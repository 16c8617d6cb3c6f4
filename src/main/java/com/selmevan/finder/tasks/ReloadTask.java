/*
 * Saves the folder list through FolderAdapter.saveFolders on a worker thread, using the hidden
 * flag given at construction. Dialog 32 stays open on the folder page meanwhile, opened in
 * onPreExecute and closed in onPostExecute, both on the UI thread. Unlike the BaseListTask
 * subclasses, it neither refreshes the adapter nor updates counts afterward.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.folder.menu.FolderBookmarksView;

public final class ReloadTask extends AsyncTask<Object, Object, Object> {
    private final boolean showHidden;

    public ReloadTask(boolean showHidden) {
        this.showHidden = showHidden;
    }

    @Override
    protected final Object doInBackground(Object... paramsObj) {
        FolderAdapter adapter = FolderAdapter.getInstance();
        // AppConfig.mainActivity is read on the worker thread and passed through without a null
        // check.
        adapter.saveFolders(AppConfig.mainActivity, this.showHidden);
        return null;
    }

    @Override
    protected final void onPreExecute() {
        if (AppConfig.mainActivity == null) {
            return;
        }
        FolderBookmarksView view = AppConfig.mainActivity.getFolderPage();
        if (view == null) {
            return;
        }
        view.showMessage(32);
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (AppConfig.mainActivity == null) {
            return;
        }
        FolderBookmarksView view = AppConfig.mainActivity.getFolderPage();
        if (view == null) {
            return;
        }
        view.showLongMessage(32);
    }
}
