package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.FolderAdapter;

public final class RefreshTask extends BaseListTask {
    private final boolean includeHidden;

    /**
     * Passed through to refreshAll to decide whether hidden entries are included.
     */
    public RefreshTask(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    @Override
    protected final Object doInBackground(Object... paramsObj) {
        FolderAdapter adapter = FolderAdapter.getInstance();
        adapter.refreshAll(this.includeHidden);
        return null;
    }
}
