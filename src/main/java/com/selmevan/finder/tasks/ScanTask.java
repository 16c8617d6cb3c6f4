/*
 * Calls ProgressState.removeItems(true), runs scanMedia and marks the state finished on a
 * background thread, with message 21 shown on the file page beforehand. A true result clears all
 * results with the second flag true and shows the long message 21; false clears with that flag
 * false and no long message.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.ProgressState;
import com.selmevan.finder.folder.menu.DialogView;

public final class ScanTask extends AsyncTask {

    protected final Boolean scan(Object... params) {
        boolean result = ProgressState.getInstance().removeItems(true);
        ProgressState.getInstance().scanMedia(AppConfig.mainActivity);
        ProgressState.getInstance().finished = true;
        return result;
    }

    protected final void onScanDone(Boolean result) {
        DialogView view;

        if (AppConfig.mainActivity == null) return;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return;

        // scan returns a boxed primitive, so null cannot arrive from it; the null case would fall
        // to the true branch.
        if (result == null || result) {
            view.clearAllResults(true, true);
            view.showLongMessage(21);
        } else {
            view.clearAllResults(true, false);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return scan(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        onScanDone((Boolean) o);
    }

    @Override
    protected final void onPreExecute() {
        DialogView view;

        if (AppConfig.mainActivity == null) return;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return;

        view.showMessage(21);
    }

}
