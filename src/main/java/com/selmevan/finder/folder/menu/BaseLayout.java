/*
 * Base for LinearLayout views that need resource strings, toasts, dialogs and a way to post
 * messages. Dialogs are shown and removed through UiUtils, using the activity found by
 * getActivity. sendMessage posts to whatever Handler was handed in through setMainHandler, so that
 * setter must run before any message can be delivered.
 */
package com.selmevan.finder.folder.menu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

public abstract class BaseLayout extends LinearLayout {
    /**
     * Set only by setMainHandler; while it is null, sendMessage drops its message without error.
     */
    protected Handler mainHandler;

    public BaseLayout(Context context) {
        super(context);
    }

    public final String getString(int id) {
        Resources res = getResources();
        // Returns null instead of throwing when the view has no Resources.
        return res == null ? null : res.getString(id);
    }

    public final void sendMessage(int what, Object data) {
        // Copied to a local so the null check and the send use the same handler even if
        // setMainHandler runs in between.
        Handler handler = mainHandler;
        if (handler == null) {
            return;
        }
        // Taken from Android's shared message pool instead of being allocated.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = data;
        // A zero delay still queues the message, so it is handled later on the handler's own
        // thread, not inside this call.
        handler.sendMessageDelayed(msg, 0);
    }

    public final void showToast(int id, boolean isLong) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        UiUtils.showTip(context, context.getString(id), isLong);
    }

    public final void showToast(CharSequence text, boolean isLong) {
        Context context = getContext();
        // Empty text is dropped rather than shown as a blank tip.
        if (context == null || StringUtils.isEmpty(text)) {
            return;
        }
        UiUtils.showTip(context, text, isLong);
    }

    public final void showMessage(int messageType) {
        UiUtils.showDialogSafe(getActivity(), messageType);
    }

    public final void showLongMessage(int messageType) {
        // Removes, rather than shows, the dialog of this type; the tasks pair it with showMessage
        // on the same type to close what they opened.
        UiUtils.removeDialogSafe(getActivity(), messageType);
    }

    // Unwraps context wrappers until the hosting activity is found.
    public final Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Reached when the chain ends at a context that is not a wrapper; that context is returned
        // only if it is an Activity, otherwise null.
        return (context instanceof Activity) ? (Activity) context : null;
    }

    public final void setMainHandler(Handler handler) {
        mainHandler = handler;
    }
}
