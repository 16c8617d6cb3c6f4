/*
 * Passes the stored IndexedItem to FolderAdapter.toggleGroup on a worker thread; BaseListTask
 * opens dialog 32 before and refreshes the folder list and counts after.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.adapter.IndexedItem;

public final class FilterTask extends BaseListTask {
    private final IndexedItem query;

    public FilterTask(IndexedItem query) {
        this.query = query;
    }

    @Override
    protected final Object doInBackground(Object... paramsObj) {
        FolderAdapter adapter = FolderAdapter.getInstance();
        adapter.toggleGroup(this.query);
        return null;
    }
}
