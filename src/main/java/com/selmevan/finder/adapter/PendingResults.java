/*
 * Process-wide map from an int result ID to a RegisteredTask: putResult parks a task under an ID,
 * and removeResult hands it back and drops it, so each parked task is claimed at most once. Both
 * methods lock the same object, letting different threads park and claim tasks.
 */
package com.selmevan.finder.adapter;

import com.selmevan.finder.tasks.RegisteredTask;

import java.util.HashMap;

/**
 * Holds pending task results indexed by result ID.
 * Thread-safe via synchronized access to the internal map.
 */
public final class PendingResults {
    private static final PendingResults instance;

    static {
        instance = new PendingResults();
    }

    private final HashMap<Integer, RegisteredTask> results;
    private final Object lock;

    private PendingResults() {
        this.results = new HashMap<Integer, RegisteredTask>();
        this.lock = new Object();
    }

    public static PendingResults getInstance() {
        return instance;
    }

    public final RegisteredTask removeResult(int resultId) {
        synchronized (lock) {
            return results.remove(Integer.valueOf(resultId));
        }
    }

    /**
     * Returns the task previously stored under that ID, or null; a reused ID replaces it.
     */
    public final RegisteredTask putResult(int resultId, RegisteredTask task) {
        synchronized (lock) {
            return results.put(Integer.valueOf(resultId), task);
        }
    }
}
