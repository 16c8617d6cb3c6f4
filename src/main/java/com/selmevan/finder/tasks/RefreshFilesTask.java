/*
 * Runs FolderAdapter.uncheckEmpty on a worker thread; BaseListTask shows the dialog and refreshes
 * the folder list and counts.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.FolderAdapter;

public final class RefreshFilesTask extends BaseListTask {
    @Override
    protected final Object doInBackground(Object... paramsObj) {
        FolderAdapter adapter = FolderAdapter.getInstance();
        adapter.uncheckEmpty();
        return null;
    }
}
