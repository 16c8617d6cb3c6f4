/*
 * Edits five text fields of a filter setting that FinderPreferences loads and saves. Two fields
 * have watchers that rewrite their labels as text changes, appending a clock rendering of the
 * number typed. A header image button resets the fields to defaults; the negative button closes
 * the dialog, stores all five raw strings, sets AppConfig.searchType to 355 and posts message 355.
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

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.R;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

public final class SettingsDialog extends MessageDialog {
	private EditText intervalInput;
	private EditText limitInput;
	private EditText minSizeInput;
	private EditText maxSizeInput;
	private EditText maxCountInput;
	private TextView intervalLabel;
	private TextView limitLabel;
	
	public SettingsDialog(Context context, final Handler listener) {
		super(context, 133, listener);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.ov, null, false);
		// Looked up in the dialog's own view tree, not in content, which is attached only later by
		// setCustomContent.
		View parent = findViewById(R.id.vy);
		View imageButton = UiUtils.addImageButton(parent, true, R.drawable.fy, R.string.ko, new View.OnClickListener() {
			public final void onClick(View v) {
				// Defaults are restored first, then the negative button is re-enabled.
				SettingsDialog.this.updateMessageVisibility();
				SettingsDialog.this.updateButtons();
			}
		});
		TooltipBinder.bindLongClickTooltip(imageButton, true);
		
		intervalLabel = content.findViewById(R.id.qo);
		LongPressListener.attach(intervalLabel);
		intervalInput = content.findViewById(R.id.eo);
		UiUtils.addClearButton(intervalInput);
		intervalInput.addTextChangedListener(new SizeWatcher(intervalLabel, context.getString(R.string.kk)));
		
		limitLabel = content.findViewById(R.id.io);
		LongPressListener.attach(limitLabel);
		limitInput = content.findViewById(R.id.jo);
		UiUtils.addClearButton(limitInput);
		limitInput.addTextChangedListener(new SizeWatcher(limitLabel, context.getString(R.string.ik)));
		
		LongPressListener.attach(content.findViewById(R.id.lo));
		minSizeInput = content.findViewById(R.id.mo);
		UiUtils.addClearButton(minSizeInput);
		
		LongPressListener.attach(content.findViewById(R.id.vo));
		maxSizeInput = content.findViewById(R.id.fo);
		UiUtils.addClearButton(maxSizeInput);
		LongPressListener.attach(content.findViewById(R.id.go));
		
		maxCountInput = content.findViewById(R.id.ts);
		UiUtils.addClearButton(maxCountInput);
		LongPressListener.attach(content.findViewById(R.id.po));
		
		// The watchers are attached before this load fills the fields, so loaded values update the
		// two labels at once.
		FinderPreferences.loadAudioDurationFilter(context, intervalInput,
			limitInput, minSizeInput, maxSizeInput, maxCountInput);
		updateButtons();
		updateHeader();
		
		this.setTitle(context.getString(R.string.wb));
		this.setCustomContent(content);
		this.setNegativeButton(context.getString(R.string.te), new View.OnClickListener() {
			public final void onClick(View v) {
				// The dialog is removed before the null check, so it closes even when nothing is
				// saved.
				UiUtils.removeDialogSafe(SettingsDialog.this.getOwnerActivity(), requestCode);
				if (intervalInput == null || limitInput == null || minSizeInput == null ||
					maxSizeInput == null || maxCountInput == null)
					return;
				
				updateHeader();
				// The raw text is stored without parsing here; an empty field is saved as an empty
				// string.
				FinderPreferences.saveAudioDurationFilter(SettingsDialog.this.getContext(), intervalInput.getText().toString(),
					limitInput.getText().toString(), minSizeInput.getText().toString(), maxSizeInput.getText().toString(),
					maxCountInput.getText().toString());
				// searchType is set before the message is posted, so whatever handles 355 sees the
				// new value.
				AppConfig.searchType = 355;
				SettingsDialog.this.postMessage(355, null);
			}
		});
		// The positive button gets no listener of its own here.
		this.setPositiveButton(context.getString(R.string.fe), null);
		UiUtils.setSelectionSafe(intervalInput, -1, -1);
	}
	private final void updateHeader() {
		UiUtils.setIntRange(intervalInput, limitInput);
	}
	private final void updateHint(TextView view, Editable s, String label) {
		if (view == null || s == null)
			return;
		// If parsing fails the default -1 is used, and any value below zero leaves the bare label;
		// 90 shows the label, a space and formatClock(90).
		long value = StringUtils.parseLongOrDefault(s.toString(), -1);
		view.setText((value < 0) ? label :
			FormatUtils.joinNonNull(label, FormatUtils.formatClock(value), " "));
	}
	private final void updateButtons() {
		this.setNegativeEnabled(true);
	}
	private final void updateMessageVisibility() {
		if (intervalInput == null || limitInput == null || minSizeInput == null ||
			maxSizeInput == null || maxCountInput == null)
			return;
		
		// Interval becomes 10 and limit 10800, the other three are cleared; the watchers then
		// relabel the first two.
		intervalInput.setText("10");
		limitInput.setText("10800");
		minSizeInput.setText(null);
		maxSizeInput.setText(null);
		maxCountInput.setText(null);
	}
	private final class SizeWatcher implements TextWatcher {
		private final TextView label;
		private final String hint;
		
		private SizeWatcher(TextView label, String hint) {
			this.label = label;
			this.hint = hint;
		}
		
		/**
		 * Runs after every edit, including the setText calls from reset and loading.
		 */
		public final void afterTextChanged(Editable editable) {
			updateHint(label, editable, hint);
		}
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public final void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
}
