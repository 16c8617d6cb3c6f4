/*
 * Builds an information dialog from caller-supplied text: four messages fill the labels of the zv
 * layout, clipboardMessage becomes the note, and the title comes from titleRes. The negative
 * button runs the caller's cancelListener, and the positive button is given no listener. The
 * caller also chooses the request code.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selmevan.finder.R;
import com.selmevan.finder.util.LongPressListener;

public final class MessageDialog2 extends MessageDialog {

	public MessageDialog2(Context context, int requestCode, boolean safeMode, int titleRes, CharSequence ellipseMessage, CharSequence namePatternMessage, CharSequence minLengthMessage, CharSequence maxLengthMessage, CharSequence clipboardMessage, View.OnClickListener cancelListener) {
		super(context, requestCode, null);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.zv, null, false);
		TextView mentionLabel = contentView.findViewById(R.id.ey);
		mentionLabel.setText(ellipseMessage);
		LongPressListener.attach(mentionLabel);
		TextView allowedLabel = contentView.findViewById(R.id.ie);
		allowedLabel.setText(namePatternMessage);
		// For the second to fourth messages, the long-press listener goes on separate views (ee,
		// je, xe), not on the TextViews that hold the text.
		LongPressListener.attach(contentView.findViewById(R.id.ee));
		TextView lengthLabel = contentView.findViewById(R.id.ve);
		lengthLabel.setText(minLengthMessage);
		LongPressListener.attach(contentView.findViewById(R.id.je));
		TextView maxLengthLabel = contentView.findViewById(R.id.ge);
		maxLengthLabel.setText(maxLengthMessage);
		LongPressListener.attach(contentView.findViewById(R.id.xe));

		setTitle(context.getString(titleRes));
		// The note is built with the same flag pattern for every caller; only its text varies.
		setNoteMessage(clipboardMessage, true, false, false);
		setCustomContent(contentView);
		setNegativeButton(context.getString(R.string.de), cancelListener);
		setPositiveButton(context.getString(R.string.ge), null);
	}
}
