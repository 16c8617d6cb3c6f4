/*
 * Runs ProgressState.deleteChildren for the query's start with the last flag false, then
 * scanMedia, on a worker thread, and reports the outcome to the file page. onPreExecute opens
 * dialog 21, and onResult calls onGroupRemoved with the success flag. The shared ProgressState's
 * finished flag is set only after the media scan.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.IndexedItem;
import com.selmevan.finder.adapter.ProgressState;
import com.selmevan.finder.folder.menu.DialogView;

public final class SearchOnceTask extends AsyncTask<Object, Object, Boolean> {
    private final IndexedItem query;

    public SearchOnceTask(IndexedItem query) {
        this.query = query;
    }

    protected final Boolean runSearch(Object... paramsObj) {
        if (this.query == null) {
            // With no query, the result is null, and onResult takes the success branch with a null
            // query.
            return null;
        }
        ProgressState state = ProgressState.getInstance();
        boolean results = state.deleteChildren(true, query.start, false);
        state.scanMedia(AppConfig.mainActivity);
        state.finished = true;
        return results;
    }

    protected final void onResult(Boolean result) {
        if (AppConfig.mainActivity == null) {
            return;
        }
        DialogView dialog = AppConfig.mainActivity.getFilePage();
        if (dialog == null) {
            return;
        }
        // Only an explicit false takes this branch; true and null both go to the second one.
        if (result != null && !result) {
            dialog.onGroupRemoved(true, query, false);
        } else {
            dialog.onGroupRemoved(true, query, true);
            // Dialog 21 is closed only here, in the success branch.
            dialog.showLongMessage(21);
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
        dialog.showMessage(21);
    }

    @Override
    protected final Boolean doInBackground(Object... paramsObj) {
        return runSearch(paramsObj);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        onResult(result);
    }
}
