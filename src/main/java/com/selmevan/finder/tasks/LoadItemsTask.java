/*
 * Builds the folder list on a worker thread and installs it on the UI thread. loadItems asks
 * FolderAdapter.buildFolders for folders using the subdirectory and hidden flags, then registers
 * them with RootDocumentManager. applyItems hands the same list to FolderAdapter.setFolders,
 * closes dialog 32 and scrolls the folder page by sort mode and details flag. onPreExecute opens
 * dialog 32, and all flags are fixed at construction.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.adapter.RootDocumentManager;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.folder.menu.FolderBookmarksView;

import java.util.ArrayList;

public final class LoadItemsTask extends AsyncTask<Object, Object, ArrayList<? extends CheckableList>> {
    /**
     * Used only after loading, in the scrollToGroup call, together with showDetails.
     */
    private final int sortMode;
    private final boolean showDetails;
    private final boolean includeSubdirs;
    private final boolean includeHidden;

    public LoadItemsTask(boolean includeSubdirs, boolean includeHidden, int sortMode, boolean showDetails) {
        this.includeSubdirs = includeSubdirs;
        this.includeHidden = includeHidden;
        this.sortMode = sortMode;
        this.showDetails = showDetails;
    }

    protected final ArrayList<? extends CheckableList> loadItems(Object... paramsObj) {
        FolderAdapter adapter = FolderAdapter.getInstance();
        // AppConfig.mainActivity is read here on the worker thread and passed on as it is, even
        // when null.
        ArrayList<? extends CheckableList> list = adapter.buildFolders(AppConfig.mainActivity,
                includeSubdirs, includeHidden);
        RootDocumentManager.getInstance().addFolders(list);
        return list;
    }

    protected final void applyItems(ArrayList<? extends CheckableList> result) {
        // Set before the page checks, so the adapter gets the new list even when no folder page is
        // showing.
        FolderAdapter.getInstance().setFolders(result);
        if (AppConfig.mainActivity == null) {
            return;
        }
        FolderBookmarksView view = AppConfig.mainActivity.getFolderPage();
        if (view == null) {
            return;
        }
        view.showLongMessage(32);
        view.scrollToGroup(this.sortMode, this.showDetails);
    }

    @Override
    protected final void onPreExecute() {
        if (AppConfig.mainActivity == null) {
            return;
        }
        FolderBookmarksView view = AppConfig.mainActivity.getFolderPage();
        if (view == null) {
            return;
        }
        view.showMessage(32);
    }

    @Override
    protected final ArrayList<? extends CheckableList> doInBackground(Object... paramsObj) {
        return loadItems(paramsObj);
    }

    @Override
    protected final void onPostExecute(ArrayList<? extends CheckableList> result) {
        applyItems(result);
    }
}
