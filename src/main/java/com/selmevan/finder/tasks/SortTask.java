/*
 * Passes the stored IndexedItem to FolderAdapter.toggleChild on a worker thread; BaseListTask
 * handles dialog 32 and the folder list refresh.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.adapter.IndexedItem;

public final class SortTask extends BaseListTask {
    private final IndexedItem query;

    public SortTask(IndexedItem query) {
        this.query = query;
    }

    @Override
    protected final Object doInBackground(Object... paramsObj) {
        FolderAdapter adapter = FolderAdapter.getInstance();
        adapter.toggleChild(this.query);
        return null;
    }
}
