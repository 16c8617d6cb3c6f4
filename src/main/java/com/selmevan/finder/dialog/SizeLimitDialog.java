/*
 * Edits six number inputs, grouped as three pairs, then starts a search. The first two inputs each
 * carry a LabelWatcher. The watcher appends a clock-formatted reading of the typed number to the
 * label, or shows the plain label text when the number is not non-negative. updateHeader passes
 * each pair to UiUtils.setIntRange after loading and again before saving, and the start button is
 * always enabled. Starting saves the six texts, sets AppConfig.searchType to 356 and posts message
 * 356 to the constructor's handler.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

public final class SizeLimitDialog extends MessageDialog {

	/**
	 * The pairs are first/second, third/fourth and fifth/sixth, matching the setIntRange calls in
	 * updateHeader.
	 */
	private EditText firstInput;
	private EditText secondInput;
	private EditText thirdInput;
	private EditText fourthInput;
	private EditText fifthInput;
	private EditText sixthInput;

	private TextView firstLabel;
	private TextView secondLabel;
	private TextView thirdLabel;
	private TextView fourthLabel;
	private TextView fifthLabel;
	private TextView sixthLabel;

	public SizeLimitDialog(Context context, Handler handler) {
		super(context, 134, handler);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.dv, null, false);

		TooltipBinder.bindLongClickTooltip(UiUtils.addImageButton(findViewById(R.id.vy), true, R.drawable.fy, R.string.ko, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateMessageVisibility();
				updateButtons();
			}
		}), true);

		firstLabel = contentView.findViewById(R.id.qo);
		LongPressListener.attach(firstLabel);
		firstInput = contentView.findViewById(R.id.eo);
		UiUtils.addClearButton(firstInput);
		// The watcher is added before loadVideoDurationFilter, so if loading sets this text, the
		// label is refreshed from it at once.
		firstInput.addTextChangedListener(new LabelWatcher(firstLabel, context.getString(R.string.kk)));

		secondLabel = contentView.findViewById(R.id.io);
		LongPressListener.attach(secondLabel);
		secondInput = contentView.findViewById(R.id.jo);
		UiUtils.addClearButton(secondInput);
		secondInput.addTextChangedListener(new LabelWatcher(secondLabel, context.getString(R.string.ik)));

		LongPressListener.attach(contentView.findViewById(R.id.lo));

		thirdLabel = contentView.findViewById(R.id.rs);
		LongPressListener.attach(thirdLabel);
		thirdInput = contentView.findViewById(R.id.ns);
		UiUtils.addClearButton(thirdInput);

		fourthLabel = contentView.findViewById(R.id.us);
		LongPressListener.attach(fourthLabel);
		fourthInput = contentView.findViewById(R.id.os);
		UiUtils.addClearButton(fourthInput);

		LongPressListener.attach(contentView.findViewById(R.id.ys));

		fifthLabel = contentView.findViewById(R.id.ls);
		LongPressListener.attach(fifthLabel);
		fifthInput = contentView.findViewById(R.id.qs);
		UiUtils.addClearButton(fifthInput);

		sixthLabel = contentView.findViewById(R.id.es);
		LongPressListener.attach(sixthLabel);
		sixthInput = contentView.findViewById(R.id.ws);
		UiUtils.addClearButton(sixthInput);

		LongPressListener.attach(contentView.findViewById(R.id.ss));

		FinderPreferences.loadVideoDurationFilter(context, firstInput, secondInput, thirdInput, fourthInput, fifthInput, sixthInput);

		// updateButtons only enables start; updateHeader then applies setIntRange to the three
		// loaded pairs.
		updateButtons();
		updateHeader();

		setTitle(context.getString(R.string.wb));
		setCustomContent(contentView);
		setNegativeButton(context.getString(R.string.te), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal comes before the null check, so the dialog closes even when nothing is
				// saved.
				UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);

				if (firstInput == null || secondInput == null || thirdInput == null || fourthInput == null || fifthInput == null || sixthInput == null)
					return;

				// Saving reads the text only after setIntRange has run on all three pairs.
				updateHeader();

				FinderPreferences.saveVideoDurationFilter(getContext(), firstInput.getText().toString(), secondInput.getText().toString(), thirdInput.getText().toString(), fourthInput.getText().toString(), fifthInput.getText().toString(), sixthInput.getText().toString());
				AppConfig.searchType = 356;
				postMessage(356, null);
			}
		});
		setPositiveButton(context.getString(R.string.fe), null);
		UiUtils.setSelectionSafe(firstInput, -1, -1);
	}

	private void updateHeader() {
		UiUtils.setIntRange(firstInput, secondInput);
		UiUtils.setIntRange(thirdInput, fourthInput);
		UiUtils.setIntRange(fifthInput, sixthInput);
	}

	/**
	 * Parsing passes -1 as the fallback, so empty, non-numeric or negative input such as "-5"
	 * shows fallbackText alone. For "10800" the label becomes fallbackText, a space, then
	 * FormatUtils.formatClock(10800).
	 */
	private void updateLabel(TextView label, Editable input, String fallbackText) {
		if (label == null || input == null)
			return;

		long seconds = StringUtils.parseLong(input.toString(), -1);
		label.setText(seconds >= 0 ? FormatUtils.joinNonNull(fallbackText, FormatUtils.formatClock(seconds), " ") : fallbackText);
	}

	private void updateButtons() {
		// No input state disables starting here; whatever text the fields hold is accepted.
		setNegativeEnabled(true);
	}

	private void updateMessageVisibility() {
		if (firstInput == null || secondInput == null || thirdInput == null || fourthInput == null || fifthInput == null || sixthInput == null)
			return;

		// The first pair gets 10 and 10800, the other two pairs 128 and 4096. setText fires the
		// watchers, so the first two labels update as well.
		firstInput.setText("10");
		secondInput.setText("10800");
		thirdInput.setText("128");
		fourthInput.setText("4096");
		fifthInput.setText("128");
		sixthInput.setText("4096");
	}

	/**
	 * Holds one label and its base text. Only afterTextChanged acts, reading the final Editable
	 * after each edit.
	 */
	private final class LabelWatcher implements TextWatcher {

		private final TextView label;
		private final String fallbackText;

		private LabelWatcher(TextView label, String fallbackText) {
			this.label = label;
			this.fallbackText = fallbackText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			updateLabel(label, s, fallbackText);
		}
	}
}
