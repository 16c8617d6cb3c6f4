/*
 * Shows an about box inside a TitledDialog. The constructor hands the base class a layout, a title
 * string and the transition, and populateContent then fills in the views. Four views share one
 * click listener, which maps three of their ids to IntentHelper calls. Two text views receive the
 * app name with its version and a fixed notice string.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.selmevan.finder.R;
import com.selmevan.finder.util.IntentHelper;
import com.selmevan.finder.util.LongPressListener;

public final class AboutDialog2 extends TitledDialog {

    public AboutDialog2(Context context, int transition) {
        super(context, R.layout.wv, context.getString(R.string.at), transition, null);
    }

    @Override
    public final void populateContent(Context context) {
        // Without a context there is nothing to read strings or package data from, so the views
        // stay as the layout built them.
        if (context == null) return;
        // One listener instance serves all four views and tells them apart by view id in onClick.
        LinkClickListener clickListener = new LinkClickListener();
        View button = findViewById(R.id.bv);
        LongPressListener.attach(button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.zv);
        LongPressListener.attach(button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.lv);
        LongPressListener.attach(button);
        button.setOnClickListener(clickListener);
        button = findViewById(R.id.ev);
        LongPressListener.attach(button);
        button.setOnClickListener(clickListener);
        // If the package lookup returns null the version falls back to an empty string, so the
        // first text view then ends in " v".
        PackageInfo packageInfo = IntentHelper.getPackageInfo2(context, context.getPackageName());
        final String appName = context.getString(R.string.p);
        final String appVer = packageInfo == null ? "" : packageInfo.versionName;
        // The notice is built from char and string literals joined with +. Because the second
        // operand is a String, the whole expression is one String concatenation rather than char
        // arithmetic.
        final String yearOrHost = 'C' +
                "opyright " +
                '\u00a9' +
                ' ' +
                '2' +
                '0' +
                '1' +
                '1' +
                '-' +
                '2' +
                '0' +
                '2' +
                '2' +
                ' ' +
                'A' +
                'l' +
                'e' +
                'x' +
                ' ' +
                'M' +
                'o' +
                'r' +
                'g' +
                'a' +
                'n';
        TextView textView = findViewById(R.id.yv);
        textView.setText(appName + " " + 'v' + appVer);
        textView = findViewById(R.id.ov);
        textView.setText(yearOrHost);
    }

    /**
     * The listener is an inner class rather than a static one, so getContext() resolves on the
     * enclosing dialog.
     */
    private final class LinkClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            if (view == null) return;
            final int viewId = view.getId();
            switch (viewId) {
                case R.id.bv:
                    IntentHelper.openOwnStoreListing(getContext());
                    break;
                case R.id.ev:
                    IntentHelper.openDeveloperStore(getContext());
                    break;
                case R.id.zv:
                    IntentHelper.openFacebookPage(getContext());
                    break;
                // The lv view is registered with this listener but has no case of its own, so its
                // clicks end here.
                default:
                    break;
            }
        }
    }
}
