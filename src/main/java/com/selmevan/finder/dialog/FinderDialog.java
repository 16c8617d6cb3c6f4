package com.selmevan.finder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.selmevan.finder.util.UiUtils;

/**
 * A themed dialog carrying a request code and an optional result handler.
 *
 * <p>Centralises the behaviour shared by the app's dialogs: result delivery,
 * key filtering and releasing the request code on dismissal.
 */
public class FinderDialog extends Dialog {

    /** Request code identifying this dialog instance. */
    protected final int requestCode;
    /** Receives {@link #postMessage(int, Object) posted} results, if any. */
    protected final Handler handler;

    /**
     * Dialogs are cancelable by the back key but not by a touch outside, so taps that miss the
     * dialog never discard it.
     */
    public FinderDialog(final Context context, final int theme, final int requestCode,
                        final Handler handler) {
        super(context, theme);
        setTitle(null);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        this.requestCode = requestCode;
        this.handler = handler;
    }

    /**
     * Dismisses the dialog, releasing its request code with the owner activity.
     */
    @Override
    public void cancel() {
        // The request code is released with the owner activity before the dialog itself is
        // cancelled. Subclasses that persist state in cancel() must do so before calling
        // super.cancel().
        UiUtils.removeDialogSafe(getOwnerActivity(), requestCode);

        super.cancel();
    }

    /** Sends {@code message} with {@code msgCode} to {@link #handler}, if one was supplied. */
    public final void postMessage(final int msgCode, final Object message) {
        if (handler == null) {
            return;
        }

        // Message.obtain() takes the message from the shared pool instead of allocating a new one.
        final Message msg = Message.obtain();
        msg.what = msgCode;
        msg.obj = message;
        // A zero delay queues the result on the handler's looper. The receiver runs later, never
        // inside this call.
        handler.sendMessageDelayed(msg, 0);
    }

    /** Cancels the dialog when clicked. */
    public final class CancelClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes blocked keys, so the base dialog never acts on them.
        if (UiUtils.isSearchKey(keyCode)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
