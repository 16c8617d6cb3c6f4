/*
 * Sorts only the files of the group at the selected child's start, using the given comparator, on
 * a worker thread. With no selected child, nothing is sorted. ListTask then refreshes.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.ResultAdapter;

import java.util.Comparator;

public final class SortItemTask extends ListTask {
    private final Comparator comparator;

    public SortItemTask(Comparator comparator) {
        this.comparator = comparator;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        if (ResultAdapter.getInstance().selectedChildTag == null) {
            return null;
        }
        ResultAdapter.getInstance().sortGroupFiles(this.comparator,
                ResultAdapter.getInstance().selectedChildTag.start);
        return null;
    }
}
