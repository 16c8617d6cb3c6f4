/*
 * Renames the item's start..end range to newName through ProgressState on a background thread,
 * then runs scanMedia and marks the state finished. Only a true result refreshes the shared
 * adapter; false, or null from a null item, leaves the list as it is.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.IndexedItem;
import com.selmevan.finder.adapter.ProgressState;
import com.selmevan.finder.adapter.ResultAdapter;

public final class RenameItemTask2 extends AsyncTask {

    private final IndexedItem item;
    private final String newName;

    public RenameItemTask2(IndexedItem item, String newName) {
        this.item = item;
        this.newName = newName;
    }

    protected final Boolean rename(Object... params) {
        boolean result;

        if (item == null) return null;
        result = ProgressState.getInstance().renameItem(item.start, item.end, newName);
        // scanMedia runs whether or not the rename succeeded.
        ProgressState.getInstance().scanMedia(AppConfig.mainActivity);
        ProgressState.getInstance().finished = true;
        return result;
    }

    protected final void onRenamed(Boolean result) {
        if (result != null && result) {
            ResultAdapter.getInstance().notifyDataSetChanged();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return rename(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        onRenamed((Boolean) o);
    }

}
