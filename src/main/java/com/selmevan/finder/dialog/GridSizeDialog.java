/*
 * Lets the user set two seek bars before starting a search: one bar drives a percentage label, the
 * other a grid-count label. The labels refresh only through the bars' change listeners or the
 * reset button, so they change only when progress moves or on reset. Starting saves both progress
 * values, sets AppConfig.searchType to 251 and posts message 251 through the handler given to the
 * constructor.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.UiUtils;

public final class GridSizeDialog extends MessageDialog {

	private SeekBar sizeBar;
	private SeekBar gridBar;

	private TextView sizeLabel;
	private TextView gridLabel;

	public GridSizeDialog(Context context, Handler handler) {
		super(context, 131, handler);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.qv, null, false);

		TooltipBinder.bindLongClickTooltip(UiUtils.addImageButton(findViewById(R.id.vy), true, R.drawable.fy, R.string.ko, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset calls the update methods itself inside updateMessageVisibility, because a
				// bar already at its default fires no change.
				updateMessageVisibility();
			}
		}), true);

		sizeLabel = contentView.findViewById(R.id.wh);
		LongPressListener.attach(sizeLabel);
		gridLabel = contentView.findViewById(R.id.vh);
		LongPressListener.attach(gridLabel);

		sizeBar = contentView.findViewById(R.id.ah);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateHeader();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		gridBar = contentView.findViewById(R.id.mh);
		gridBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateButtons();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Restores the saved progress; if this moves a bar, its listener fills the matching label.
		FinderPreferences.loadSimilarityBars(context, sizeBar, gridBar);

		setTitle(context.getString(R.string.wb));
		setCustomContent(contentView);
		setNegativeButton(context.getString(R.string.te), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal comes before the null check, so the dialog closes even when nothing is
				// saved.
				UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);

				if (sizeBar == null || gridBar == null)
					return;

				FinderPreferences.saveSimilarImageSettings(getContext(), sizeBar.getProgress(), gridBar.getProgress());
				AppConfig.searchType = 251;
				postMessage(251, null);
			}
		});
		setPositiveButton(context.getString(R.string.fe), null);
	}

	private void updateHeader() {
		if (sizeLabel == null)
			return;

		// FinderPreferences.computeResultScore turns the bar's maximum and current progress into
		// the number shown after the zs text, as in "<text> 85 %".
		int similarity = FinderPreferences.computeResultScore(sizeBar.getMax(), sizeBar.getProgress());
		sizeLabel.setText(getContext().getString(R.string.zs) + ' ' + similarity + " %");
	}

	private void updateButtons() {
		if (gridLabel == null)
			return;

		// The label shows the square of the count and then the count twice: if tenTimesPowerOfTwo
		// returned 40, it would read "<text> 1600  40 x 40".
		int gridCount = FinderPreferences.tenTimesPowerOfTwo(gridBar.getProgress());
		gridLabel.setText(getContext().getString(R.string.pq) + ' ' + gridCount * gridCount + "  " + gridCount + " x " + gridCount);
	}

	private void updateMessageVisibility() {
		if (sizeBar == null || gridBar == null)
			return;

		// SeekBar reports a change only when progress differs, so the explicit calls below keep
		// the labels right when a bar was already at its default.
		sizeBar.setProgress(7);
		gridBar.setProgress(5);

		updateHeader();
		updateButtons();
	}
}
