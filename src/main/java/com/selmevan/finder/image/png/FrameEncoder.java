/*
 * Runs a FrameFilter on its own maximum-priority thread. run opens the file at path, passes the
 * stream to the filter's decode, and reports any nonzero result or thrown error to the FrameSource
 * callback. abort and setPaused forward to the filter, so another thread can stop or pause
 * decoding while run is in progress. The stream is closed once decoding ends, whichever way it
 * ends.
 */
package com.selmevan.finder.image.png;

import java.io.FileInputStream;

public final class FrameEncoder extends Thread {
    private final FrameSource callback;
    private final String path;
    private final FrameFilter decoder;

    public FrameEncoder(FrameSource callback, String path, FrameFilter decoder) {
        // The thread name carries the callback's hash code, or -1 when there is no callback.
        super("____________________AR____________________" + (callback == null ? -1 : callback.hashCode()));
        setPriority(Thread.MAX_PRIORITY);
        this.callback = callback;
        this.path = path;
        this.decoder = decoder;
    }

    private final void reportError(int errorCode, Throwable error) {
        // A result of zero means success, so nothing is reported.
        if (errorCode == 0) {
            return;
        }

        FrameSource listener = callback;

        if (listener != null) {
            listener.onResult(errorCode, error);
        }

    }

    public final void abort() {
        FrameFilter worker = decoder;

        if (worker == null) {
            return;
        }

        worker.abort();
    }

    public final void setPaused(boolean paused) {
        FrameFilter worker = decoder;

        if (worker == null) {
            return;
        }

        worker.setPaused(paused);
    }

    @Override
    public final void run() {
        FileInputStream stream = null;

        try {
            FrameFilter worker = decoder;
            stream = path == null ? null : new FileInputStream(path);
            int result = worker.decode(stream);
            reportError(result, null);
        } catch (Throwable error) {
            // Any exception, including a failed file open or a null decoder, is reported as code 1
            // with its cause attached.
            reportError(1, error);
        } finally {

            try {
                // When path is null the stream is null, and the resulting exception is swallowed
                // here along with any close failure.
                stream.close();
            } catch (Throwable ignore) {
            }

        }

    }

}
