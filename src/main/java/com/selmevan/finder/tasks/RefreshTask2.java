/*
 * Writes result files through the file page on a background thread, with message 31 and the
 * adapter's hasSelection flag raised before and cleared after. With keep false,
 * writeDuplicatesFile runs first; writeResultFile(keep) runs in both cases.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.folder.menu.DialogView;

public final class RefreshTask2 extends AsyncTask<Object, Object, Object> {

    private final boolean keep;

    public RefreshTask2(boolean keep) {
        this.keep = keep;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        DialogView view;

        // With no activity or page nothing is written, yet onPostExecute still clears
        // hasSelection.
        if (AppConfig.mainActivity == null) return null;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return null;

        if (!keep) view.writeDuplicatesFile();
        view.writeResultFile(keep);

        return null;
    }

    @Override
    protected final void onPostExecute(Object o) {
        DialogView view;

        ResultAdapter.getInstance().hasSelection = false;
        if (AppConfig.mainActivity == null) return;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return;

        view.showLongMessage(31);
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
