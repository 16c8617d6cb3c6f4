/*
 * Refreshes rawSize for every sized file in the visible result groups from the file system, on a
 * worker thread. It registers as RegisteredTask 102, so a new run cancels the previous one. cancel
 * or abort stop it between files through a volatile flag. Entries without a parent path or a name
 * are left untouched.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public final class FileSizeTask extends RegisteredTask {
    /**
     * Volatile because it is set from another thread and polled by scanFiles on the worker thread.
     */
    private volatile boolean cancelled;

    public FileSizeTask() {
        super(102);
    }

    protected final Boolean runScan(Object... paramsObj) {
        return scanFiles();
    }

    public final boolean scanFiles() {
        ArrayList<FolderEntry> visibles = ResultAdapter.getInstance().getVisibleGroups();
        if (visibles == null) {
            return false;
        }
        int groupCount = visibles.size();
        for (int i = 0; i < groupCount; ++i) {
            if (cancelled) {
                // A cancelled scan reports false, and sizes already written stay in place.
                return false;
            }
            FolderEntry entry = visibles.get(i);
            if (entry == null) {
                continue;
            }
            int groupSize = entry.size();
            for (int j = 0; j < groupSize; ++j) {
                if (cancelled) {
                    return false;
                }
                Object obj = entry.get(j);
                if (obj instanceof SizedEntry) {
                    SizedEntry file = (SizedEntry) obj;
                    if (!StringUtils.isBlank(file.parentPath) &&
                            !StringUtils.isBlank(file.name)) {
                        File local = new File(file.parentPath, file.name);
                        if (!local.exists()) {
                            // -1 marks a missing file; FileHashTask skips such entries because -1
                            // is below its 64-byte floor.
                            file.rawSize = -1;
                        } else {
                            file.rawSize = local.length();
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final void cancel() {
        cancelled = true;
    }

    @Override
    public final void abort() {
        cancelled = true;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        return runScan(args);
    }
}
