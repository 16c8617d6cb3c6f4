package com.selmevan.finder.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.selmevan.finder.R;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.dialog.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileShareHelper {
	/**
	 * Set by whichever builder the action code selects. recommendedIntent is the same object as
	 * plainIntent unless the content-URI branch runs, and an unknown code leaves both null.
	 */
	private Intent plainIntent, recommendedIntent;
	/**
	 * Read from preferences in showShareOrOpen; shareOrOpenChecked also sets the initial state of
	 * the dialog's checkbox.
	 */
	private boolean shareOrOpenChecked, recommendedChecked;

	private FileShareHelper(Context context, int action, File file, String contentType, FolderEntry entries) {
		dispatch(context, action, file, contentType, entries);
	}

	/**
	 * Takes one file per SizedEntry child that has a non-blank parentPath and name; with
	 * checkCaptured, only checked entries count. Both URI lists are filled in the same loop, so
	 * they hold the same files in the same order.
	 */
	private final void buildMultipleShare(Context context, FolderEntry parent, boolean checkCaptured) {
		if (parent == null) return;
		ArrayList<Uri> uriRecord = new ArrayList<Uri>(2), uriRecord2 = new ArrayList<Uri>(2);

		for (Object e: parent) {
			if (e instanceof SizedEntry == false) continue;
			SizedEntry item = (SizedEntry) e;
			if (StringUtils.isBlank(item.parentPath) || StringUtils.isBlank(item.name)) continue;
			if (checkCaptured && item.isChecked() == false) continue;
			File file = new File(item.parentPath, item.name);
			uriRecord.add(Uri.fromFile(file));

			// FileProvider.getUriForFile throws IllegalArgumentException when the file lies
			// outside the provider's configured paths. The authority must match the provider
			// declared for this package.
			if (context != null && IntentHelper.isAboveApi28())
				uriRecord2.add(FileProvider.getUriForFile(context, context.getPackageName() + ".share.provider", file));
		}
		plainIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		plainIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriRecord);
		plainIntent.setType("*/*");
		recommendedIntent = plainIntent;

		if (context != null && IntentHelper.isAboveApi28()) {
			recommendedIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			recommendedIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriRecord2);
			recommendedIntent.setType("*/*");
			recommendedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// Grants read access on every content URI to each package that can handle the intent,
			// in addition to the flag set on the intent itself.
			List<ResolveInfo> pairs = IntentHelper.queryActivities(context, null, recommendedIntent);
			if (pairs != null) {
				for (ResolveInfo info: pairs) {
					if (info == null || info.activityInfo == null) continue;
					for (Uri uri: uriRecord2) {
						if (uri == null) continue;
						context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}
			}
			// The chooser title is the file count; for example, three files give "3".
			recommendedIntent = Intent.createChooser(recommendedIntent, Integer.toString(uriRecord2.size()));
		}
	}

	private final void buildSingleView(Context context, File file, String contentType) {
		if (file == null) return;
		Uri uri = Uri.fromFile(file);
		plainIntent = new Intent(Intent.ACTION_VIEW);
		if ("*/*".equals(plainIntent.getType())) plainIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		plainIntent.putExtra(Intent.EXTRA_STREAM, uri);
		plainIntent.setDataAndType(uri, contentType == null ? "*/*" : contentType);
		recommendedIntent = plainIntent;

		if (context != null && IntentHelper.isAboveApi28()) {
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".share.provider", file);

			recommendedIntent = new Intent(Intent.ACTION_VIEW);
			if ("*/*".equals(recommendedIntent.getType())) recommendedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			recommendedIntent.putExtra(Intent.EXTRA_STREAM, uri);
			recommendedIntent.setDataAndType(uri, contentType == null ? "*/*" : contentType);
			recommendedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			List<ResolveInfo> pairs = IntentHelper.queryActivities(context, null, recommendedIntent);
			if (pairs != null) {
				for (ResolveInfo info: pairs) {
					if (info == null || info.activityInfo == null) continue;
					context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			// The chooser is titled with the last path segment of the content URI.
			recommendedIntent = Intent.createChooser(recommendedIntent, uri.getLastPathSegment());
		}
	}

	/**
	 * Follows the same two-variant scheme as buildSingleView, but uses ACTION_SEND and carries the
	 * URI only as EXTRA_STREAM.
	 */
	private final void buildSingleShare(Context context, File file, String contentType) {
		if (file == null) return;
		Uri uri = Uri.fromFile(file);
		plainIntent = new Intent(Intent.ACTION_SEND);
		plainIntent.putExtra(Intent.EXTRA_STREAM, uri);
		plainIntent.setType(contentType == null ? "*/*" : contentType);
		recommendedIntent = plainIntent;

		if (context != null && IntentHelper.isAboveApi28()) {
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".share.provider", file);

			recommendedIntent = new Intent(Intent.ACTION_SEND);
			recommendedIntent.putExtra(Intent.EXTRA_STREAM, uri);
			recommendedIntent.setType(contentType == null ? "*/*" : contentType);
			recommendedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			List<ResolveInfo> pairs = IntentHelper.queryActivities(context, null, recommendedIntent);
			if (pairs != null) {
				for (ResolveInfo info: pairs) {
					if (info == null || info.activityInfo == null) continue;
					context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			recommendedIntent = Intent.createChooser(recommendedIntent, uri.getLastPathSegment());
		}
	}

	/**
	 * Code 101 views one file, 102 shares one file, 201 shares every entry of captures, and 202
	 * shares only the checked entries; any other code builds nothing.
	 */
	private final void dispatch(Context context, int current, File file, String contentType, FolderEntry captures) {
		switch (current) {
		case 101:
			buildSingleView(context, file, contentType);
			break;

		case 102:
			buildSingleShare(context, file, contentType);
			break;

		case 201:
			buildMultipleShare(context, captures, false);
			break;

		case 202:
			buildMultipleShare(context, captures, true);
		}
	}

	/**
	 * Both preferences default to true, so the first call shows the dialog. The method returns
	 * true as soon as the dialog is shown, whatever the user picks later; otherwise it returns the
	 * result of IntentHelper.startSafely.
	 */
	public static boolean showShareOrOpen(Context context, int action, File file, String contentType, FolderEntry collection) {
		FileShareHelper sh = new FileShareHelper(context, action, file, contentType, collection);

		// In this case both fields hold the plain intent, because the recommended branch never
		// ran.
		if (context == null || IntentHelper.isAboveApi28() == false)
			return IntentHelper.startSafely(context, sh.plainIntent);

		SharedPreferences sp = context.getSharedPreferences("perferences", Context.MODE_PRIVATE);
		sh.shareOrOpenChecked = sp.getBoolean("PERFERENCES_CHECKED_SHARE_OR_OPEN", true);
		sh.recommendedChecked = sp.getBoolean("PERFERENCES_CHECKED_SHARE_OR_OPEN_RECOMMENDED", true);

		if (sh.shareOrOpenChecked) {
			new ShareOrOpenDialog(context, sh).show();
			return true;
		}
		// The dialog is skipped only after the user unchecked its box; the variant picked last is
		// then started directly.
		return IntentHelper.startSafely(context, sh.recommendedChecked ? sh.recommendedIntent: sh.plainIntent);
	}

	/**
	 * The negative button starts the recommended intent and the positive button the plain one.
	 * Each first saves the checkbox state and which variant was chosen.
	 */
	private static class ShareOrOpenDialog extends MessageDialog {
		private CheckBox box;
		private final FileShareHelper helper;

		public ShareOrOpenDialog(Context context, FileShareHelper helper) {
			super(context, -1, null);
			this.helper = helper;
			setTitle(context.getString(R.string.bt));
			setCustomContent(initViews(context));
			setNegativeButton(context.getString(R.string.gt), new RecommendedClickListener());
			setPositiveButton(context.getString(R.string.rt), new PlainClickListener());
		}

		/**
		 * Returns null and leaves box unset when the context, helper or resources are missing;
		 * both listeners then return without dismissing or starting anything. The padding values
		 * are raw pixels.
		 */
		private final View initViews(Context context) {
			if (context == null || helper == null) return null;
			Resources res = context.getResources();
			if (res == null) return null;

			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(30, 30, 30, 30);
			TextView message = new TextView(context);
			message.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			message.setText(R.string.mt);
			message.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.wd));
			message.setPadding(0, 60, 0, 60);
			root.addView(message, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			LinearLayout checkRoot = new LinearLayout(context);
			checkRoot.setOrientation(LinearLayout.HORIZONTAL);
			checkRoot.setGravity(Gravity.CENTER_VERTICAL);
			checkRoot.setPadding(0, 10, 0, 10);
			root.addView(checkRoot, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			TextView checkText = new TextView(context);
			checkText.setSingleLine();
			checkText.setMaxLines(1);
			checkText.setText(R.string.ci);
			checkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.wd));
			checkRoot.addView(checkText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

			box = new CheckBox(context);
			// The box always starts checked, since the dialog is only shown while
			// shareOrOpenChecked is true.
			box.setChecked(helper.shareOrOpenChecked);
			checkRoot.addView(box, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f));
			return root;
		}

		private final static void saveChecks(Context context, boolean checked, boolean recommended) {
			if (context == null) return;
			SharedPreferences.Editor e = context.getSharedPreferences("perferences", Context.MODE_PRIVATE).edit();

			e.putBoolean("PERFERENCES_CHECKED_SHARE_OR_OPEN", checked);
			e.putBoolean("PERFERENCES_CHECKED_SHARE_OR_OPEN_RECOMMENDED", recommended);
			// commit writes synchronously, so the choice is stored before the intent starts.
			e.commit();
		}

		private final class PlainClickListener implements View.OnClickListener {
			@Override
			public final void onClick(View v) {
				Context context = getContext();
				if (context == null || box == null || helper == null) return;
				saveChecks(context, box.isChecked(), false);
				dismiss();
				IntentHelper.startSafely(context, helper.plainIntent);
			}
		}

		private final class RecommendedClickListener implements View.OnClickListener {
			@Override
			public final void onClick(View v) {
				Context context = getContext();
				if (context == null || box == null || helper == null) return;
				saveChecks(context, box.isChecked(), true);
				dismiss();
				IntentHelper.startSafely(context, helper.recommendedIntent);
			}
		}
	}
}
