package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.FolderAdapter;

public final class RefreshTask extends BaseListTask {
    private final boolean includeHidden;

    /**
     * Passed through to checkAll: true checks every folder, false unchecks every folder.
     */
    public RefreshTask(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    @Override
    protected final Object doInBackground(Object... paramsObj) {
        FolderAdapter adapter = FolderAdapter.getInstance();
        adapter.checkAll(this.includeHidden);
        return null;
    }
}
