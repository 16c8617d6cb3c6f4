/*
 * Base for tasks that change FolderAdapter on a worker thread. onPreExecute opens dialog 32 on the
 * folder page, the subclass's doInBackground edits the adapter, and onPostExecute refreshes the
 * list, closes dialog 32 and updates counts. Both hooks run on the UI thread and are final, so
 * subclasses only supply doInBackground.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.folder.menu.FolderBookmarksView;

public abstract class BaseListTask extends AsyncTask<Object, Object, Object> {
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
        // Runs before the page checks, so the adapter is refreshed even when no activity or folder
        // page exists.
        FolderAdapter.getInstance().notifyDataSetChanged();
        if (AppConfig.mainActivity == null) {
            return;
        }
        FolderBookmarksView view = AppConfig.mainActivity.getFolderPage();
        if (view == null) {
            return;
        }
        view.showLongMessage(32);
        view.updateCounts();
    }
}
