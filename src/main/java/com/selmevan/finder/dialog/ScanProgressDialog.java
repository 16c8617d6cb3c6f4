/*
 * Shows live progress of a scan run elsewhere by reading shared static fields of AppConfig instead
 * of receiving updates. A private Handler posts itself a message every 200 ms; each tick calls
 * refresh, which picks a phase from AppConfig.scanning and AppConfig.finishing, switches the
 * status text and bar range once per phase, and redraws the counters. Polling stops when neither
 * flag is set, and onStop removes any pending tick. Touch cannot cancel it; message 711 sent at
 * construction pairs with 712 sent on stop.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.UiUtils;

public final class ScanProgressDialog extends FinderDialog {
	private TextView statusText;
	private ProgressBar progressBar;
	private TextView fileCountText;
	private TextView dirCountText;
	private TextView sizeText;
	private TextView elapsedText;
	private TextView pathText;
	private Button cancelButton;
	/**
	 * One-shot flags: a phase's status text and bar range are set only on the first refresh in
	 * that phase; later ticks just update the numbers.
	 */
	private boolean indeterminateShown;
	private boolean countingShown;
	private boolean waitingShown;
	/**
	 * Built with the no-argument Handler constructor, so it uses the looper of the thread that
	 * constructs the dialog, which must be one where views may be touched.
	 */
	private final Handler updateHandler = new UpdateHandler();
	
	public ScanProgressDialog(Context context, Handler handler,
		View.OnClickListener startClickListener, View.OnClickListener endClickListener) {
		super(context, AppConfig.darkTheme ? R.style.q : R.style.n, 10, handler);
		this.setContentView(R.layout.jv);
		this.setupViews(context, startClickListener, endClickListener);
		this.setCancelable(false);
		this.setOnCancelListener(null);
		this.setCanceledOnTouchOutside(false);
		
		this.postMessage(711, null);
		this.setKeepScreenOn(true);
		// First tick 200 ms after construction; refresh schedules each following tick itself.
		this.updateHandler.sendEmptyMessageDelayed(110129, 200L);
	}
	private final void refresh() {
		// The walking phase is checked before the finishing phase, so if both flags are set it wins.
		if (AppConfig.scanning) {
			showIndeterminate();
			showCounts();
		} else if (AppConfig.finishing) {
			showCounting();
			showProgress();
		} else {
			showWaiting();
			// Returning here skips the reschedule, so once the scan is neither walking nor
			// finishing the dialog stops polling and keeps the waiting text.
			return;
		}
		
		this.updateHandler.sendEmptyMessageDelayed(110129, 200L);
	}
	private final void setupViews(Context context, View.OnClickListener startClickListener,
		View.OnClickListener endClickListener) {
		View parent = findViewById(R.id.vy);
		View imageButton;
		// Each optional image button is added only when its listener is non-null; neither is
		// required.
		if (startClickListener != null) {
			imageButton = UiUtils.addImageButton(parent, false, R.drawable.hl, R.string.to, startClickListener);
			TooltipBinder.bindLongClickTooltip(imageButton, true);
		}
		if (endClickListener != null) {
			imageButton = UiUtils.addImageButton(parent, false, R.drawable.ka, R.string.wb, endClickListener);
			TooltipBinder.bindLongClickTooltip(imageButton, true);
		}
		
		statusText = findViewById(R.id.jy);
		statusText.setVisibility(View.VISIBLE);
		statusText.setText(R.string.h);
		LongPressListener.attach(statusText);
		progressBar = findViewById(R.id.ju);
		fileCountText = findViewById(R.id.xu);
		LongPressListener.attach(findViewById(R.id.mu));
		dirCountText = findViewById(R.id.pu);
		LongPressListener.attach(findViewById(R.id.gu));
		sizeText = findViewById(R.id.to);
		LongPressListener.attach(findViewById(R.id.du));
		elapsedText = findViewById(R.id.no);
		LongPressListener.attach(findViewById(R.id.yo));
		pathText = findViewById(R.id.uo);
		cancelButton = this.findViewById(R.id.so);
		LongPressListener.attach(cancelButton);
		
		// The cancel button goes through onBackPressed, so a tap and the back key run the same
		// code.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ScanProgressDialog.this.onBackPressed();
			}
		});
		UiUtils.setWindowWidth(this.getWindow(), UiUtils.computeMaxWidth(context));
	}
	/**
	 * Looks the root up on each call and does nothing if it is missing; on at construction, off
	 * again in onStop.
	 */
	private final void setKeepScreenOn(boolean flag) {
		View root = findViewById(R.id.iu);
		if (root == null)
			return;
		root.setKeepScreenOn(flag);
	}
	private final void showCounts() {
		if (fileCountText == null || dirCountText == null ||
			sizeText == null || elapsedText == null || pathText == null)
			return;
		
		fileCountText.setText(Integer.toString(AppConfig.fileCount));
		dirCountText.setText(Integer.toString(AppConfig.dirCount));
		// sizeText shows matchCount while walking and the processed/match pair in showProgress.
		sizeText.setText(Integer.toString(AppConfig.matchCount));
		// Elapsed nanoseconds divided by 1,000,000,000 with integer division give whole seconds:
		// 125,400,000,000 ns becomes 125.
		elapsedText.setText(FormatUtils.formatClock((System.nanoTime()-AppConfig.startNanos)/1000_000_000L));
		pathText.setText(AppConfig.currentPath);
	}
	private final void showProgress() {
		if (progressBar == null || sizeText == null || elapsedText == null || pathText == null)
			return;
		
		// With the maximum set to matchCount in showCounting, the bar fills in proportion: 50
		// processed of 200 fills a quarter.
		progressBar.setProgress(AppConfig.processedCount);
		sizeText.setText(FormatUtils.formatRange(null, AppConfig.processedCount, AppConfig.matchCount, " / "));
		elapsedText.setText(FormatUtils.formatClock((System.nanoTime()-AppConfig.startNanos)/1000_000_000L));
		pathText.setText(AppConfig.currentPath);
	}
	private final void showIndeterminate() {
		if (indeterminateShown || statusText == null ||
			progressBar == null || fileCountText == null || dirCountText == null)
			return;
		indeterminateShown = true;
		statusText.setText(R.string.c);
		// Max and progress both at Integer.MAX_VALUE keep the bar full while no total is known.
		progressBar.setMax(Integer.MAX_VALUE);
		progressBar.setProgress(Integer.MAX_VALUE);
		fileCountText.setText(Integer.toString(AppConfig.fileCount));
		dirCountText.setText(Integer.toString(AppConfig.dirCount));
	}
	private final void showCounting() {
		if (countingShown || statusText == null ||
			progressBar == null || fileCountText == null || dirCountText == null)
			return;
		countingShown = true;
		statusText.setText(R.string.x);
		// The max is read once, when the finishing phase starts; a matchCount that changes later
		// does not move it.
		progressBar.setMax(AppConfig.matchCount);
		fileCountText.setText(Integer.toString(AppConfig.fileCount));
		dirCountText.setText(Integer.toString(AppConfig.dirCount));
	}
	private final void showWaiting() {
		if (waitingShown || statusText == null ||
			progressBar == null || fileCountText == null || dirCountText == null)
			return;
		waitingShown = true;
		statusText.setText(R.string.y);
		progressBar.setMax(AppConfig.matchCount);
		fileCountText.setText(Integer.toString(AppConfig.fileCount));
		dirCountText.setText(Integer.toString(AppConfig.dirCount));
	}
	@Override
	public final void onBackPressed() {
		// Dialog 268 is requested from the owner activity before the default back handling runs.
		UiUtils.showDialogSafe(getOwnerActivity(), 268);
		super.onBackPressed();
	}
	@Override
	protected final void onStop() {
		// Pending ticks go first, so no refresh runs against a stopped dialog; 712 pairs with the
		// 711 sent in the constructor.
		this.updateHandler.removeCallbacksAndMessages(null);
		this.postMessage(712, null);
		this.setKeepScreenOn(false);
		super.onStop();
	}
	private final class UpdateHandler extends Handler {
		public final void handleMessage(Message msg) {
			if (msg == null)
				return;
			int what = msg.what;
			switch (what) {
				// Any other what value is ignored.
				case 110129: refresh(); return;
			}
		}
	}
}
