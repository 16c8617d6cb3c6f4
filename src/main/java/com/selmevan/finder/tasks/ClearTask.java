/*
 * Runs FolderAdapter.uncheckMissing on a worker thread, while BaseListTask handles the dialog and
 * list refresh.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.FolderAdapter;

public final class ClearTask extends BaseListTask {
    @Override
    protected final Object doInBackground(Object... paramsObj) {
        FolderAdapter adapter = FolderAdapter.getInstance();
        adapter.uncheckMissing();
        return null;
    }
}
