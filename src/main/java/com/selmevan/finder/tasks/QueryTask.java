/*
 * Reads a result file through the file page off the main thread and installs the parsed groups in
 * the shared ResultAdapter. hasSelection is raised with message 31 before the read and lowered
 * afterward; a parsed result with groups also sets the adapter's groups and options, initializes
 * ImageLoader and starts a FileHashTask.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.folder.menu.DialogView;
import com.selmevan.finder.util.ImageLoader;

public final class QueryTask extends AsyncTask {

    private final boolean hidden;

    public QueryTask(boolean hidden) {
        this.hidden = hidden;
    }

    protected final ResultAdapter.ParsedResult query(Object... params) {
        DialogView view;

        if (AppConfig.mainActivity == null) return null;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return null;

        return view.readResultFile(hidden);
    }

    protected final void onQueryDone(ResultAdapter.ParsedResult result) {
        DialogView view;

        // hasSelection is lowered before the activity checks, so it is cleared even when the page
        // is gone.
        ResultAdapter.getInstance().hasSelection = false;
        if (result != null && result.groups != null) {
            ResultAdapter.getInstance().setGroups(result.groups, result.options).notifyDataSetChanged();
            ImageLoader.getInstance().init(AppConfig.mainActivity);
            // The thread pool executor lets the hash task run alongside other AsyncTasks rather
            // than wait in the default serial queue.
            new FileHashTask(result.options).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (AppConfig.mainActivity == null) return;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return;

        view.showLongMessage(31);
        view.refreshActionButtons(true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return query(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        onQueryDone((ResultAdapter.ParsedResult) o);
    }

    @Override
    protected final void onPreExecute() {
        DialogView view;

        if (AppConfig.mainActivity == null) return;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return;

        ResultAdapter.getInstance().hasSelection = true;
        view.showMessage(31);
    }

}
