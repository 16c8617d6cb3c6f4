/*
 * Loads thumbnails, scaled bitmaps, package icons and histogram drawables for ImageViews on a
 * background thread and caches them under soft references. display records one request per view
 * and, unless paused, posts WHAT_DRAW; the main handler then starts the worker thread. The worker
 * decodes every request whose holder is still NORMAL, marks the holder READY and posts WHAT_SHOW
 * for each one. After a pass the worker posts WHAT_LOAD, and drainRequests drops requests whose
 * image has been shown and schedules another pass while any remain. A view's content description
 * holds its current path, so a result reaches a view only if that view still asks for the same
 * path.
 */
package com.selmevan.finder.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.selmevan.finder.R;
import com.selmevan.finder.ui.widget.HistogramDrawable;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public final class ImageLoader implements Callback {
    private static final ImageLoader INSTANCE = new ImageLoader();

    /**
     * Types 1 to 3 decode a Bitmap into a BitmapHolder, and types 5 and 8 produce a Drawable into
     * a DrawableHolder; applyCached treats any other value as already done, so nothing is loaded
     * for it.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_SCALED = 2;
    private static final int TYPE_SCALED_SECOND = 3;
    private static final int TYPE_APP = 5;
    private static final int TYPE_DRAWABLE = 8;

    /**
     * The size code is prefixed to the path to form the cache key, so SIZE_MEDIUM with /a.jpg
     * gives "1/a.jpg" and one file can have a separate entry per size; the code also picks the
     * decode target in decodeBitmap and decodeBitmapScaled.
     */
    private static final int SIZE_MEDIUM = 1;
    private static final int SIZE_LARGE = 2;
    // --- 缓存键中 Drawable 图片所用的尺寸标记
    private static final int SIZE_DRAWABLE = 11;

    /**
     * A new holder starts as NORMAL, the worker sets it to LOADING before decoding and to READY
     * afterwards, and applyCached can set it back to NORMAL.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_READY = 2;

    /**
     * WHAT_WORKER goes to the worker thread's handler; the other three go to the main handler and
     * are dispatched in the outer handleMessage.
     */
    private static final int WHAT_WORKER = 80050200;
    private static final int WHAT_DRAW = 80050201;
    private static final int WHAT_LOAD = 80050202;
    private static final int WHAT_SHOW = 80050203;

    /**
     * Requests are keyed by view, so a later display call for the same view replaces the earlier
     * request; both maps are used by the main thread and the worker.
     */
    private final ConcurrentHashMap<ImageView, LoadRequest> viewRequests = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ImageHolder> cache = new ConcurrentHashMap<>();
    /**
     * Handler(Callback) binds to the looper of the thread that runs this initializer, which is
     * whichever thread first loads the class; that thread needs a looper, and WHAT_DRAW, WHAT_LOAD
     * and WHAT_SHOW are all handled on it.
     */
    private final Handler handler = new Handler(this);

    private Context appContext;
    private int thumbSize;
    private int mediumSize;
    private int largeSize;
    /**
     * paused stops new dispatches and makes WHAT_LOAD and WHAT_SHOW do nothing; pending stays true
     * from scheduleDispatch until the worker ends a pass, so only one WHAT_DRAW is queued at a
     * time.
     */
    private boolean paused, pending;
    private LoaderThread loaderThread;

    /**
     * This is the base type for a cache entry; its state is written by the worker and read on the
     * main thread.
     */
    private abstract class ImageHolder {
        /**
         * 显示图片，并返回是否成功。
         */
        public abstract boolean showImage(ImageView view, String path);
        public abstract void setImage(Object image);
        public abstract Object getImage();
        public int state;
    }
    private final class BitmapHolder extends ImageHolder {
        private SoftReference<Bitmap> imageHolder;
        @Override
        public boolean showImage(ImageView view, String path) {
            // The image is drawn only while the view's content description still equals this path,
            // so a view reused for another path keeps its newer image. The method returns false
            // only when the soft reference was collected, and true when the holder has no
            // reference at all, as after a failed decode.
            if (view != null && path != null && path.equals(view.getContentDescription())) {
                if (imageHolder == null) return true;
                final Bitmap bitmap = imageHolder.get();
                if (bitmap == null) return false;
                view.setImageBitmap(bitmap);
            }
            return true;
        }
        @Override
        public void setImage(Object image) {
            // Anything that is not a Bitmap, including null, drops the reference, and showImage
            // then reports the entry as done.
            imageHolder = image instanceof Bitmap ? new SoftReference<Bitmap>((Bitmap) image) : null;
        }
        @Override
        public Object getImage() {
            return imageHolder == null ? null : imageHolder.get();
        }

    }
    private final class DrawableHolder extends ImageHolder {
        private SoftReference<Drawable> imageHolder;
        @Override
        public boolean showImage(ImageView view, String path) {
            if (view != null && path != null && path.equals(view.getContentDescription())) {
                if (imageHolder == null) return true;
                final Drawable drawable = imageHolder.get();
                if (drawable == null) return false;
                view.setImageDrawable(drawable);
            }
            return true;
        }
        @Override
        public void setImage(Object image) {
            // This follows the same rule as the bitmap holder: a non-Drawable or null clears the
            // reference.
            imageHolder = image instanceof Drawable ? new SoftReference<Drawable>((Drawable) image) : null;
        }
        @Override
        public Object getImage() {
            return imageHolder == null ? null : imageHolder.get();
        }

    }
    private final class LoadRequest {
        public final ImageView target;
        public final String source;
        public final int type, size;

        public LoadRequest(ImageView target, String source, int type, int size) {
            this.target = target;
            this.source = source;
            this.type = type;
            this.size = size;
        }
    }
    /**
     * This background looper thread runs the decoding passes; each pass reads viewRequests and
     * cache and reports back through the main handler.
     */
    private final class LoaderThread extends HandlerThread implements Callback {
        private Handler workHandler;

        public LoaderThread() {
            super(new String(new char[]{}));
        }

        public void enqueue() {
            // The handler is created lazily because getLooper gives a looper only for a started
            // thread, so enqueue must follow start(), as it does in WHAT_DRAW.
            if (workHandler == null) workHandler = new Handler(getLooper(), this);
            workHandler.sendEmptyMessageDelayed(WHAT_WORKER, 0l);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // A pass covers the requests present while iterating, and it may also see requests
            // that display adds at the same time.
            for (final Entry<ImageView, LoadRequest> entry : viewRequests.entrySet()) {
                // --- 获取请求图片的相关信息
                if (entry == null) continue;
                final LoadRequest request = entry.getValue();
                if (request == null || request.source == null) continue;
                // --- 获取保存图片的容器
                final ImageHolder imageHolder = cache.get(request.size + request.source);
                // A LOADING or READY holder is skipped, so a key is decoded once even when several
                // views request it.
                if (imageHolder == null || imageHolder.state != STATE_NORMAL) continue;
                imageHolder.state = STATE_LOADING;
                // --- 加载图片
                Object image;
                switch (request.type) {
                    case TYPE_APP:
                        image = decodeDrawable(appContext, request.source);
                        imageHolder.setImage(image);
                        break;
                    case TYPE_IMAGE:
                        image = decodeBitmap(request.source, request.size);
                        imageHolder.setImage(image);
                        break;
                    case TYPE_SCALED:
                        image = decodeBitmapScaled(request.source, request.size, false);
                        imageHolder.setImage(image);
                        break;
                    case TYPE_SCALED_SECOND:
                        image = decodeBitmapScaled(request.source, request.size, true);
                        imageHolder.setImage(image);
                        break;
                    // This type reads no file; it wraps the medium-size bitmap already cached for
                    // the same path, and yields null if that bitmap is absent or has been
                    // collected.
                    case TYPE_DRAWABLE:
                        image = getCachedDrawable(request.source);
                        imageHolder.setImage(image);
                        break;
                }
                // The holder becomes READY even when decoding returned null; setImage then stores
                // no reference and showImage reports success, so that key is not decoded again
                // until init clears the cache.
                imageHolder.state = STATE_READY;
                // The map entry is sent to the main thread as the message object, and
                // dispatchResult reads the view and the request from it.
                final Object data = entry;
                handler.sendMessageDelayed(handler.obtainMessage(WHAT_SHOW, data), 0l);
            }
            // pending is cleared before WHAT_LOAD is posted, so drainRequests can schedule another
            // pass for requests that are still unfinished.
            pending = false;
            handler.sendEmptyMessageDelayed(WHAT_LOAD, 0l);
            return true;
        }

        @Override
        public boolean quit() {
            // Before the looper stops, queued work on both handlers is removed, which drops any
            // WHAT_SHOW or WHAT_LOAD not yet handled.
            if (workHandler != null) workHandler.removeCallbacksAndMessages(null);
            handler.removeCallbacksAndMessages(null);
            return super.quit();
        }
    }

    private ImageLoader() {
    }

    /**
     * 若缓存容器不存在则创建；若图片在缓存中已存在，则直接显示。<p>返回 true 表示该请求已完成。</p>
     */
    private boolean applyCached(ImageView imageView, ImageView refresh, String path, int type, int size) {
        // The method returns true when nothing more is needed: the image was shown, the view now
        // shows another path, the holder is READY with no image, or the type is unknown. It
        // returns false when the worker must still load the image.
        ImageHolder imageHolder = cache.get(size + path);
        if (imageHolder == null) {
            switch (type) {
                case TYPE_IMAGE:
                case TYPE_SCALED:
                case TYPE_SCALED_SECOND:
                    // A missing key gets an empty NORMAL holder, so the next worker pass will
                    // decode it.
                    cache.put(size + path, new BitmapHolder());
                    break;
                case TYPE_APP:
                case TYPE_DRAWABLE:
                    cache.put(size + path, new DrawableHolder());
                    break;
                default:
                    return true;
            }
            // --- 容器已创建
            return false;
        }
        if (imageHolder.state == STATE_READY) {
            // --- 在缓存中查到图片
            if (imageHolder.showImage(imageView, path)) {
                // Once the main image is shown, the secondary view is sent through display to get
                // the histogram drawable under SIZE_DRAWABLE.
                if (refresh != null) display(refresh, null, path, TYPE_DRAWABLE, SIZE_DRAWABLE);
                return true;
            }
            // --- 容器内为空
            imageHolder.setImage(null);
        }
        // A READY holder whose soft reference was collected reaches this line with its reference
        // cleared, and NORMAL lets the worker decode it again.
        imageHolder.state = STATE_NORMAL;
        return false;
    }

    /**
     * 将加载好的图片显示在<code>ImageView</code>。
     */
    private void dispatchResult(Object data) {
        if (data instanceof Entry<?, ?>) {
            final Entry<?, ?> entry = (Entry<?, ?>) data;
            // This runs on the main thread for each holder the worker marked READY; the READY
            // check skips a holder that applyCached reset after the worker posted.
            final ImageView imageView = (ImageView) entry.getKey();
            if (imageView == null) return;
            final LoadRequest request = (LoadRequest) entry.getValue();
            if (request == null) return;
            final ImageHolder imageHolder = cache.get(request.size + request.source);
            if (imageHolder == null) return;
            if (imageHolder.state != STATE_READY) return;
            imageHolder.showImage(imageView, request.source);
            // As in applyCached, the secondary view is requested only after the main image has
            // been handed to its view.
            if (request.target != null) display(request.target, null, request.source, TYPE_DRAWABLE, SIZE_DRAWABLE);
        }
    }

    /**
     * 遍历加载请求池，移除已完成或无效的请求，若仍有请求则继续加载。
     */
    private void drainRequests() {
        // --- 遍历加载请求池，加载图片
        for (final Iterator<Entry<ImageView, LoadRequest>> it = viewRequests.entrySet().iterator(); it.hasNext();) {
            final Entry<ImageView, LoadRequest> entry = it.next();
            if (entry != null) {
                final ImageView imageView = entry.getKey();
                if (imageView != null) {
                    final LoadRequest request = entry.getValue();
                    // --- 图片尚未显示，保留请求
                    if (request != null && request.source != null && !applyCached(imageView, request.target, request.source, request.type, request.size)) {
                        continue;
                    }
                }
            }
            // --- 请求为空、视图已回收或图片已显示
            it.remove();
        }
        // --- 仍有未完成的请求，继续加载
        if (!viewRequests.isEmpty()) scheduleDispatch();
    }

    private void scheduleDispatch() {
        if (pending) return;
        pending = true;
        handler.sendEmptyMessageDelayed(WHAT_DRAW, 0l);
    }

    //--- 主线程

    /**
     * 初始化加载器。
     */
    public void init(Context context) {
        // Any previous worker is stopped and discarded; its quit clears pending messages on both
        // handlers, so results for the old cache are not delivered, and paused ends as false.
        if (loaderThread != null) {
            paused = true;
            loaderThread.quit();
            loaderThread = null;
            paused = false;
        }
        viewRequests.clear();
        cache.clear();
        // With no context the loader is left empty, and the size fields keep their previous
        // values.
        if (context == null) return;
        if ((appContext = context.getApplicationContext()) == null) return;
        // Each size comes from a dimension resource and is capped at 240, 480 and 2000 pixels in
        // turn.
        thumbSize = Math.min(appContext.getResources().getDimensionPixelSize(R.dimen.thumbnail_size), 240);
        mediumSize = Math.min(appContext.getResources().getDimensionPixelSize(R.dimen.medium_image_size), 480);
        largeSize = Math.min(appContext.getResources().getDimensionPixelSize(R.dimen.large_image_size), 2000);
        // When StorageUtils reports under 1000 after dividing by 1024*1024, the large size drops
        // by a fifth in integer math, so 2000 becomes 1600.
        if (StorageUtils.getTotalMemory(appContext) / (1024 * 1024) < 1000) largeSize = largeSize * 4 / 5;
    }

    public void display(ImageView imageView, ImageView refresh, String path, int type, int size) {
        if (imageView == null) return;
        // The path is recorded before anything else, even when it is null, so older results whose
        // path no longer matches are not drawn on this view.
        imageView.setContentDescription(path);
        if (path == null) return;
        // When the cache already satisfies the request, any older queued request for this view is
        // removed.
        if (applyCached(imageView, refresh, path, type, size)) {
            viewRequests.remove(imageView);
            return;
        }
        // This replaces an older request for the same view; while paused, the request waits for
        // resume to schedule the pass.
        viewRequests.put(imageView, new LoadRequest(refresh, path, type, size));
        if (!paused) scheduleDispatch();
    }

    public void resume() {
        paused = false;
        if (!viewRequests.isEmpty()) scheduleDispatch();
    }

    public void pause() {
        paused = true;
    }

    /**
     * 获取已缓存的图片并包装为 Drawable。<p>若返回空，表示没有找到。</p>
     */
    private Drawable getCachedDrawable(String path) {
        if (path == null) return null;
        // The lookup always uses the SIZE_MEDIUM entry, whatever size the first view used, and
        // builds a new HistogramDrawable on each call.
        final ImageHolder imageHolder = cache.get(SIZE_MEDIUM + path);
        if (imageHolder == null) return null;
        final Object image = imageHolder.getImage();
        return image instanceof Bitmap ? new HistogramDrawable((Bitmap) image, true, true, true, false) : null;
    }

    //--- 文件图片加载方法

    private Bitmap decodeBitmap(String path, int size) {
        if (path == null) return null;
        try {
            // SIZE_LARGE and SIZE_MEDIUM map to their own fields, and any other code uses
            // thumbSize; an exception gives null, which the holder stores as no image.
            return ThumbnailHelper.decodeImageToSize(path, size == SIZE_LARGE ? largeSize : size == SIZE_MEDIUM ? mediumSize : thumbSize);
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap decodeBitmapScaled(String path, int size, boolean second) {
        if (path == null) return null;
        try {
            // Only SIZE_MEDIUM is told apart here, so SIZE_LARGE falls back to thumbSize.
            return ThumbnailHelper.loadMediaThumbnail(path, size == SIZE_MEDIUM ? mediumSize : thumbSize, second);
        } catch (Exception e) {
            return null;
        }
    }

    private Drawable decodeDrawable(Context context, String path) {
        if (context == null || path == null) return null;
        return ThumbnailHelper.getApkIcon(context, path);
    }

    //--- 静态方法

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    //--- Handler.

    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null) return false;
        switch (msg.what) {
            case WHAT_DRAW:// --- 启动加载线程
                // The worker thread is created on first use, and again after init has discarded
                // it.
                if (loaderThread == null) {
                    loaderThread = new LoaderThread();
                    loaderThread.start();
                }
                loaderThread.enqueue();
                return true;
            case WHAT_LOAD:// --- 测试是否需要加载图片
                // While paused, these messages are dropped; resume schedules a new dispatch if
                // requests remain.
                if (!paused) drainRequests();
                return true;
            case WHAT_SHOW:// --- 显示新加载的图片
                if (!paused) dispatchResult(msg.obj);
                return true;
        }
        return false;
    }
}
