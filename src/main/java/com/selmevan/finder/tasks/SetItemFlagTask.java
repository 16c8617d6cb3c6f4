/*
 * Calls ProgressState.deleteGroup(item.start, true) on a background thread and marks the shared
 * state finished, showing message 23 on the file page before the work and as a long message after
 * it. A null item skips the work and returns null.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.IndexedItem;
import com.selmevan.finder.adapter.ProgressState;
import com.selmevan.finder.folder.menu.DialogView;

public final class SetItemFlagTask extends AsyncTask {

    private final IndexedItem item;

    public SetItemFlagTask(IndexedItem item) {
        this.item = item;
    }

    protected final Boolean setFlag(Object... params) {
        boolean result;

        if (item == null) return null;
        result = ProgressState.getInstance().deleteGroup(item.start, true);
        // finished is set even when deleteGroup returns false.
        ProgressState.getInstance().finished = true;
        return result;
    }

    /**
     * Like onPreExecute, it returns without a message when the main activity or its file page is
     * null.
     */
    protected final void onFlagSet(Boolean result) {
        DialogView view;

        if (AppConfig.mainActivity == null) return;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return;

        // Code 23 matches showMessage(23) in onPreExecute. The result value itself is ignored.
        view.showLongMessage(23);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return setFlag(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        onFlagSet((Boolean) o);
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
