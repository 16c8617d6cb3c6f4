/*
 * Base class for streaming decoders that another thread can pause or abort. Subclasses call
 * waitWhilePaused between reading steps. It blocks on the shared lock while paused, and it returns
 * false once aborted or once error becomes nonzero, which ends decoding.
 */
package com.selmevan.finder.image.png;

import java.io.IOException;
import java.io.InputStream;

public abstract class FrameFilter {
    protected final Object lock = new Object();
    protected final FrameListener submitter;
    protected int error;
    protected boolean paused;
    protected boolean aborted;

    public FrameFilter(FrameListener submitter) {
        this.submitter = submitter;
        error = 0;
        paused = false;
        aborted = false;
    }

    public abstract int decode(InputStream input) throws IOException;

    // 终止解码
    public final void abort() {
        // The flag is set before the notify, so a waiter woken here sees aborted and leaves its
        // wait loop.
        aborted = true;

        synchronized (lock) {
            lock.notifyAll();
        }

    }

    // 暂停解码
    public final void setPaused(boolean paused) {
        this.paused = paused;

        synchronized (lock) {
            lock.notifyAll();
        }

    }

    // 等待外部解除暂停，返回是否保持正常
    public final boolean waitWhilePaused() {
        if (paused) {
            synchronized (lock) {

                try {
                    // The flags are rechecked under the lock, so a change made just before the
                    // wait still ends it.
                    while (paused && !aborted) {
                        lock.wait();
                    }
                } catch (Throwable ignore) {
                }

            }

        }

        return error == 0 && !aborted;
    }

}
