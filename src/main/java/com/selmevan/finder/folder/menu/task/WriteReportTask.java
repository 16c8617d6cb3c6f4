/*
 * Runs the duplicates-report write off the main thread. onPreExecute shows message 31 on the file
 * page, doInBackground makes sure duplicates.txt exists under external storage and has the page
 * write it, and onPostExecute shows message 31 as a long message. Each step looks the page up
 * again through AppConfig.mainActivity and does nothing when the activity or its page is gone.
 */
package com.selmevan.finder.folder.menu.task;

import android.os.AsyncTask;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.folder.menu.DialogView;
import com.selmevan.finder.util.StorageUtils;

import java.io.File;

/**
 * Writes the duplicates report (main menu of the result page) in the background. writeDuplicatesFile
 * only rewrites an existing duplicates.txt, so the file is created first.
 */
public final class WriteReportTask extends AsyncTask<Object, Object, Object> {

    @Override
    protected final Object doInBackground(Object... params) {
        DialogView view;

        if (AppConfig.mainActivity == null) return null;
        view = AppConfig.mainActivity.getFilePage();
        if (view == null) return null;

        try {
            // createNewFile returns false for an existing file, and any exception is swallowed, so
            // the report write below is still attempted.
            new File(StorageUtils.getExternalStoragePath(), "duplicates.txt").createNewFile();
        } catch (Exception e) {}
        view.writeDuplicatesFile();
        return null;
    }

    @Override
    protected final void onPostExecute(Object o) {
        DialogView view;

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

        view.showMessage(31);
    }

}
