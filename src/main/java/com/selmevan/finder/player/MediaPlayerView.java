/*
 * Plays the path with Android's MediaPlayer while a SurfaceRenderer draws for the same path into a
 * SurfaceView that setupContent places beneath the control bars. The surface lifecycle drives it:
 * surfaceCreated in the base class releases and then calls preparePlayer, prepareAsync later
 * reaches onPrepared, which starts the renderer and then playback through setPlaying(true), and
 * surfaceDestroyed releases both objects. The renderer's paused state follows the player through
 * pause, start, seek and seek completion. Most calls into either object sit in their own try
 * block, so a null field or a failing call is swallowed and the other object still gets its call;
 * only a failed setup, a failed start and onError lead to stopWithError.
 */
package com.selmevan.finder.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selmevan.finder.adapter.ImageInfo;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.audio.waveform.SurfaceRenderer;

import java.io.File;

public final class MediaPlayerView extends PlayerView implements MediaPlayer.OnCompletionListener,
                                                                 MediaPlayer.OnErrorListener,
                                                                 MediaPlayer.OnInfoListener,
                                                                 MediaPlayer.OnPreparedListener,
                                                                 MediaPlayer.OnSeekCompleteListener {

    /**
     * Built anew by each preparePlayer and set to null once releasePlayer has reset and released
     * it; isPlaying and updateProgress treat null as idle.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceRenderer renderer;

    /**
     * Assigned by setupContent while the base constructor runs, so it exists before the first
     * surfaceCreated hands it to the renderer.
     */
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    /**
     * The fields have no initializers, so the values setupContent stores while the super
     * constructor runs are kept; adding an initializer would wipe them.
     */
    public MediaPlayerView(Context context, File file, String path, int mediaType, ImageInfo info) {
        super(context, file, path, mediaType, info);
    }

    @Override
    protected final boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A surface reported as, say, 0x480 is skipped, so the renderer is only configured with a
        // real size.
        if (width < 1 || height < 1) return;

        try {
            renderer.configure(holder, width, height);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        try {
            renderer.start();
        } catch (Exception e) {
        }

        setPlaying(true);
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        try {
            renderer.setPaused(true);
            renderer.setPaused(false);
        } catch (Exception e) {
        }

        // On completion, the renderer is paused and resumed, and playback is started again
        // through setPlaying(true).
        setPlaying(true);
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        stopWithError();
        return true;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        return true;
    }

    @Override
    protected final void preparePlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(path);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            // Listeners, data source and stream type have to be set before prepareAsync; it
            // returns at once and onPrepared arrives later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // stopWithError releases the partly built player through releasePlayer; the renderer
            // block below is separate and still runs.
            stopWithError();
        }

        try {
            renderer = new SurfaceRenderer(surfaceView);
            renderer.setDataSource(path);
        } catch (Exception e) {
        }
    }

    @Override
    protected final void releasePlayer() {
        try {
            // A null player throws here and is swallowed, so the releasePlayer call that precedes
            // the first preparePlayer simply falls through.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception e) {
        }

        try {
            renderer.stop();
            renderer = null;
        } catch (Exception e) {
        }
    }

    @Override
    protected final void pausePlayback() {
        try {
            mediaPlayer.pause();
        } catch (Exception e) {
        }

        try {
            renderer.setPaused(true);
        } catch (Exception e) {
        }
    }

    @Override
    protected final void startPlayback() {
        try {
            // Unlike pause and seek, a failing start ends in stopWithError.
            mediaPlayer.start();
        } catch (Exception e) {
            stopWithError();
        }

        try {
            renderer.setPaused(false);
        } catch (Exception e) {
        }
    }

    @Override
    protected final void seekTo(int value) {
        try {
            // value is in milliseconds because updateProgress sets the seek bar's max to the
            // duration in ms; the renderer stays paused until onSeekComplete.
            mediaPlayer.seekTo(value);
        } catch (Exception e) {
        }

        try {
            renderer.setPaused(true);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        updateProgress();

        // The waveform paused by seekTo goes on with the playback.
        try {
            renderer.setPaused(!isPlaying());
        } catch (Exception e) {
        }
    }

    @Override
    protected final void updateProgress() {
        int current, duration;

        if (mediaPlayer == null || progressBar == null) return;
        if (currentTimeText == null || durationText == null) return;

        // Both values are milliseconds and the texts show whole seconds, e.g. a duration of 125400
        // ms passes 125 to formatClock.
        current = mediaPlayer.getCurrentPosition();
        duration = mediaPlayer.getDuration();
        progressBar.setMax(duration);
        progressBar.setProgress(current);
        currentTimeText.setText(FormatUtils.formatClock(current / 1000));
        durationText.setText(FormatUtils.formatClock(duration / 1000));
    }

    @Override
    protected final void onScaleClicked(View view) {
    }

    @Override
    protected final void setupContent(Context context, ImageInfo info) {
        FrameLayout player = container;
        FrameLayout.LayoutParams params;

        if (player != null && context != null) {
            surfaceView = new SurfaceView(context);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            surfaceHolder.addCallback(this);

            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            );
            // Index 0 puts the surface under the inflated bars, which are drawn after it.
            player.addView(surfaceView, 0, params);
            // Visibility is set before locking because the setters return early once a bar is
            // locked; both bars thus stay shown, the hide message has no effect, and auto-show
            // keeps the 500 ms progress refresh running.
            setTopBarVisible(true);
            setBottomBarVisible(true);
            setAutoShowDisabled(false);
            setAutoHideDisabled(true);
            setTopBarLocked(true);
            setBottomBarLocked(true);
        }
    }

}
