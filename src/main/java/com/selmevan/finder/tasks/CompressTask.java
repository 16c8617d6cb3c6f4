/*
 * In the background, takes the shared ResultAdapter's visible groups and passes them to
 * Selections.checkAllButOldest; it returns null and inherits everything else from ListTask.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.adapter.Selections;
import com.selmevan.finder.data.file.FolderEntry;

import java.util.ArrayList;

public final class CompressTask extends ListTask {

    @Override
    protected final Object doInBackground(Object... params) {
        ArrayList<FolderEntry> groups;

        groups = ResultAdapter.getInstance().getVisibleGroups();
        Selections.checkAllButOldest(groups);

        return null;
    }

}
