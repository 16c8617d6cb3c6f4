/*
 * Plays a video file through an Android MediaPlayer that draws onto a SurfaceView placed in the
 * inherited container by setupContent. preparePlayer builds the player, registers this object for
 * all of its callbacks and prepares it asynchronously; onPrepared then fits the surface to the
 * video and calls setPlaying(true). The mediaPlayer field is shared by every control method, and
 * most of them swallow exceptions, while failures to start or prepare go to stopWithError.
 * surfaceChanged records the surface bounds that fitSurface later scales the video into.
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
import android.widget.FrameLayout;

import com.selmevan.finder.adapter.ImageInfo;
import com.selmevan.finder.util.FormatUtils;

import java.io.File;

public final class VideoPlayer extends PlayerView implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener{

	public VideoPlayer(Context context, File file, String path, int loc, ImageInfo data){
		super(context, file, path, loc, data);
	}

	@Override
	protected final void setupContent(Context context, ImageInfo data){
		if(container == null) return;
		surfaceView = new SurfaceView(context);
		holder = surfaceView.getHolder();
		holder.setFormat(PixelFormat.RGBA_8888);
		holder.addCallback(this);
		// Index 0 makes the surface the first child, so views added to the container later draw on
		// top of the video.
		container.addView(surfaceView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	@Override
	protected final void pausePlayback(){
		try{
			mediaPlayer.pause();
		}catch(Exception e){}
	}

	@Override
	protected final void startPlayback(){
		try{
			mediaPlayer.start();
		}catch(Exception e){
			stopWithError();
		}
	}

	@Override
	protected final void releasePlayer(){
		try{
			// Nulling the field afterwards makes isPlaying and updateProgress return early instead
			// of touching a released player.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}catch(Exception e){}
	}

	@Override
	protected final boolean isPlaying(){
		return mediaPlayer == null ? false : mediaPlayer.isPlaying();
	}

	@Override
	protected final void seekTo(int mseconds){
		try{
			mediaPlayer.seekTo(mseconds);
		}catch(Exception e){}
	}

	@Override
	protected final void updateProgress(){
		if(mediaPlayer == null || progressBar == null || currentTimeText == null
			|| durationText == null) return;
		int pos = mediaPlayer.getCurrentPosition();
		int len = mediaPlayer.getDuration();
		// Positions are in milliseconds, so a 125000 ms clip sets the bar's max to 125000, while
		// the labels get whole seconds, 125, through integer division.
		progressBar.setMax(len);
		progressBar.setProgress(pos);
		currentTimeText.setText(FormatUtils.formatClock(pos/1000));
		durationText.setText(FormatUtils.formatClock(len/1000));
	}

	@Override
	protected final void onScaleClicked(View view){}

	@Override
	protected final void preparePlayer(){
		try{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setDataSource(path);
			mediaPlayer.setDisplay(holder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(false);
			// Returns at once; playback starts only when onPrepared is called back.
			mediaPlayer.prepareAsync();
		}catch(Exception e){
			stopWithError();
		}
	}

	@Override
	public final void onCompletion(MediaPlayer player){
		setPlaying(true);
	}

	@Override
	public final boolean onError(MediaPlayer player, int what, int extra){
		stopWithError();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public final boolean onInfo(MediaPlayer player, int what, int extra){
		// Info events are consumed without any action.
		return true;
	}

	@Override
	public final void onPrepared(MediaPlayer player){
		try{
			int width = mediaPlayer.getVideoWidth();
			int height = mediaPlayer.getVideoHeight();
			fitSurface(width, height);
		}catch(Exception e){}
		setPlaying(true);
	}

	@Override
	public final void onSeekComplete(MediaPlayer player){
		updateProgress();
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
		// Zero-sized updates are ignored, so the last real bounds stay in place.
		if(width >= 1 && height >= 1){
			this.surfaceWidth = width;
			this.surfaceHeight = height;
		}
	}

	// Sizes the surface buffer to the video's aspect ratio within the current surface bounds.
	private final void fitSurface(float width, float height){
		if(holder == null || width < 1 || height < 1 || (surfaceWidth == width && surfaceHeight == height)) return;
		// Comparing cross products compares aspect ratios without division. A 1080x1920 surface
		// and a 1920x1080 video give 2073600 against 3686400, so the else branch sets 1080x607:
		// full width, with the height scaled down.
		if(surfaceWidth * height > surfaceHeight * width){
			holder.setFixedSize((int)(surfaceHeight * width / height), (int)surfaceHeight);
		}else{
			holder.setFixedSize((int)surfaceWidth, (int)(surfaceWidth * height / width));
		}
	}

	private MediaPlayer mediaPlayer;
	private float surfaceWidth, surfaceHeight;
	private SurfaceView surfaceView;
	private SurfaceHolder holder;
}
