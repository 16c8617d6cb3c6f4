/*
 * Base for tasks that change ResultAdapter on a worker thread. On the UI thread, onPreExecute
 * opens dialog 32 on the file page. After the subclass's doInBackground, onPostExecute refreshes
 * the result list, closes dialog 32 and refreshes the action buttons. Both hooks are final.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.folder.menu.DialogView;

public abstract class ListTask extends AsyncTask<Object, Object, Object> {
    @Override
    protected final void onPostExecute(Object result) {
        // Done before the page checks, so the list refreshes even with no activity or page.
        ResultAdapter.getInstance().notifyDataSetChanged();
        if (AppConfig.mainActivity == null) {
            return;
        }
        DialogView dialog = AppConfig.mainActivity.getFilePage();
        if (dialog == null) {
            return;
        }
        dialog.showLongMessage(32);
        dialog.refreshActionButtons(true);
    }

    @Override
    protected final void onPreExecute() {
        if (AppConfig.mainActivity == null) {
            return;
        }
        DialogView dialog = AppConfig.mainActivity.getFilePage();
        if (dialog == null) {
            return;
        }
        dialog.showMessage(32);
    }
}
