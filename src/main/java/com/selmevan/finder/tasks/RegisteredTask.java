/*
 * Tasks that keep one registered instance per id in PendingResults. onPreExecute swaps this task
 * in and cancels whatever it replaced. onPostExecute removes the entry for the id and aborts it,
 * which may be this task itself. Subclasses decide what cancel and abort do.
 */
package com.selmevan.finder.tasks;

import android.os.AsyncTask;

import com.selmevan.finder.adapter.PendingResults;

public abstract class RegisteredTask extends AsyncTask<Object, Object, Object> {
    public final int taskId;

    public RegisteredTask(int taskId) {
        this.taskId = taskId;
    }

    protected final void finish(Boolean result) {
        RegisteredTask previous = PendingResults.getInstance().removeResult(taskId);
        if (previous != null) {
            previous.abort();
        }
    }

    public abstract void cancel();

    public abstract void abort();

    @Override
    protected final void onPostExecute(Object result) {
        // The cast requires doInBackground to return a Boolean or null.
        finish((Boolean) result);
    }

    // Registers this task under its id and stops the one it replaces.
    @Override
    protected final void onPreExecute() {
        RegisteredTask previous = PendingResults.getInstance().putResult(taskId, this);
        if (previous != null) {
            previous.cancel();
        }
    }
}
