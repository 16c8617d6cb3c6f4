/*
 * Receives decoded frames from a decoder, can shrink each one so its longer side lands near 500
 * pixels, and queues it on a FrameThread for playback. After each frame it can slow the decoding
 * thread when the unplayed backlog grows. Once the queue's running pixel total passes 7340032, it
 * also switches the queue to releasing frames after they play.
 */
package com.selmevan.finder.image.png;

public final class FrameListener {
    private final FrameThread frameQueue;
    private final boolean downsample;

    public FrameListener(FrameThread queue, boolean downsample) {
        frameQueue = queue;
        this.downsample = downsample;
    }

    // 根据宽高估算降采样倍率
    private final int chooseSampleRate(int width, int height) {
        int maxSide = width > height ? width : height;
        final int target = 500;

        if (maxSide < target) {
            return 1;
        }

        // Example: for 1300x900, maxSide is 1300 and sampleSize rounds up to 3, giving 433. The
        // distances are 800 and 67, and 67 < 200, so 3 is used. For maxSide 520, sampleSize 2
        // gives 260, and a distance of 240 is not below 5, so the result is 1.
        int sampleSize = maxSide / target;
        if (maxSide % target != 0) {
            sampleSize += 1;
        }

        int original = maxSide;
        int sampled = maxSide / (sampleSize < 1 ? 1 : sampleSize);
        int diffBefore = original - target;
        int diffAfter = sampled - target;

        if (diffBefore < 0) {
            diffBefore = -diffBefore;
        }

        if (diffAfter < 0) {
            diffAfter = -diffAfter;
        }

        // 采样后的尺寸明显更接近目标时才降采样
        if (diffAfter < diffBefore / 4) {
            return sampleSize;
        }

        return 1;

    }

    // 按倍率对帧做降采样
    private final Frame subsample(int sampleRate, int[] source, int srcWidth, int srcHeight, int delay) {
        // At rate 1 the source array is reused as is. Otherwise the sizes round down, dropping
        // partial blocks at the right and bottom edges.
        int dstWidth = sampleRate <= 1 ? srcWidth : srcWidth / sampleRate;
        int dstHeight = sampleRate <= 1 ? srcHeight : srcHeight / sampleRate;
        int[] target = sampleRate <= 1 ? source : new int[dstWidth * dstHeight];
        // Each kept pixel is the one nearest the centre of its sampleRate-square block. For
        // example, rate 3 picks x = 1, 4, 7 and so on.
        int offset = sampleRate / 2;
        int endX = dstWidth * sampleRate;
        int endY = dstHeight * sampleRate;
        int targetIndex = 0;

        for (int y = offset; y < endY; y += sampleRate) {
            int rowBase = y * srcWidth;

            for (int x = offset; x < endX; x += sampleRate) {
                target[targetIndex++] = source[rowBase + x];
            }

        }

        return new Frame(target, dstWidth, dstHeight, delay);
    }

    /**
     * Tells the queue that no more frames will arrive, which lets its player loop or finish.
     */
    public final void finish(int frameCount) {
        FrameThread queue = frameQueue;

        if (queue == null) {
            return;
        }

        queue.finishInput();
    }

    public final void submit(int index, int[] pixels, int width, int height, int delay) {
        // Null pixels are dropped before they reach the queue.
        if (pixels == null) {
            return;
        }

        FrameThread queue = frameQueue;

        if (queue == null) {
            return;
        }

        Frame frame = downsample
                ? subsample(chooseSampleRate(width, height), pixels, width, height, delay)
                : new Frame(pixels, width, height, delay);

        queue.addFrame(frame);

        int backlog = queue.unreadCount();
        // frameBytes is the frame's pixel count, so backlog times it estimates the pixels still
        // waiting to play.
        int frameBytes = frame.pixels.length;

        // 帧堆积太多或总像素超过约 7M 时，按剩余时间主动等待一次
        if (backlog > 20 || backlog * frameBytes > 7340032) {
            // The sleep blocks the decoding thread for the total delay of the queued frames still
            // ahead of the player, so playback can catch up.
            long remaining = queue.remainingDelay();

            if (remaining > 0) {

                try {
                    Thread.sleep(remaining);
                } catch (Throwable ignore) {
                }

            }

        }

        // 当累计像素超 7M 且队列仍需保留帧时，转为即时释放，避免内存持续膨胀
        if (queue.isKeepFrames() && queue.getTotalBytes() > 7340032) {
            queue.setKeepFrames(false);
            // Frames already played are released now. takeFrame then nulls each later slot as it
            // plays.
            queue.recycleFrames();
        }

    }

}
