/*
 * Applies Selections.checkAllButOldestShortest to the visible result groups from the selected
 * child's start on a worker thread; ListTask adds dialog 32 and the refresh.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.adapter.Selections;
import com.selmevan.finder.data.file.FolderEntry;

import java.util.ArrayList;

public final class PreviewItemTask extends ListTask {
    @Override
    protected final Object doInBackground(Object... args) {
        // Without a selected child, the task returns before touching any group.
        if (ResultAdapter.getInstance().selectedChildTag == null) {
            return null;
        }
        ArrayList<FolderEntry> groups = ResultAdapter.getInstance().getVisibleGroups();
        Selections.checkAllButOldestShortest(groups,
                ResultAdapter.getInstance().selectedChildTag.start);
        return null;
    }
}
