/*
 * Applies Selections.checkAllButShortestName to all visible result groups on a worker thread; it
 * needs no selected child, and ListTask refreshes afterward.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.adapter.Selections;
import com.selmevan.finder.data.file.FolderEntry;

import java.util.ArrayList;

public final class ExportAllTask extends ListTask {
    @Override
    protected final Object doInBackground(Object... args) {
        ArrayList<FolderEntry> visibles = ResultAdapter.getInstance().getVisibleGroups();
        Selections.checkAllButShortestName(visibles);
        return null;
    }
}
