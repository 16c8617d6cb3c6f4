/*
 * Runs ProgressState.deleteGroup(item.start, false) on a background thread and marks the shared
 * state finished, with message 23 shown on the file page before the work and as a long message
 * after it. A null item skips the work and returns null.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.IndexedItem;
import com.selmevan.finder.adapter.ProgressState;
import com.selmevan.finder.folder.menu.DialogView;

public final class ClearItemFlagTask extends AsyncTask {

    private final IndexedItem item;

    public ClearItemFlagTask(IndexedItem item) {
        this.item = item;
    }

    protected final Boolean clearFlag(Object... params) {
        boolean result;

        if (item == null) return null;
        result = ProgressState.getInstance().deleteGroup(item.start, false);
        // finished is set whatever deleteGroup returned.
        ProgressState.getInstance().finished = true;
        return result;
    }

    /**
     * The result is not read; message 23 is closed the same way for success, failure and a null
     * item.
     */
    protected final void onFlagCleared(Boolean result) {
        DialogView view;

        if (AppConfig.mainActivity == null) return;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return;

        view.showLongMessage(23);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return clearFlag(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        onFlagCleared((Boolean) o);
    }

    @Override
    protected final void onPreExecute() {
        DialogView view;

        if (AppConfig.mainActivity == null) return;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return;

        view.showMessage(23);
    }

}
