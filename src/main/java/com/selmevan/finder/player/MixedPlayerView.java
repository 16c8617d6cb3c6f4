/*
 * Shows a file either as a still cover image or as an animation that a PreviewController draws
 * into a SurfaceView, chosen once in setupContent while the base constructor runs. preparePlayer,
 * releasePlayer, seekTo and updateProgress are empty and no surface callback is registered, so the
 * controller alone carries playback: the play button freezes or unfreezes it, and the scale button
 * toggles its paused state and icon. Controller results reach ControlListener, which stops the
 * view with an error on the main thread.
 */
package com.selmevan.finder.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.adapter.ImageInfo;
import com.selmevan.finder.ui.widget.CoverImageView;
import com.selmevan.finder.util.ImageLoader;
import com.selmevan.finder.util.PreviewController;
import com.selmevan.finder.util.UiUtils;
import com.selmevan.finder.image.png.FrameSource;

import java.io.File;

/**
 * Shows either a still cover image or a PreviewController effect rendering. Which one depends on
 * the gifAnimated, apngAnimated and slideShow flags in ImageInfo.
 */
public final class MixedPlayerView extends PlayerView {

    /**
     * Null in the cover branch, which is why every use is null-checked or wrapped in try.
     */
    private PreviewController effectRenderer;

    private ImageView coverImage;

    private SurfaceView surfaceView;

    /**
     * The fields have no initializers, so what setupContent assigns during the super constructor
     * survives.
     */
    public MixedPlayerView(Context context, File file, String path, int mediaType, ImageInfo info) {
        super(context, file, path, mediaType, info);
    }

    @Override
    protected final boolean isPlaying() {
        try {
            // A null controller throws and falls to false, so the cover branch always reports not
            // playing; otherwise playing means the controller is not ready.
            return !effectRenderer.isReady();
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    protected final void preparePlayer() {
    }

    @Override
    protected final void releasePlayer() {
    }

    /**
     * Does nothing in the cover branch or without a scale button; true pauses the controller and
     * shows drawable dy, false unpauses it and shows ty.
     */
    private void setPlayingState(boolean playing) {
        if (effectRenderer == null || scaleButton == null) return;

        if (playing) {
            effectRenderer.setPaused(true);
            scaleButton.setImageResource(R.drawable.dy);
        } else {
            effectRenderer.setPaused(false);
            scaleButton.setImageResource(R.drawable.ty);
        }
    }

    @Override
    protected final void pausePlayback() {
        try {
            // Play and pause use the frozen state, which is separate from the paused state that
            // setPlayingState sets.
            effectRenderer.setFrozen(true);
        } catch (Exception e) {
        }
    }

    @Override
    protected final void startPlayback() {
        try {
            effectRenderer.setFrozen(false);
        } catch (Exception e) {
        }
    }

    @Override
    protected final void seekTo(int value) {
    }

    @Override
    protected final void updateProgress() {
    }

    @Override
    protected final void onScaleClicked(View view) {
        try {
            // A running controller goes through the false branch (unpaused, icon ty) and a stopped
            // one through the true branch.
            setPlayingState(!effectRenderer.isRunning());
        } catch (Exception e) {
        }
    }

    @Override
    protected final void setupContent(Context context, ImageInfo info) {
        FrameLayout player = container;
        FrameLayout.LayoutParams params;

        if (player == null) return;

        // The cover branch is taken for null info or when none of the three animation flags is
        // set.
        if (info == null || (!info.gifAnimated && !info.apngAnimated && !info.slideShow)) {
            coverImage = new CoverImageView(context);
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            );
            // MATCH_PARENT fills the container, and index 0 keeps the image under the bars.
            player.addView(coverImage, 0, params);
            setTopBarVisible(false);
            setBottomBarVisible(false);
            setAutoShowDisabled(true);
            setAutoHideDisabled(true);
            setTopBarLocked(true);
            setBottomBarLocked(true);
            ImageLoader.getInstance().display(
                    coverImage,
                    null,
                    path,
                    mediaType,
                    2
            );
        } else {
            surfaceView = new SurfaceView(context);
            // The color comes from one of two color resources picked by AppConfig.darkTheme; the
            // remaining flags pass straight from info.
            effectRenderer = new PreviewController(
                    new ControlListener(),
                    path,
                    UiUtils.getColorSafe(context, AppConfig.darkTheme ? R.color.h : R.color.r),
                    info.onlyChecked,
                    info.gifAnimated,
                    info.apngAnimated,
                    info.noFilter,
                    info.slideShow
            );
            effectRenderer.attach(surfaceView);

            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            );
            player.addView(surfaceView, 0, params);
            setTopBarVisible(false);
            setBottomBarVisible(false);
            setAutoShowDisabled(true);
            // Auto-hide stays on and only the bottom bar is unlocked, so taps and the 3.5 s hide
            // message can show and hide it while the top bar stays hidden.
            setAutoHideDisabled(false);
            setTopBarLocked(true);
            setBottomBarLocked(false);
            setPlayIcon(true);
            // The scale icon and paused state start from whether the controller is already
            // running.
            setPlayingState(effectRenderer.isRunning());
        }
    }

    /**
     * errorCode and extra are not read; each result stops the view.
     */
    private final class ControlListener implements FrameSource {

        @Override
        public final void onResult(int errorCode, Object extra) {
            // Any renderer error stops the player and shows the error tip. The decoder thread
            // reports it, so the views are reached on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    stopWithError();
                }
            });
        }

    }

}
