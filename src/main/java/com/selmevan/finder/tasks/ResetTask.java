/*
 * Calls FolderAdapter.toggleAllItems on a worker thread, inside BaseListTask's dialog and refresh
 * steps.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.FolderAdapter;

public final class ResetTask extends BaseListTask {
    @Override
    protected final Object doInBackground(Object... paramsObj) {
        FolderAdapter.getInstance().toggleAllItems();
        return null;
    }
}
