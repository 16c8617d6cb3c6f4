/*
 * Single slot for one AsyncTask to start later: setTask replaces whatever is held, and execute
 * starts it on AsyncTask.THREAD_POOL_EXECUTOR.
 */
package com.selmevan.finder.adapter;

import android.os.AsyncTask;

/**
 * Provides a way to attach and execute a task later.
 */
public final class PendingTask {
    private static PendingTask instance;

    static {
        instance = new PendingTask();
    }

    private android.os.AsyncTask<Object, Object, Boolean> task;

    private PendingTask() {
    }

    public static PendingTask getInstance() {
        return instance;
    }

    public final PendingTask setTask(android.os.AsyncTask<Object, Object, Boolean> task) {
        this.task = task;
        return this;
    }

    public final android.os.AsyncTask<Object, Object, Boolean> getTask() {
        return task;
    }

    public final PendingTask execute() {
        if (task == null) return this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Clearing makes a repeat execute() a no-op; an AsyncTask may be executed only once.
        task = null;
        return this;
    }
}
