package com.selmevan.finder.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selmevan.finder.image.png.Frame;
import com.selmevan.finder.image.png.FrameEncoder;
import com.selmevan.finder.image.png.FrameFilter;
import com.selmevan.finder.image.png.FrameListener;
import com.selmevan.finder.image.png.FrameSource;
import com.selmevan.finder.image.png.FrameThread;
import com.selmevan.finder.image.png.NegativeFilter;
import com.selmevan.finder.image.png.PngDecoder;
import com.selmevan.finder.image.png.RestartListener;
import com.selmevan.finder.image.png.ThumbnailTask;

/**
 * Plays frames from a frame source on a SurfaceView.
 *
 * <p>Frames are produced on a background thread and drawn by
 * FrameRenderer, scaled to fit the SurfaceView's surface.</p>
 */
public final class PreviewController implements SurfaceHolder.Callback {
  
  /**
   * A report with finished set to true is ignored; any other report restarts playback with the
   * reported flags.
   */
  private final class RestartHandler implements RestartListener {
  	
  	@Override
  	public final void onDone(boolean finished, boolean manual, boolean restart) {
  		if (finished) return;
  		// Here finished is always false, so it is passed as the reverse argument of start.
  		start(finished, manual, restart);
  	}
  }
  
  private final class FrameRenderer extends FrameThread {
   	private final Paint paint;
   	private Canvas canvas;
  	
  	public FrameRenderer(RestartListener listener,
    boolean reverse,
    boolean toggle, boolean restart) {
  		super(listener, reverse, toggle, restart);
  		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  	}
  	
    @Override
  	public final boolean onFrame(
    Frame frame, int total, int current, boolean submitted) {
  		// Returns false without drawing when there is no frame, a zero or negative size, or no
  		// surface holder.
  		final SurfaceHolder holder = PreviewController.this.holder;
  		if (frame == null || frame.width <= 0
  		|| frame.height <= 0
  		|| holder == null) return false;
  		
  		if (submitted) {
  			// maxIndex only grows; frameCount is the given index plus one, so index 4 gives a
  			// count of 5.
  			PreviewController.this.maxIndex =
  			  total > PreviewController.this.maxIndex ? total :
  			  PreviewController.this.maxIndex;
  			PreviewController.this.frameCount = current + 1;
        PreviewController.this.lastFrame = frame;
  		}
      
      final int width = frame.width;
      final int height = frame.height;
      // lockCanvas returns null while the surface is unavailable; the frame is then skipped.
      if ((canvas = holder.lockCanvas()) == null) {
        return false;
      }
      
      // Fits the frame to the surface preserving its aspect ratio.
      final float scale;
      // Compares aspect ratios by cross-multiplying. For a 1000x500 surface and a 100x100 frame,
      // 1000*100 > 500*100, so the scale is 500/100 = 5 and the frame is centered with
      // (1000-500)/2 = 250 on each side.
      if (surfaceWidth * (float)height >
      surfaceHeight * (float)width) {
        scale = surfaceHeight / (float)height;
        canvas.translate(((float)surfaceWidth - (float)width * scale) / 2.0f, 0.0f);
      } else {
        scale = surfaceWidth / (float)width;
        canvas.translate(0.0f, ((float)surfaceHeight - (float)height * scale) / 2.0f);
      }
      canvas.scale(scale, scale);
      canvas.drawColor(background);
      canvas.drawBitmap(frame.pixels, 0, width, 0f, 0f, width, height, true, paint);
      // Every locked canvas must be posted back, or the surface stays locked and later draws fail.
      holder.unlockCanvasAndPost(canvas);
  		return true;
  	}
  }
  
	/** Highest frame index drawn so far during playback. */
	public int maxIndex;
	public int frameCount;

  /** The most recently recorded frame. */
  public Frame lastFrame;

  private boolean gifAnimated;
  private boolean apngAnimated;
  private boolean noFilter;
  private boolean slideShow;
  private boolean onlyChecked;
	private boolean started;
  
  private float surfaceWidth;
  private float surfaceHeight;
  
  private int background;

  private String label;

  private SurfaceHolder holder;
  private FrameListener frameQueue;
  private FrameSource source;
  private FrameEncoder encoder;
  private FrameThread frameThread;
  
  /**
   * Constructs a controller for the given frame source.
   */
  public PreviewController(FrameSource source, String label,
  int background, boolean onlyChecked, boolean gifAnimated, boolean apngAnimated,
  boolean noFilter, boolean slideShow) {
    this.source = source;
    this.label = label;
  	this.background = background;
		// Set to false here and not read again in this class.
		this.started = false;
    this.onlyChecked = onlyChecked;
  	this.gifAnimated = gifAnimated;
  	this.apngAnimated = apngAnimated;
    this.noFilter = noFilter;
    this.slideShow = slideShow;
  }
	
	/**
	 * Binds this controller to a SurfaceView.
	 */
	public final void attach(SurfaceView surfaceView) {
    if (surfaceView == null) return;
		holder = surfaceView.getHolder();
		// Must be set before the surface is created so frames are drawn in 32-bit RGBA.
		holder.setFormat(android.graphics.PixelFormat.RGBA_8888);
		holder.addCallback(this);
	}
  
	/**
	 * Resumes or pauses playback.
	 */
	public final void setPaused(boolean paused) {
		if (frameThread != null) frameThread.setPaused(paused);
	}
	
	/**
	 * Starts producing frames and streams them to the target surface.
	 */
	public final void start(boolean reverse, boolean toggle, boolean restart) {
    // Stop previous encoding thread and its working objects.
		if (encoder != null) encoder.abort();
    // Stop previous rendering thread.
		if (frameThread != null) frameThread.cancel();
		
    // Initialize rendering thread.
		frameThread = new FrameRenderer(new RestartHandler(), reverse, toggle, restart);
		frameThread.start();
		// Create the frame queue for the rendering thread.
		frameQueue = new FrameListener(frameThread, false);
    final FrameSource source = this.source;
    final String label = this.label;
    final FrameFilter filter;
    // Only one filter applies, checked in this order: gifAnimated, then apngAnimated, then slideShow (only
    // when noFilter is off); if none applies, no filter is used.
    if (this.gifAnimated) {
    	filter = new NegativeFilter(frameQueue);
    } else if (this.apngAnimated) {
      filter = new PngDecoder(frameQueue);
    } else if (!this.noFilter && this.slideShow) {
      filter = new ThumbnailTask(frameQueue, this.onlyChecked);
    } else filter = null;
    // Starts the encoder thread.
    encoder = new FrameEncoder(source, label, filter);
    encoder.start();
	}
	
	/** Indicates whether the rendering thread is paused. */
	public final boolean isRunning() {
		return frameThread == null
      ? false : frameThread.isPaused();
	}
	
	/** Freezes or unfreezes the encoder and the rendering thread. */
	public final void setFrozen(boolean frozen) {
		if (encoder != null) encoder.setPaused(frozen);
		if (frameThread != null) frameThread.setPaused(frozen);
	}
	
	/** Indicates whether the rendering thread is paused. */
	public final boolean isReady() {
		return frameThread == null
      ? false : frameThread.isPaused();
	}
	
	/**
	 * Stops decoding and cleans up resources.
	 */
	public final void release() {
		if (encoder != null) encoder.abort();
		if (frameThread != null) frameThread.cancel();
		if (holder != null) holder.removeCallback(this);
		frameThread = null;
		encoder = null;
		frameQueue = null;
    label = null;
		holder = null;
		maxIndex = 0;
    frameCount = 0;
    lastFrame = null;
	}
	
  @Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Zero sizes are ignored so the fit calculation never divides by zero.
		if (width < 1 || height < 1) return;
    surfaceWidth = (float)width;
    surfaceHeight = (float)height;
		// Redraws the last frame at the new size; passing -1 with maxIndexChanged false leaves the
		// counters as they are.
		if (frameThread == null) return;
		frameThread.onFrame(
    lastFrame, -1, -1, false);
	}

  @Override
	public final void surfaceCreated(SurfaceHolder p1) {
		try {
			// Every new surface restarts playback from scratch, using reverse=true.
			start(true, false, false);
		} catch (Throwable e) { }
	}

  @Override
	public final void surfaceDestroyed(SurfaceHolder p1) {
		try {
			// Destroying the surface releases everything, including the holder callback, so a
			// later surface is only used after attach() is called again.
			release();
		} catch (Throwable e) { }
	}
}
