/*
 * Does no background work, since compute returns null. Its only effect comes once the task has
 * passed through the executor: onResult then calls startAction(352) on the folder page, on the UI
 * thread. The result value is ignored.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.folder.menu.FolderBookmarksView;

public final class NotifyTask extends AsyncTask<Object, Object, Boolean> {
    protected final Boolean compute(Object... args) {
        return null;
    }

    protected final void onResult(Boolean result) {
        if (AppConfig.mainActivity == null) {
            return;
        }
        FolderBookmarksView view = AppConfig.mainActivity.getFolderPage();
        if (view == null) {
            return;
        }
        view.startAction(352);
    }

    @Override
    protected final Boolean doInBackground(Object... args) {
        return compute(args);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        onResult(result);
    }
}
