/*
 * Applies Selections.checkAllButShortestName to the visible result groups from the selected
 * child's start on a worker thread; ListTask adds the dialog and refresh.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.adapter.Selections;
import com.selmevan.finder.data.file.FolderEntry;

import java.util.ArrayList;

public final class RemoveItemTask extends ListTask {
    @Override
    protected final Object doInBackground(Object... args) {
        // With no selected child, the task returns before reading start.
        if (ResultAdapter.getInstance().selectedChildTag == null) {
            return null;
        }
        ArrayList<FolderEntry> groups = ResultAdapter.getInstance().getVisibleGroups();
        Selections.checkAllButShortestName(groups,
                ResultAdapter.getInstance().selectedChildTag.start);
        return null;
    }
}
