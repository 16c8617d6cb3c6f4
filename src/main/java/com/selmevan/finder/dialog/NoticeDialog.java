/*
 * Shows a two-line notice with a note built by RootDocumentManager and offers two actions. The
 * negative button calls IntentHelper.openDocumentTree for the owner activity and falls back to
 * closing the dialog with a tip. The positive button closes the dialog and clears the PendingTask
 * singleton's task.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selmevan.finder.R;
import com.selmevan.finder.adapter.PendingTask;
import com.selmevan.finder.adapter.RootDocumentManager;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.IntentHelper;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.UiUtils;

public final class NoticeDialog extends MessageDialog {

	public NoticeDialog(Context context) {
		super(context, 273, null);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.hv, null, false);
		TextView contentText = contentView.findViewById(R.id.ey);
		LongPressListener.attach(contentText);
		// FormatUtils.joinLines combines the df and ef strings into the single text shown.
		contentText.setText(FormatUtils.joinLines(new CharSequence[]{context.getString(R.string.df), context.getString(R.string.ef)}));

		setTitle(context.getString(R.string.mf));
		setCustomContent(contentView);
		// The note text is computed once here, when the dialog is built.
		setNoteMessage(RootDocumentManager.getInstance().buildLabel(context), false, false, false);
		setNegativeButton(context.getString(R.string.se), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the call returns true, the dialog stays open and nothing else happens; the
				// dialog is removed and a tip shown only when it returns false.
				if (IntentHelper.openDocumentTree(getOwnerActivity()))
					return;

				UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);
				UiUtils.showTip(getContext(), getContext().getString(R.string.cu), true);
			}
		});
		setPositiveButton(context.getString(R.string.fe), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);

				// The task is set to null after the dialog is removed, so declining leaves no
				// pending task set.
				PendingTask.getInstance().setTask(null);
			}
		});
	}
}
