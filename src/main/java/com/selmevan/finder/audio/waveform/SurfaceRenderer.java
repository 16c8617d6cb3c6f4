/*
 * Draws a live bar waveform of a decoded audio file onto a SurfaceView, one frame per tenth of a
 * second of audio. start runs decoding on a new thread; each decoded chunk reaches onPcmData,
 * which turns its bytes into signed first-channel samples in a queue and calls drawSamples to turn
 * one window of them into bars. drawSamples paces frames against lastFrameTime so drawing follows
 * audio time, and both it and run block on lock while paused, woken by setPaused or stop from
 * another thread. configure must run with the surface size before decoding, since drawing uses the
 * holder, bar layout and scale it sets.
 */
package com.selmevan.finder.audio.waveform;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.UiUtils;
import com.selmevan.finder.audio.AudioDecoder;

import java.util.LinkedList;

/**
 * 功能：渲染波形到 SurfaceView。
 */
public final class SurfaceRenderer extends AudioDecoder {

    /**
     * Filled at the tail by onPcmData and consumed from the head by drawSamples, both on the
     * decoding thread.
     */
    private final LinkedList<Short> samples = new LinkedList<>();
    /**
     * Monitor for both the pause wait and the frame-pacing wait; setPaused and stop notify it so
     * either wait ends early.
     */
    private final Object lock = new Object();

    private SurfaceHolder surfaceHolder;

    private Canvas canvas;
    private Paint linePaint;
    private TextPaint textPaint; // 显示文件路径用
    private StaticLayout textLayout;

    private int backgroundColor;
    private int textColor;
    private int textSize;
    private int axisColor;

    private float viewWidth;
    private float viewHeight;
    private float scale;
    private int strokeWidth;
    private int gap;
    private int startX;
    private int barCount;
    private int stepWidth;

    /* 帧计时基准（纳秒） */
    private long lastFrameTime;

    /**
     * Volatile because setPaused and stop write them from other threads while the decoding thread
     * reads them.
     */
    private volatile boolean paused;
    private volatile boolean stopped;

    public SurfaceRenderer(SurfaceView view) {
        Context context = view.getContext();
        Resources res = view.getResources();
        strokeWidth = res.getDimensionPixelSize(R.dimen.fd);
        gap = res.getDimensionPixelSize(R.dimen.ud);
        textSize = res.getDimensionPixelSize(R.dimen.kd);
        axisColor = UiUtils.getColorSafe(context, R.color.x);
        backgroundColor = UiUtils.getColorSafe(context, 
                AppConfig.darkTheme ? R.color.h : R.color.r);
        textColor = UiUtils.getColorSafe(context, 
                AppConfig.darkTheme ? R.color.dn : R.color.jn);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(axisColor);
        // Dash and gap are a third of stroke width and gap, after integer division: a stroke of 6
        // and gap of 4 give dashes of 2 and gaps of 1 pixel.
        linePaint.setPathEffect(new DashPathEffect( // 虚线
                new float[]{strokeWidth/3, gap/3}, 0));
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
    }

    private void drawSamples(LinkedList<Short> list, int windowSize) {
        if (list == null || list.size() < windowSize) { // 凑满 windowSize 个样本后才更新界面
            return;
        }
        // 暂停时等待
        while (paused) {
            // paused is rechecked after every wake, so an early notify does not resume drawing; a
            // stop during the pause releases and returns without drawing.
            if (stopped) {
                release();
                return;
            }
            synchronized (lock) { // 暂停
                try {
                    if (paused && !stopped) lock.wait();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        if (stopped) {
            release();
            return;
        }
        // 绘制
        try {
            // lockCanvas returns null while the surface is unavailable; the frame is then skipped
            // and the samples stay queued for the next call.
            canvas = surfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            canvas.drawColor(backgroundColor); // 背景
            // j is the number of samples averaged into one bar; with windowSize 4 and barCount 2,
            // j is 2, samples 1 and 2 make the first bar, 3 and 4 the second, and the <= lets the
            // loop return to the draw branch after the fourth sample.
            int tempAbsSum = 0, count = 0, i, j = windowSize / barCount, x = startX;
            Short sample;
            for (i = 0; i <= windowSize; ) { // 这里是 <=，因为下面空一次才能画出最后一个 bar
                if (count < j) {
                    sample = list.pollFirst();
                    // A null from an emptied queue counts as silence; negation widens to int, so
                    // -32768 becomes 32768 without overflow.
                    tempAbsSum += sample == null? 0 : sample < 0? -sample : sample;
                    i++; // 取下一个元素
                    count++;
                    continue; // 继续取
                }
                // tempAbsSum / j is integer division giving the mean absolute sample, which is
                // then divided by scale and measured up from the bottom edge.
                canvas.drawLine(x, viewHeight, // bar
                        x, viewHeight - tempAbsSum / j / scale, linePaint);
                x += stepWidth;
                count = 0;
                tempAbsSum = 0; // 归零
            }
            if (textLayout != null) { // 文件路径
                int y = textSize / 2;
                canvas.translate(0, y);
                textLayout.draw(canvas);
                canvas.translate(0, -y);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                surfaceHolder.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                // ignore
            }
        }
        if (stopped) {
            release();
            return;
        }
        // Waits until 100 ms past the previous target; if 30 ms of that period are already spent,
        // time is 70 and the thread waits 70 ms.
        long time = (lastFrameTime + 100_000_000 - System.nanoTime()) / 1_000_000; // 纳秒换算为毫秒
        if (0 < time && time < 100) { // 控制更新速度恒定（最多等待 100 ms）
            synchronized (lock) {
                try {
                    lock.wait(time);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // Adding the nominal period instead of reading the clock keeps the time spent drawing and
        // waiting from accumulating into drift; when drawing falls behind, time is zero or
        // negative, no wait happens and frames catch up.
        lastFrameTime += 100_000_000; // 按理论值累加
    }

    @Override
    public final void release() {
        super.release();
        samples.clear();
    }

    public final void configure(SurfaceHolder holder, int width, int height) {
        if (holder == null || width < 1 || height < 1) {
            return;
        }
        surfaceHolder = holder;
        viewWidth = width;
        viewHeight = height;
        // scale maps three quarters of full 16-bit amplitude to the full height: at 400 pixels it
        // is about 61.4, so a mean of 24575 reaches the top.
        scale = Short.MAX_VALUE * 0.75f / viewHeight;
        int spec = strokeWidth + gap;
        stepWidth = spec;
        // Adding one gap lets the last bar fit without a trailing gap, and the count uses at least
        // 4 pixels per bar; width 1080, stroke 6 and gap 4 give 108 bars, and startX centres them
        // at 5 pixels.
        barCount = (int) (viewWidth + gap) / (spec >= 4? spec : 4); // 最低 4 像素
        startX = (int) (viewWidth - ((barCount - 1) * stepWidth)) / 2;
        // The data source must be set before configure, because the label is built from it only
        // here.
        textLayout = new StaticLayout(StorageUtils.getParentPath(
                getDataSource()), textPaint,
                (int) viewWidth, Layout.Alignment.ALIGN_CENTER, 1.2f, 0, false);
    }

    @Override
    public final void onError(Exception e) {
        try {
            canvas = surfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            canvas.drawColor(backgroundColor); // 背景
            if (textLayout != null) { // 文件路径
                int y = textSize / 2;
                canvas.translate(0, y);
                textLayout.draw(canvas);
                canvas.translate(0, -y);
            }
        } catch (Exception e2) {
            // ignore
        } finally {
            try {
                surfaceHolder.unlockCanvasAndPost(canvas);
            } catch (Exception e2) {
                // ignore
            }
        }
    }

    @Override
    public final void onPcmData(byte[] data, int offset, int length,
            int pcmEncoding, int channelCount, int sampleRate) {
        // An empty array returns here, because offset 0 is not less than its length, so
        // drawSamples is not reached.
        if (data == null || offset < 0 || offset >= data.length
                || length < 0 || (offset + length) > data.length) {
            return;
        }
        // At 44100 Hz a window is 4410 frames.
        final int windowSize = sampleRate / 10; // 窗口长度，1/10 秒的样本数
        if (pcmEncoding == 1) { // 8 bit
            if (channelCount == 1) { // 单通道 8 bit
                for (int i = offset; i < offset + length; i++) {
                    // Each byte becomes one signed sample in -128..127, not scaled to the 16-bit
                    // range that scale assumes.
                    Short sample = (short) data[i];
                    samples.addLast(sample);
                }
            } else if (channelCount == 2) { // 双通道 8 bit
                // Frames interleave first and second channel, so an odd length would split a
                // frame; the exception reaches decode's catch, which reports it through onError
                // and releases.
                if (length % 2 != 0) {
                    throw new IllegalArgumentException("Invalid length: "
                            + length + "  pcmEncoding: " + pcmEncoding
                            + "  channelCount: " + channelCount);
                }
                int i = offset;
                // 双通道每次处理 2 个字节，取左边（右边略）
                while (i < offset + length) {
                    Short sample = (short) data[i++];
                    samples.addLast(sample);
                    byte dummy = data[i++]; // 跳过右声道
                }
            } else { // 不支持的通道
                throw new IllegalArgumentException("Invalid channelCount: " + channelCount);
            }
        } else if (pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) { // PCM_16BIT
            if (channelCount == 1) { // 单通道 16 bit
                if (length % 2 != 0) {
                    throw new IllegalArgumentException("Invalid length: "
                            + length + "  pcmEncoding: " + pcmEncoding
                            + "  channelCount: " + channelCount);
                }
                int i = offset;
                while (i < offset + length) {
                    // Little Endian，低位在前、高位在后
                    Short sample = (short) ((int) (data[i++] & 0xff) + (int) ((data[i++] & 0xff) << 8));
                    samples.addLast(sample);
                }
            } else if (channelCount == 2) { // 双通道 16 bit
                // Four bytes make one stereo frame: the first two form the kept sample and the
                // last two are skipped.
                if (length % 4 != 0) {
                    throw new IllegalArgumentException("Invalid length: "
                            + length + "  pcmEncoding: " + pcmEncoding
                            + "  channelCount: " + channelCount);
                }
                int i = offset;
                // 双通道每次处理 4 个字节，取左边（右边略）
                while (i < offset + length) {
                    Short sample = (short) ((int) (data[i++] & 0xff) + (int) ((data[i++] & 0xff) << 8));
                    samples.addLast(sample);
                    byte dummy1 = data[i++], dummy2 = data[i++]; // 跳过右声道
                }
            } else { // 不支持的通道
                throw new IllegalArgumentException("Invalid channelCount: " + channelCount);
            }
        } else {
            throw new IllegalArgumentException("Invalid pcmEncoding: " + pcmEncoding);
        }
        // Called once per chunk; the queue grows across calls until it holds a full window.
        drawSamples(samples, windowSize);
    }

    public final void setPaused(boolean value) {
        paused = value;
        synchronized (lock) {
            lock.notifyAll(); // 唤醒线程
        }
    }

    public final void start() {
        new Thread(this).start();
    }

    /**
     * stopped is set before notifying, so a woken wait sees it; a running decode notices at a
     * later drawSamples call.
     */
    public final void stop() {
        stopped = true;
        synchronized (lock) {
            lock.notifyAll(); // 唤醒线程
        }
    }

    @Override
    public final void run() {
        // Each pass waits while paused, exits with release once stopped, or else decodes the whole
        // file from the start and pauses, so setPaused(false) plays it again.
        while (true) {
            if (paused) { // 暂停
                if (stopped) {
                    release();
                    return;
                }
                synchronized (lock) {
                    try {
                        if (paused && !stopped) lock.wait();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                continue; // 重新检查状态
            }
            if (stopped) {
                release();
                return;
            }
            // Sets the pacing base just before decoding, so the first frame is timed from now.
            lastFrameTime = System.nanoTime();
            decode();
            setPaused(true); // 解码完成，进入暂停状态
        }
    }
}
