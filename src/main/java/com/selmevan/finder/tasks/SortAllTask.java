/*
 * Sorts the result groups with the given comparator, reversed when the flag is set, on a worker
 * thread; ListTask refreshes the list and action buttons afterward.
 */
package com.selmevan.finder.tasks;

import com.selmevan.finder.adapter.ResultAdapter;

import java.util.Comparator;

public final class SortAllTask extends ListTask {
    private final Comparator comparator;
    private final boolean reverse;

    public SortAllTask(Comparator comparator, boolean reverse) {
        this.comparator = comparator;
        this.reverse = reverse;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        ResultAdapter.getInstance().sortGroups(this.comparator, this.reverse);
        return null;
    }
}
