package com.selmevan.finder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.data.entry.MenuItem;
import com.selmevan.finder.data.file.FolderList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a phone does: the real MainApplication, then MainActivity through its
 * lifecycle, on a mounted external storage that the test fills with files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected File storage;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void mountStorage() {
        // The app's state lives in static fields; each test starts from a fresh process state.
        AppConfig.mainActivity = null;
        AppConfig.appKey = null;
        AppConfig.searchType = 0;
        AppConfig.serviceRunning = false;
        FolderAdapter.getInstance().setFolders(new ArrayList<FolderList>());
        ResultAdapter.getInstance().setGroups(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
    }

    /** Starts MainActivity and waits until its folder list is loaded. */
    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
        return activity;
    }

    /** Runs the main looper and background tasks for about the given time. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the service that the app asked to start, as the system would, and waits until the scan
     * has handed its result back to MainActivity (which stops the service).
     */
    protected void runStartedService() {
        waitFor(() -> AppConfig.serviceRunning);
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) intent = new Intent(app, BackgroundService.class);
        Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
        waitFor(() -> !AppConfig.serviceRunning);
        idle(200);
    }

    /** Starts the app and runs the duplicate scan (200) of the whole storage. */
    protected void scanStorage() {
        startApp();
        activity.getFolderPage().startAction(200);
        runStartedService();
    }

    /** The dialog shown last. */
    protected static Dialog dialog() {
        idle(200);
        return ShadowDialog.getLatestDialog();
    }

    /** Shows one of MainActivity's dialogs, as the control that opens it does, and returns it. */
    protected Dialog show(int id) {
        activity.showDialog(id);
        return dialog();
    }

    protected static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle(200);
    }

    /** Clicks the row of a list dialog whose title is the string (with a count after it, if any). */
    protected void runMenuItem(Dialog dialog, int titleId) {
        ListView list = dialog.findViewById(R.id.rr);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        int i = indexOf(items, titleId);
        list.performItemClick(null, i, i);
        idle(200);
    }

    /** Runs the row of a menu whose title is the string (with a count after it, if any). */
    protected void runMenuItem(List<MenuItem> items, int titleId) {
        items.get(indexOf(items, titleId)).execute();
        idle(200);
    }

    private int indexOf(List<?> items, int titleId) {
        String title = app.getString(titleId);
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            String text = item instanceof MenuItem ? String.valueOf(((MenuItem) item).title) : "";
            if (text.equals(title) || text.startsWith(title + "  ")) return i;
        }
        throw new AssertionError("no menu row " + title);
    }

    /** Writes a file under the storage with the given bytes, creating its folders. */
    protected File write(String path, byte[] data) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    protected File write(String path, String text) throws IOException {
        return write(path, text.getBytes("UTF-8"));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
