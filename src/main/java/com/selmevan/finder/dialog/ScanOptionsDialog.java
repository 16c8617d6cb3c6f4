/*
 * Edits a filter made of two pairs of number inputs and eight checkbox options, then starts a
 * search. Saved preferences fill the inputs and boxes. Every checkbox shares one
 * VisibilityListener that calls updateButtons, which shows or hides the dependent third, fifth and
 * seventh rows and enables start (negative) only when a main option is on. updateHeader passes
 * both input pairs to UiUtils.setIntRange once after loading and again just before saving.
 * Starting saves everything, sets AppConfig.searchType to 359 and posts message 359 to the
 * constructor's handler.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.ui.widget.CheckToggleListener;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.UiUtils;

public final class ScanOptionsDialog extends MessageDialog {

	/**
	 * First/second and third/fourth are the two pairs given to UiUtils.setIntRange.
	 */
	private EditText firstInput;
	private EditText secondInput;
	private EditText thirdInput;
	private EditText fourthInput;

	private TextView firstLabel;
	private TextView secondLabel;
	private TextView thirdLabel;
	private TextView fourthLabel;

	/**
	 * Boxes two, four and six each control whether the row of the box that follows them is
	 * visible; boxes three, five and seven sit in those dependent rows.
	 */
	private CheckBox firstCheck;
	private CheckBox secondCheck;
	private CheckBox thirdCheck;
	private CheckBox fourthCheck;
	private CheckBox fifthCheck;
	private CheckBox sixthCheck;
	private CheckBox seventhCheck;
	private CheckBox eighthCheck;

	/**
	 * Rows are kept as fields so updateButtons can change their visibility; tapping a row toggles
	 * its box through CheckToggleListener.
	 */
	private View firstRow;
	private View secondRow;
	private View thirdRow;
	private View fourthRow;
	private View fifthRow;
	private View sixthRow;
	private View seventhRow;
	private View eighthRow;

	public ScanOptionsDialog(Context context, Handler handler) {
		super(context, 135, handler);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.pv, null, false);
		// One listener instance is shared by all eight boxes because every change needs the same
		// re-evaluation.
		CompoundButton.OnCheckedChangeListener updateListener = new VisibilityListener();

		TooltipBinder.bindLongClickTooltip(UiUtils.addImageButton(findViewById(R.id.vy), true, R.drawable.fy, R.string.ko, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateMessageVisibility();
				// setChecked notifies listeners only when a box's state changes, so updateButtons
				// runs again for boxes already at their defaults.
				updateButtons();
			}
		}), true);

		firstLabel = contentView.findViewById(R.id.rs);
		LongPressListener.attach(firstLabel);
		firstInput = contentView.findViewById(R.id.ns);
		UiUtils.addClearButton(firstInput);

		secondLabel = contentView.findViewById(R.id.us);
		LongPressListener.attach(secondLabel);
		secondInput = contentView.findViewById(R.id.os);
		UiUtils.addClearButton(secondInput);

		LongPressListener.attach(contentView.findViewById(R.id.ys));

		thirdLabel = contentView.findViewById(R.id.ls);
		LongPressListener.attach(thirdLabel);
		thirdInput = contentView.findViewById(R.id.qs);
		UiUtils.addClearButton(thirdInput);

		fourthLabel = contentView.findViewById(R.id.es);
		LongPressListener.attach(fourthLabel);
		fourthInput = contentView.findViewById(R.id.ws);
		UiUtils.addClearButton(fourthInput);

		LongPressListener.attach(contentView.findViewById(R.id.ss));

		firstCheck = contentView.findViewById(R.id.js);
		firstCheck.setOnCheckedChangeListener(updateListener);
		firstRow = contentView.findViewById(R.id.as);
		firstRow.setOnClickListener(new CheckToggleListener(firstCheck));
		LongPressListener.attach(firstRow);

		secondCheck = contentView.findViewById(R.id.xs);
		secondCheck.setOnCheckedChangeListener(updateListener);
		secondRow = contentView.findViewById(R.id.ms);
		secondRow.setOnClickListener(new CheckToggleListener(secondCheck));
		LongPressListener.attach(secondRow);

		thirdCheck = contentView.findViewById(R.id.ps);
		thirdCheck.setOnCheckedChangeListener(updateListener);
		thirdRow = contentView.findViewById(R.id.gs);
		thirdRow.setOnClickListener(new CheckToggleListener(thirdCheck));
		LongPressListener.attach(thirdRow);

		fourthCheck = contentView.findViewById(R.id.bh);
		fourthCheck.setOnCheckedChangeListener(updateListener);
		fourthRow = contentView.findViewById(R.id.kh);
		fourthRow.setOnClickListener(new CheckToggleListener(fourthCheck));
		LongPressListener.attach(fourthRow);

		fifthCheck = contentView.findViewById(R.id.nh);
		fifthCheck.setOnCheckedChangeListener(updateListener);
		fifthRow = contentView.findViewById(R.id.yh);
		fifthRow.setOnClickListener(new CheckToggleListener(fifthCheck));
		LongPressListener.attach(fifthRow);

		sixthCheck = contentView.findViewById(R.id.uh);
		sixthCheck.setOnCheckedChangeListener(updateListener);
		sixthRow = contentView.findViewById(R.id.zh);
		sixthRow.setOnClickListener(new CheckToggleListener(sixthCheck));
		LongPressListener.attach(sixthRow);

		seventhCheck = contentView.findViewById(R.id.hh);
		seventhCheck.setOnCheckedChangeListener(updateListener);
		seventhRow = contentView.findViewById(R.id.sh);
		seventhRow.setOnClickListener(new CheckToggleListener(seventhCheck));
		LongPressListener.attach(seventhRow);

		eighthCheck = contentView.findViewById(R.id.eh);
		eighthCheck.setOnCheckedChangeListener(updateListener);
		eighthRow = contentView.findViewById(R.id.ch);
		eighthRow.setOnClickListener(new CheckToggleListener(eighthCheck));
		LongPressListener.attach(eighthRow);

		// With the listeners already attached, any box state this changes re-runs updateButtons;
		// the two calls after it cover boxes left unchanged and apply setIntRange to the loaded
		// text.
		FinderPreferences.loadResolutionFilter(context, firstInput, secondInput, thirdInput, fourthInput, firstCheck, secondCheck, thirdCheck, fourthCheck, fifthCheck, sixthCheck, seventhCheck, eighthCheck);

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

				if (firstInput == null || secondInput == null || thirdInput == null || fourthInput == null || firstCheck == null || secondCheck == null || thirdCheck == null || fourthCheck == null || fifthCheck == null || sixthCheck == null || seventhCheck == null || eighthCheck == null)
					return;

				// Saving reads the input text only after setIntRange has run on both pairs.
				updateHeader();

				FinderPreferences.saveResolutionFilter(getContext(), firstInput.getText().toString(), secondInput.getText().toString(), thirdInput.getText().toString(), fourthInput.getText().toString(), firstCheck.isChecked(), secondCheck.isChecked(), thirdCheck.isChecked(), fourthCheck.isChecked(), fifthCheck.isChecked(), sixthCheck.isChecked(), seventhCheck.isChecked(), eighthCheck.isChecked());
				AppConfig.searchType = 359;
				postMessage(359, null);
			}
		});
		setPositiveButton(context.getString(R.string.fe), null);
		UiUtils.setSelectionSafe(firstInput, -1, -1);
	}

	private void updateHeader() {
		UiUtils.setIntRange(firstInput, secondInput);
		UiUtils.setIntRange(thirdInput, fourthInput);
	}

	private void updateButtons() {
		// Only the fields this method reads are checked here.
		if (firstCheck == null || secondCheck == null || thirdRow == null || fourthCheck == null || fifthRow == null || sixthCheck == null || seventhRow == null || eighthCheck == null)
			return;

		// Hiding a dependent row does not change its box; that box's state is still saved when
		// starting.
		thirdRow.setVisibility(secondCheck.isChecked() ? View.VISIBLE : View.GONE);
		fifthRow.setVisibility(fourthCheck.isChecked() ? View.VISIBLE : View.GONE);
		seventhRow.setVisibility(sixthCheck.isChecked() ? View.VISIBLE : View.GONE);

		// Boxes three, five and seven are left out: if only box three is on, start stays disabled.
		setNegativeEnabled(firstCheck.isChecked() || secondCheck.isChecked() || fourthCheck.isChecked() || sixthCheck.isChecked() || eighthCheck.isChecked());
	}

	private void updateMessageVisibility() {
		if (firstInput == null || secondInput == null || thirdInput == null || fourthInput == null || firstCheck == null || secondCheck == null || thirdCheck == null || fourthCheck == null || fifthCheck == null || sixthCheck == null || seventhCheck == null || eighthCheck == null)
			return;

		// Both input pairs get 768 and 5120.
		firstInput.setText("768");
		secondInput.setText("5120");
		thirdInput.setText("768");
		fourthInput.setText("5120");

		// Main options one, two, four, six and eight go on and dependent three, five and seven go
		// off, which leaves start enabled and all three dependent rows visible.
		firstCheck.setChecked(true);
		secondCheck.setChecked(true);
		thirdCheck.setChecked(false);
		fourthCheck.setChecked(true);
		fifthCheck.setChecked(false);
		sixthCheck.setChecked(true);
		seventhCheck.setChecked(false);
		eighthCheck.setChecked(true);
	}

	/**
	 * Ignores which box changed and its new state; any change re-runs updateButtons.
	 */
	private final class VisibilityListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			updateButtons();
		}
	}
}
