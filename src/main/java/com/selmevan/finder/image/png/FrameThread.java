/*
 * Plays queued frames on its own thread. Producers call addFrame and finishInput, while run passes
 * each frame in order to the subclass's onFrame and then waits out that frame's delay. State is
 * shared through volatile flags plus one lock, which both guards the frame list and wakes the
 * player. With keepFrames set, frames stay in the list and playback restarts from index 0 after
 * input finishes. Otherwise each frame is released as it is taken, and once every frame has played
 * the thread calls RestartListener.onDone, provided a callback is set, and ends.
 */
package com.selmevan.finder.image.png;

import java.util.ArrayList;

public abstract class FrameThread extends Thread {

    private final Object lock = new Object();
    /**
     * Frames are appended in decode order. Slots may be nulled after they play, so indexes stay
     * stable for cursor.
     */
    private final ArrayList<Frame> frames = new ArrayList<Frame>(2);
    private final RestartListener callback;

    /**
     * cursor is the index of the next frame to play, and only run advances it.
     */
    private volatile int cursor;
    /**
     * Sum of the pixel-array lengths ever added. Neither clear nor recycleFrames lowers it.
     */
    private volatile long totalBytes;
    private volatile boolean keepFrames, fixedDelay, paused, hasWork, finishing, cancelled;

    public FrameThread(RestartListener callback, boolean keepFrames, boolean fixedDelay, boolean paused) {
        super("____________________ARR____________________" + (callback == null ? -1 : callback.hashCode()));
        setPriority(Thread.MAX_PRIORITY);
        this.callback = callback;
        cursor = 0;
        totalBytes = 0;
        this.keepFrames = keepFrames;
        this.fixedDelay = fixedDelay;
        this.paused = paused;
        hasWork = false;
        finishing = false;
        cancelled = false;

    }

    // 当前还未播放的帧数量
    public final int unreadCount() {
        return frameCount() - cursor;
    }

    // 队列中压入新的帧
    public final void addFrame(Frame frame) {
        // After cancel, and for a null frame or null pixels, nothing is queued.
        if (cancelled || frame == null || frame.pixels == null) {
            return;
        }

        synchronized (lock) {
            totalBytes += frame.pixels.length;
            frames.add(frame);
        }
        signalWork();
    }

    public abstract boolean onFrame(Frame frame, int total, int current, boolean submitted);

    // 暂停或恢复播放线程
    public final void setPaused(boolean paused) {
        this.paused = paused;
        synchronized (lock) {
            lock.notifyAll();
        }

    }

    // 队列累计字节量
    public final long getTotalBytes() {
        return totalBytes;
    }

    // 当前是否保留帧以供回放
    public final boolean isKeepFrames() {
        return keepFrames;
    }

    // 设置是否继续保留帧
    public final void setKeepFrames(boolean keepFrames) {
        this.keepFrames = keepFrames;
    }

    // 累加当前游标之后（不含最后一帧）各帧的延迟
    public final int remainingDelay() {
        int sum = 0;
        ArrayList<Frame> list = frames;

        synchronized (lock) {

            // Example: with six frames and cursor 1, indexes 4, 3 and 2 are summed. The last frame
            // and the frames at or before the cursor are skipped.
            for (int total = list.size(), idx = total - 2, boundary = cursor; idx > boundary; idx--) {
                Frame frame = list.get(idx);

                // Released slots are null and add nothing.
                if (frame != null && frame.delay >= 0L) {
                    sum += frame.delay;
                }

            }

        }

        return sum;
    }

    // 当前是否使用固定延迟
    public final boolean isFixedDelay() {
        return fixedDelay;
    }

    // 设置是否使用固定延迟
    public final void setFixedDelay(boolean fixedDelay) {
        this.fixedDelay = fixedDelay;
    }

    // 释放已渲染帧，降低内存占用
    public final void recycleFrames() {
        synchronized (lock) {

            // Walks back from the last played frame and stops at the first slot that was already
            // null, treating everything before it as released.
            for (int idx = cursor - 1; idx > -1; idx--) {

                if (frames.set(idx, null) == null) {
                    break;
                }

            }

        }

        Runtime.getRuntime().gc();
    }

    // 清空帧队列并回收内存
    public final void clear() {
        synchronized (lock) {
            frames.clear();
        }
        Runtime.getRuntime().gc();
    }

    private int frameCount() {
        synchronized (lock) {
            return frames.size();
        }
    }

    private Frame takeFrame(int idx) {
        synchronized (lock) {
            // With keepFrames off, the slot is nulled as the frame is taken, so the list keeps no
            // reference to played frames.
            return keepFrames ? frames.get(idx) : frames.set(idx, null);
        }
    }

    // 唤醒线程开始/继续处理帧
    public final void signalWork() {
        // Once hasWork is set, later calls return at once. This class never clears hasWork.
        if (hasWork) {
            return;
        }

        hasWork = true;

        synchronized (lock) {
            lock.notifyAll();
        }

    }

    // 标记帧解码已经完成，便于结束播放
    public final void finishInput() {
        hasWork = true;
        finishing = true;

        synchronized (lock) {
            lock.notifyAll();
        }
    }

    // 当前暂停播放
    public final boolean isPaused() {
        return paused;
    }

    // 取消播放线程
    public final void cancel() {
        cancelled = true;

        synchronized (lock) {
            lock.notifyAll();
        }

    }

    @Override
    public final void run() {
        // 播放线程
        while (true) {
            // Waits while paused or before any frame has arrived. The condition is rechecked under
            // the lock, so a notify sent between the check and the wait is not lost.
            if (paused || !hasWork) {

                if (cancelled) {
                    clear();
                    return;
                }

                synchronized (lock) {

                    try {
                        if ((paused || !hasWork) && !cancelled) {
                            lock.wait();
                        }
                    } catch (Throwable ignore) {
                    }

                }

                continue;
            }

            if (cancelled) {
                clear();
                return;
            }

            if (cursor < 0) {
                cursor = 0;
            }

            // 队列已解码完毕，但帧已循环完一次，则重置游标等待重复播放
            if (finishing && cursor >= frameCount()) {
                cursor = 0;
            }

            // total is fixed for this pass, and frames added meanwhile are reached on a later
            // outer iteration.
            int total = frameCount();

            // 解码已结束却没有任何帧，则没有可播放的内容
            if (finishing && total == 0) {
                clear();
                return;
            }

            // 顺序播放已排队的帧序列
            while (cursor < total) {

                if (cancelled) {
                    clear();
                    return;
                }

                // Pausing breaks out before the take without advancing the cursor, so the same
                // frame is taken again on resume.
                if (paused) {
                    break;
                }

                Frame frame = takeFrame(cursor);

                if (frame != null) {

                    long startNano = System.nanoTime();
                    // onFrame's return value decides whether to wait, and the time spent inside it
                    // is subtracted from the delay.
                    boolean shouldDelay = onFrame(frame, total, cursor, true);

                    long costMs = (System.nanoTime() - startNano) / 1000000L;

                    // 回调要求且需要延迟时，按帧时间等待
                    if (shouldDelay) {
                        // Fixed-delay mode always uses 1200 ms. Otherwise a non-positive delay
                        // falls back to 100 ms. Example: a delay of 80 with onFrame taking 30 ms
                        // leaves a 50 ms wait.
                        int delay = fixedDelay ? 1200 : frame.delay > 0 ? frame.delay : 100;
                        long remainMs = delay - costMs;

                        if (remainMs > 0) {

                            synchronized (lock) {

                                try {
                                    // Waiting on the lock instead of sleeping lets cancel,
                                    // setPaused or finishInput wake the player early.
                                    lock.wait(remainMs, 0);
                                } catch (Throwable ignore) {
                                }

                            }

                        }

                    }

                }

                // A null slot is skipped but still advances the cursor.
                cursor++;
            }

            if (cancelled) {
                clear();
                return;
            }

            // 播放线程播放工作完毕，回调外部
            if (finishing && !keepFrames && cursor >= frameCount()
                    && callback != null) {

                clear();
                callback.onDone(keepFrames, fixedDelay, paused);
                return;
            }

        }

    }

}
