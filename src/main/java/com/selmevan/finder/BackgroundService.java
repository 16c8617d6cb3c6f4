/*
 * Runs a single search task inside a foreground service. Each start command hands its intent to
 * SearchTaskFactory, and the resulting CancelableThread becomes the one shared task field.
 * stopTask cancels and wakes that thread, both before a replacement and in onDestroy.
 */
package com.selmevan.finder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selmevan.finder.search.CancelableThread;
import com.selmevan.finder.search.SearchTaskFactory;
import com.selmevan.finder.util.UiUtils;

public final class BackgroundService extends Service {

    private CancelableThread task;

    /**
     * Cancel comes before wake so that a thread blocked waiting sees the flag once it is notified;
     * the field is not cleared and the thread is not joined.
     */
    public final void stopTask() {
        if (this.task == null) {
            return;
        }

        this.task.cancel();
        this.task.wake();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        try {
            // Any failure while building the notification or entering the foreground is swallowed,
            // so onCreate still completes.
            this.startForeground(129002, UiUtils.buildNotification(this.getApplicationContext(), MainActivity.class,
                    R.drawable.qn, this.getString(R.string.c),
                    this.getString(R.string.p),
                    this.getString(R.string.c), false));

        } catch (Exception e) { }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        this.stopTask();

        try {
            this.stopForeground(true);

        } catch (Exception e) { }
    }

    @Override
    public final int onStartCommand(Intent intent,int flags,int startId) {
        // Each start command cancels and wakes the earlier task before replacing the reference,
        // so only the newest one keeps running. A null from the factory means no task runs.
        this.stopTask();
        this.task = SearchTaskFactory.createSearchTask(this.getApplicationContext(), intent);

        if (this.task != null) {
            this.task.start();
        }

        // If the system kills the process, the service is not recreated without a new start
        // command, so an interrupted search is not resumed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
