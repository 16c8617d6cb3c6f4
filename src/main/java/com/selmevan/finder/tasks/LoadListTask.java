/*
 * Filters the shared result groups on a background thread and publishes them to the file page,
 * bracketed by message 32. A null query or type -1 goes to removeSmallGroups; any other query runs
 * filterGroups and, when the query checks matches, Selections.checkByFilter. On the main thread a
 * null list only shows the filter toast, while a list becomes the adapter's visible groups and
 * updates the sort icon, with a selection toast if needsRefresh is set.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.adapter.Selections;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.filter2.BaseFilter;
import com.selmevan.finder.folder.menu.DialogView;

import java.util.ArrayList;

public final class LoadListTask extends AsyncTask {

    private boolean needsRefresh;

    private final BaseFilter query;

    public LoadListTask(BaseFilter query) {
        this.query = query;
    }

    protected final ArrayList<FolderEntry> loadItems(Object... params) {
        ArrayList<FolderEntry> results;

        // Whatever removeSmallGroups returns, including null, is handled in onItemsLoaded exactly
        // like a filter result.
        if (query == null || query.type == -1) {
            return ResultAdapter.getInstance().removeSmallGroups();
        } else {
            results = ResultAdapter.getInstance().filterGroups(query);
            // needsRefresh is written on the background thread and read later in onPostExecute. It
            // is set only when the filter's checksMatches option is on and checkByFilter returns
            // true.
            needsRefresh = (query.checksMatches() && Selections.checkByFilter(results, query));
            return results;
        }
    }

    protected final void onItemsLoaded(ArrayList<FolderEntry> results) {
        DialogView view;

        if (AppConfig.mainActivity == null) return;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return;

        // With null, the adapter keeps its current visible groups.
        if (results == null) {
            view.showFilterToast(query);
        } else {
            ResultAdapter.getInstance().setVisibleGroups(results).notifyDataSetChanged();
            view.updateSortIcon(query);
            if (needsRefresh) view.showSelectionToast();
        }

        // The task ends with code 32, matching showMessage(32) in onPreExecute.
        view.showLongMessage(32);
        view.refreshActionButtons(true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadItems(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        onItemsLoaded((ArrayList<FolderEntry>) o);
    }

    @Override
    protected final void onPreExecute() {
        DialogView view;

        if (AppConfig.mainActivity == null) return;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return;

        view.showMessage(32);
    }

}
