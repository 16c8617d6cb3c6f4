/*
 * Shows a custom view as a toast-like window added straight to the WindowManager, and hides it
 * after a delay, on a touch or on the back key. configure stores the layout settings in static
 * fields, which are read each time the window is added. show stores the view and posts SHOW and
 * HIDE messages to a Handler, whose updateWindow adds the overlay for SHOW and removes it
 * otherwise, so messages are handled in the order they were posted. One OverlayView container is
 * created once and reused for every view shown.
 */
package com.selmevan.finder.ui.task;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selmevan.finder.util.UiUtils;

public final class ToastOverlay {
    
    /**
     * Message codes for ShowHandler: SHOW adds the window, and any other code removes it.
     */
    private static final int SHOW = 100;
    private static final int HIDE = 200;
    
    /** 背景资源 */
    private static int backgroundRes;
    /** X轴偏移量 */
    private static int offsetX;
    /** Y轴偏移量 */
    private static int offsetY;
    /** 是否在整个屏幕内布局 */
    private static boolean centered;
    /** 宽度 */
    private static int width;
    /** 高度 */
    private static int height;
    
    /** 自定义显示的视图控件 */
    private static View anchorView;
    /** 承载视图的窗口容器 */
    private static OverlayView overlay;

    /** 控制吐司的显示与隐藏 */
    private static Handler handler = new ShowHandler();

    /**
     * 自定义Toast
     * @param container 上下文
     * @param view 吐司视图
     * @param longTime 是否持续7秒
     */
    public static void show(Context container, View view, boolean longTime) {
        // Does nothing on null input. The overlay is built from the first context given and kept
        // after that.
        if (container == null || view == null) {
            return;
        }
        if (overlay == null) {
            overlay = new OverlayView(container);
        }
        anchorView = view;
        // Dropping any pending HIDE before posting a new one restarts the timer. For example, a
        // long show followed two seconds later by a short show hides 4.5 s after the second call.
        handler.removeMessages(HIDE);
        // SHOW is posted with no delay rather than handled here, so it runs on the handler's
        // thread after the messages already queued.
        handler.sendEmptyMessageDelayed(SHOW, 0);
        handler.sendEmptyMessageDelayed(HIDE, longTime ? 7000 : 4500);
    }
    
    /**
     * 设置吐司的显示配置
     * @param gravity 是否在整个屏幕内布局
     * @param color 吐司背景资源
     * @param x X轴坐标偏移量
     * @param y Y轴坐标偏移量
     * @param width 宽度
     * @param height 高度
     */
    public static void configure(boolean gravity, int color, int x, int y, int width, int height) {
        // Only stores the values. They take effect the next time SHOW adds the window.
        ToastOverlay.centered = gravity;
        ToastOverlay.backgroundRes = color;
        ToastOverlay.offsetX = x;
        ToastOverlay.offsetY = y;
        ToastOverlay.width = width;
        ToastOverlay.height = height;
    }
    
    public static void cancelDismiss() {
        // Keeps the overlay up until scheduleDismiss, a touch or the back key.
        handler.removeMessages(HIDE);
    }
    
    public static void scheduleDismiss() {
        handler.removeMessages(HIDE);
        // Hides the overlay as soon as the handler reaches this message.
        handler.sendEmptyMessageDelayed(HIDE, 0);
    }

    public static boolean isShowing() {
        // isShown is true only while the overlay is attached and visible.
        return overlay == null ? false : overlay.isShown();
    }
    
    /**
     * A width or height of 0 to 15 becomes WRAP_CONTENT. Negative values such as -1 (MATCH_PARENT)
     * or -2 (WRAP_CONTENT), and values of 16 or more, pass through unchanged: 10 wraps, 200 stays
     * 200 px. The window is not focusable. centered adds FLAG_LAYOUT_IN_SCREEN.
     */
    private static WindowManager.LayoutParams createLayoutParams(WindowManager wm) {
        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(
                        width > -1 && width < 16 ? WindowManager.LayoutParams.WRAP_CONTENT : width,
                        height > -1 && height < 16 ? WindowManager.LayoutParams.WRAP_CONTENT : height,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                (centered ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN : 0),
                        PixelFormat.TRANSPARENT);
        // Anchored top-centre, so offsetX shifts the window from the horizontal centre and offsetY
        // from the top.
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.windowAnimations = android.R.style.Animation_Toast;
        params.x = offsetX;
        params.y = offsetY;
        return params;
    }

    /**
     * For SHOW, any attached copy is removed first so addView does not meet a view that is already
     * added; then the new view is placed in the overlay. Each step has its own try, so one failure
     * does not skip the rest. For hide, clearing anchorView makes a later message return early.
     * The WindowManager comes from anchorView's context.
     */
    private static void updateWindow(boolean state) {
        if (overlay == null || anchorView == null) {
            return;
        }
        final WindowManager wm = (WindowManager)
                anchorView.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (state) {
            try { wm.removeViewImmediate(overlay); } catch (Exception e) { /* ignore */ }
            try { overlay.removeAllViews(); } catch (Exception e) { /* ignore */ }
            try { overlay.setBackgroundResource(backgroundRes); overlay.addView(anchorView); } catch (Exception e) { /* ignore */ }
            try { wm.addView(overlay, createLayoutParams(wm)); } catch (Exception e) { /* ignore */ }
        } else {
            try { wm.removeViewImmediate(overlay); } catch (Exception e) { /* ignore */ }
            try { overlay.setBackground(null); overlay.removeAllViews(); } catch (Exception e) { /* ignore */ }
            anchorView = null;
        }
    }
    
    /**
     * Used on a touch or the back key. It leaves any pending HIDE in the queue; that message later
     * finds anchorView null and returns.
     */
    private static void removeWindow() {
        if (overlay == null || anchorView == null) {
            return;
        }
        final WindowManager wm = (WindowManager)
                anchorView.getContext().getSystemService(Context.WINDOW_SERVICE);
        try { wm.removeView(overlay); } catch (Exception e) { /* ignore */ }
        try { overlay.removeAllViews(); } catch (Exception e) { /* ignore */ }
        anchorView = null;
    }

    /**
     * The window container. The back key or lifting a finger removes it at once.
     */
    private static class OverlayView extends FrameLayout implements View.OnTouchListener {

        public OverlayView(Context context) {
            super(context);
            setOnTouchListener(this);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (UiUtils.isBackKey(event.getKeyCode())) {
                removeWindow();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                // Only ACTION_UP is consumed; down and move events return false.
                case MotionEvent.ACTION_UP:
                    removeWindow();
                    return true;
            }
            return false;
        }
    }
    
    /**
     * Treats every message other than SHOW as a hide.
     */
    private static class ShowHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            updateWindow(msg.what == SHOW);
        }
    }
}
