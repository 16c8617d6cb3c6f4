package com.selmevan.finder.search;

/**
 * A <code>Thread</code> that can be cancelled and woken up from a wait.
 */
public abstract class CancelableThread extends Thread {

    private final Object lock = new Object();

    /**
     * The waiting field is not volatile; cancelled is. Only wake writes under the lock.
     */
    protected boolean waiting;

    protected volatile boolean cancelled;

    /**
     * Wakes up the thread after wait.
     */
    public final void wake() {
        synchronized (this.lock) {
            this.waiting = false;
            this.lock.notifyAll();
        }
    }

    /** Marks the thread as cancelled. */
    public final void cancel() {
        // This only sets the flag. The subclass must poll it, and a thread that is waiting also
        // needs wake().
        this.cancelled = true;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        super.run();
    }

}
