/*
 * Sorts the files inside every result group with the given comparator on a worker thread, after
 * which ListTask refreshes the list.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.ResultAdapter;

import java.util.Comparator;

public final class SortListTask extends ListTask {
    private final Comparator comparator;

    public SortListTask(Comparator comparator) {
        this.comparator = comparator;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        ResultAdapter.getInstance().sortFilesInGroups(this.comparator);
        return null;
    }
}
