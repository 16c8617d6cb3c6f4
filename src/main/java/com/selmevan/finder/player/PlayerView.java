/*
 * Base for a media preview shown through ToastOverlay: it inflates the control layout, lets the
 * subclass add content in setupContent, then sizes the layout from the media's aspect ratio.
 * Subclasses supply the playback primitives, which setPlaying, the play button, the seek bar and
 * the surface callbacks drive. One Handler carries two delayed messages: 100 refreshes progress
 * and reposts itself every 500 ms while auto-show is enabled, and 200 hides both bars 3.5 s after
 * a tap or a finished seek. Locked bars ignore every visibility change, and stopWithError releases
 * the player, drops all messages and shows an error tip.
 */
package com.selmevan.finder.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.adapter.ImageInfo;
import com.selmevan.finder.ui.task.ToastOverlay;
import com.selmevan.finder.util.UiUtils;

import java.io.File;

public abstract class PlayerView implements SurfaceHolder.Callback {

    protected final File file;
    protected final String path;
    protected final int mediaType;

    /**
     * Root view from initViews; it stays null, together with every other view field, when the
     * constructor gets a null context.
     */
    protected FrameLayout container;

    protected View topBar, bottomBar;
    protected ImageView playButton, scaleButton;
    protected SeekBar progressBar;
    protected TextView currentTimeText, durationText;

    protected GestureDetector gestureDetector;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the view has to be
     * built on a thread that has one, and messages are handled there.
     */
    private final Handler handler = new MessageHandler();

    /**
     * autoShowDisabled stops the progress message 100 from being posted, autoHideDisabled the hide
     * message 200.
     */
    private boolean autoShowDisabled, autoHideDisabled;
    /**
     * A locked bar ignores setTopBarVisible or setBottomBarVisible.
     */
    private boolean topBarLocked, bottomBarLocked;

    public PlayerView(Context context, File file, String path, int mediaType, ImageInfo info) {
        float ratioWidth, ratioHeight;

        this.file = file;
        this.path = path;
        this.mediaType = mediaType;

        // initViews must run first so container exists when setupContent adds to it, and
        // setupContent runs before any subclass constructor body.
        initViews(context);
        setupContent(context, info);

        // && binds tighter than ||, so the 3:1 fallback needs null info or both sizes negative;
        // width -1 with height 720 passes through, and applyLayoutSize then drops to its 2/3
        // default.
        if (info == null || info.width < 0 && info.height < 0) {
            ratioWidth = 3; ratioHeight = 1;
        } else {
            ratioWidth = info.width;
            ratioHeight = info.height;
        }
        applyLayoutSize(context, container, ratioWidth, ratioHeight);
    }

    public final void setPlaying(boolean play) {
        if (play) {
            startPlayback(); setPlayIcon(true);
            // Cancelling before scheduling keeps a single message 100 pending, so repeated play
            // calls do not start parallel refresh loops.
            cancelShowControls(); scheduleShowControls(); return;
        }

        pausePlayback(); setPlayIcon(false);
        // Pausing stops the refresh loop but leaves any pending hide message in place.
        cancelShowControls();
    }

    public final void toggleControls() {
        boolean topVisible, bottomVisible;

        // Each call restarts the 3.5 s hide timer, and each bar flips: a visible bar is hidden, a
        // gone or invisible one shown, and a missing bar is passed false.
        cancelHideControls();
        scheduleHideControls();
        topVisible = (topBar != null && topBar.getVisibility() != View.VISIBLE);
        bottomVisible = (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE);
        setTopBarVisible(topVisible);
        setBottomBarVisible(bottomVisible);
    }

    protected abstract void seekTo(int value);

    protected abstract boolean isPlaying();

    protected abstract void preparePlayer();

    protected abstract void releasePlayer();

    protected abstract void pausePlayback();

    protected abstract void startPlayback();

    protected abstract void updateProgress();

    protected abstract void setupContent(Context context, ImageInfo info);

    protected abstract void onScaleClicked(View view);

    private void initViews(Context context) {
        LayoutInflater inflater;

        if (context == null) return;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        gestureDetector = new GestureDetector(context, new GestureListener());
        // With a null root, the layout params in the layout's root element are not applied.
        container = (FrameLayout) inflater.inflate(R.layout.p, null, false);
        container.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                // Returning true consumes every touch, so the detector sees whole gestures,
                // including the second tap of a double tap.
                if (gestureDetector == null) return false;

                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        playButton = container.findViewById(R.id.ly);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                setPlaying(!isPlaying());
            }
        });
        scaleButton = container.findViewById(R.id.cy);
        scaleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                PlayerView.this.onScaleClicked(view);
            }
        });
        topBar = container.findViewById(R.id.yy);
        bottomBar = container.findViewById(R.id.sy);
        progressBar = container.findViewById(R.id.ny);
        progressBar.setOnSeekBarChangeListener(new SeekListener());
        currentTimeText = container.findViewById(R.id.ry);
        durationText = container.findViewById(R.id.uy);
    }

    private void applyLayoutSize(Context context, View layout, float ratioWidth, float ratioHeight) {
        float ratio = 2.0f / 3.0f;
        int screenWidth, layoutHeight, horizontalPadding, verticalPadding;

        // ratio is height over width, and only landscape media with known sizes change it, clamped
        // at 1/3: 1920x1080 gives 0.5625, 3000x500 gives 1/3, a portrait 1080x1920 keeps 2/3, and
        // the constructor's 3:1 fallback gives 1/3.
        if (ratioWidth > 0 && ratioHeight > 0 && ratioWidth > ratioHeight) {
            ratio = Math.max(ratioHeight / ratioWidth, 1.0f / 3.0f);
        }
        horizontalPadding = layout.getPaddingLeft() + layout.getPaddingRight();
        verticalPadding = layout.getPaddingTop() + layout.getPaddingBottom();
        screenWidth = UiUtils.computeMaxWidth(context);
        if (screenWidth > 0) {
            // Padding is taken off before scaling and added back: width 1080, padding 0 and ratio
            // 0.5625 give a height of 607.
            layoutHeight = (int)((screenWidth - horizontalPadding) * ratio + verticalPadding);
        } else {
            // Without a known screen width, the height is left to WRAP_CONTENT.
            layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        ToastOverlay.configure(
                false,
                AppConfig.darkTheme ? R.drawable.gy : R.drawable.yy,
                0, 0, screenWidth, layoutHeight
        );
        ToastOverlay.show(context, layout, true);
        // Dismissal is cancelled right after show; the double tap handler is where scheduleDismiss
        // is called.
        ToastOverlay.cancelDismiss();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Releasing first means a recreated surface never leaves an earlier player running.
        releasePlayer();
        preparePlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releasePlayer();
        // Dropping messages after release keeps a queued refresh or hide from running once the
        // surface is gone.
        cancelPendingMessages();
    }

    public final void scheduleShowControls() {
        if (autoShowDisabled) return;

        // Handling message 100 calls scheduleShowControls again, so this is a 500 ms loop that
        // ends on cancel, on cancelPendingMessages or once auto-show is disabled.
        handler.sendEmptyMessageDelayed(100, 500L);
    }

    public final void cancelShowControls() {
        handler.removeMessages(100);
    }

    public final void scheduleHideControls() {
        if (autoHideDisabled) return;

        handler.sendEmptyMessageDelayed(200, 3500L);
    }

    public final void cancelHideControls() {
        handler.removeMessages(200);
    }

    public final void setAutoShowDisabled(boolean disabled) {
        autoShowDisabled = disabled;
    }

    public final void setAutoHideDisabled(boolean disabled) {
        autoHideDisabled = disabled;
    }

    public final void setTopBarVisible(boolean visible) {
        // The lock is checked first, so a bar locked after being set keeps that visibility.
        if (topBarLocked || topBar == null) return;
        topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setBottomBarVisible(boolean visible) {
        if (bottomBarLocked || bottomBar == null) return;
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setTopBarLocked(boolean locked) {
        topBarLocked = locked;
    }

    public final void setBottomBarLocked(boolean locked) {
        bottomBarLocked = locked;
    }

    public final void setPlayIcon(boolean playing) {
        if (playButton == null) return;
        playButton.setImageResource(playing ? R.drawable.zy : R.drawable.jy);
    }

    public final void cancelPendingMessages() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    public final void stopWithError() {
        FrameLayout player;
        Context context;

        // Release and message clearing happen even without a container; only the tip needs its
        // context.
        releasePlayer();
        cancelPendingMessages();
        player = container;
        if (player == null) return;
        context = player.getContext();
        if (context == null) return;
        UiUtils.showTip(
                context, context.getString(R.string.uc), true
        );
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            // The first tap of a double tap also reaches onSingleTapUp, so a double tap toggles
            // the bars once before dismissal is scheduled.
            ToastOverlay.scheduleDismiss();
            return true;
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            toggleControls(); return true;
        }

    }

    private final class SeekListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * -1 means the finger has not moved the bar since the drag began.
         */
        private int pendingPosition;

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user moves count; the setProgress calls from updateProgress arrive with
            // fromUser false.
            if (fromUser) pendingPosition = progress;
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
            pendingPosition = -1;
            // The bars stay up during the drag because the hide message is cancelled.
            cancelHideControls();
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            // A touch without movement leaves -1 and seeks nothing; either way the hide timer
            // restarts.
            if (pendingPosition > -1) {
                seekTo(pendingPosition);
                pendingPosition = -1;
            }
            scheduleHideControls();
        }

    }

    private final class MessageHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) return;

            switch (msg.what) {
                // periodic progress refresh while playing
                case 100: {
                    updateProgress();
                    scheduleShowControls();
                    break;
                }
                // delayed hiding of both control bars
                case 200: {
                    setTopBarVisible(false);
                    setBottomBarVisible(false);
                    break;
                }
            }
        }

    }

}
