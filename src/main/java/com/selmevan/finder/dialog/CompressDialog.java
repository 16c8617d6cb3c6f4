/*
 * Builds a dialog that offers three compress options and, when started, runs a ZipTask that writes
 * a timestamped .zip into the app's external cache directory. The constructor inflates the content
 * and wires each checkbox row so that tapping the row toggles its box. It then restores the saved
 * option states and calls updateButtons, which picks the note text and decides whether the start
 * (negative) button is enabled. Among the checkboxes only the first re-runs updateButtons when
 * toggled, because it switches the size check between checked results and all results. Starting
 * saves the three states before launching the task.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.R;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.ui.widget.CheckToggleListener;
import com.selmevan.finder.tasks.ZipTask;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.UiUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class CompressDialog extends MessageDialog {

	/**
	 * Fixed at construction, so the path shown in the note and the archive handed to ZipTask are
	 * the same file.
	 */
	private File archiveFile;

	private CheckBox firstCheck;
	private CheckBox secondCheck;
	private CheckBox thirdCheck;

	public CompressDialog(Context context) {
		super(context, 171, null);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.sv, null, false);

		// The name is "compress_" followed by year, month, day, hour, minute and second joined by
		// underscores, then ".zip", so two dialogs opened within the same second get the same
		// path.
		archiveFile = new File(context.getExternalCacheDir(), "compress" + new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".zip");

		TooltipBinder.bindLongClickTooltip(UiUtils.addImageButton(findViewById(R.id.vy), true, R.drawable.fy, R.string.ko, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// updateHeader's setChecked on the first box fires OptionChangeListener only if
				// its state actually changes, so updateButtons is called again here for the case
				// where it was already checked.
				updateHeader();
				updateButtons();
			}
		}), true);

		firstCheck = contentView.findViewById(R.id.ze);
		firstCheck.setOnCheckedChangeListener(new OptionChangeListener());
		View firstRow = contentView.findViewById(R.id.ne);
		firstRow.setOnClickListener(new CheckToggleListener(firstCheck));
		LongPressListener.attach(firstRow);

		secondCheck = contentView.findViewById(R.id.he);
		View secondRow = contentView.findViewById(R.id.oe);
		secondRow.setOnClickListener(new CheckToggleListener(secondCheck));
		LongPressListener.attach(secondRow);

		thirdCheck = contentView.findViewById(R.id.ce);
		View thirdRow = contentView.findViewById(R.id.le);
		thirdRow.setOnClickListener(new CheckToggleListener(thirdCheck));
		LongPressListener.attach(thirdRow);

		// With the listener already attached, restoring may run updateButtons early; the call at
		// the end of the constructor re-evaluates once the buttons are set.
		FinderPreferences.loadCompressOptions(context, firstCheck, secondCheck, thirdCheck);

		setTitle(context.getString(R.string.zm));
		setCustomContent(contentView);
		setNegativeButton(context.getString(R.string.ee), new StartCompressListener());
		setPositiveButton(context.getString(R.string.fe), null);
		updateButtons();
	}

	/**
	 * Resets to defaults: first option on, the other two off. Does nothing if any box is missing.
	 */
	private void updateHeader() {
		if (firstCheck == null || secondCheck == null || thirdCheck == null)
			return;

		firstCheck.setChecked(true);
		secondCheck.setChecked(false);
		thirdCheck.setChecked(false);
	}

	/**
	 * Checks in order and stops at the first match: first option on with no checked results
	 * disables start; too little free space turns the button into a settings shortcut; an
	 * oversized source disables start; otherwise the note shows the archive path and start is
	 * enabled. Each branch re-sets the negative button because the space branch replaces its label
	 * and listener.
	 */
	private void updateButtons() {
		if (firstCheck == null || archiveFile == null)
			return;

		if (firstCheck.isChecked() && ResultAdapter.getInstance().checkedFiles < 1) {
			setNoteMessage(getContext().getString(R.string.zq), true, true, false);
			setNegativeButton(getContext().getString(R.string.ee), new StartCompressListener());
			setNegativeEnabled(false);
			return;
		}

		StatFs statFs = StorageUtils.createStatFs(StorageUtils.getExternalStoragePath());
		// Casting before multiplying keeps blocks times block size in 64-bit arithmetic. A missing
		// StatFs counts as zero free bytes, which makes usable space negative and always takes the
		// space branch.
		long freeBytes = statFs == null ? 0L : (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
		// 512 MiB is held back: with 2 GiB free, usable space is 1536 MiB, so a 1600 MiB source
		// fails this check.
		long reservedBytes = 512L * 1024L * 1024L;
		long minUsableBytes = freeBytes - reservedBytes;
		// With the first option on, only the checked results' size counts; otherwise the total
		// size does.
		long sourceSize = firstCheck.isChecked() ? ResultAdapter.getInstance().checkedSize : ResultAdapter.getInstance().totalSize;
		if (minUsableBytes < sourceSize) {
			setNoteMessage(getContext().getString(R.string.nt), true, true, false);
			setNegativeButton(getContext().getString(R.string.sm), new OpenSettingsListener());
			setNegativeEnabled(true);
			return;
		}

		// 1600 MiB is 1,677,721,600 bytes; a source of exactly that size is already rejected
		// because the comparison is <=.
		long maxZipSize = 1600L * 1024 * 1024;
		if (maxZipSize <= sourceSize) {
			setNoteMessage(FormatUtils.joinNonNull(getContext().getString(R.string.wt), FormatUtils.formatSizeSimple(maxZipSize), " "), true, true, false);
			setNegativeButton(getContext().getString(R.string.ee), new StartCompressListener());
			setNegativeEnabled(false);
			return;
		}

		setNoteMessage(archiveFile.getPath(), false, true, true);
		setNegativeButton(getContext().getString(R.string.ee), new StartCompressListener());
		setNegativeEnabled(true);
	}

	private final class OptionChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			updateButtons();
		}
	}

	private final class OpenSettingsListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Closes this dialog before asking the owner activity to show dialog id 136.
			UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
			UiUtils.showDialogSafe(getOwnerActivity(), 136);
		}
	}

	private final class StartCompressListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Removal comes first, so the dialog closes even when a missing checkbox stops the
			// task from starting.
			UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);

			if (firstCheck == null || secondCheck == null || thirdCheck == null)
				return;

			boolean includeImages = firstCheck.isChecked();
			boolean includeVideos = secondCheck.isChecked();
			boolean includeAudios = thirdCheck.isChecked();
			// Saved before launching so the next dialog restores the same choices.
			FinderPreferences.saveCompressOptions(getContext(), includeImages, includeVideos, includeAudios);

			// Runs on AsyncTask's shared thread pool rather than its default serial executor, so
			// it does not queue behind other serial tasks.
			new ZipTask(archiveFile, includeImages, includeVideos, includeAudios, Long.MAX_VALUE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
