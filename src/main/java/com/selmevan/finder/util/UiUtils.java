/*
 * Static helpers for the app's Android UI: key-code checks, resource reads with fallbacks, popup
 * and tip widths from screen size, dialog construction, a clear button for text fields, highlight
 * spans, clipboard and selection handling, notifications, soft-keyboard control and an exit
 * animation. The class holds no fields, so every method works only on its arguments and system
 * services. Width math flows from fillDisplayMetrics into computePopupWidth and computeMaxWidth,
 * and showTip uses computeMaxWidth to size its overlay. addClearButton wires focus and text
 * listeners that all funnel into updateClearButtonVisibility. setSelectionSafe calls showKeyboard
 * before it moves the caret.
 */
package com.selmevan.finder.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.data.entry.MenuItem;
import com.selmevan.finder.filter2.BaseFilter;
import com.selmevan.finder.dialog.FinderDialog;
import com.selmevan.finder.dialog.MessageDialog;
import com.selmevan.finder.ui.task.PopupList;
import com.selmevan.finder.ui.task.ToastOverlay;

import java.util.ArrayList;

/**
 * 与用户界面操作有关的实用工具类。
 */
public final class UiUtils {

    // 按键判断与资源读取
    // ===========================================================================================

    public static boolean isMenuKey(int key) {
        return key == KeyEvent.KEYCODE_MENU;
    }

    public static boolean isSearchKey(int key) {
        return key == KeyEvent.KEYCODE_SEARCH;
    }

    public static boolean isBackKey(int key) {
        return key == KeyEvent.KEYCODE_BACK;
    }

    public static boolean isKeyDown(KeyEvent event) {
        // A null event counts as not a key-down, so callers can pass whatever the framework hands
        // them.
        return event != null && event.getAction() == KeyEvent.ACTION_DOWN;
    }

    public static boolean isInitialKeyPress(KeyEvent event) {
        // A repeat count of zero marks the first press of a key, not an auto-repeat produced by
        // holding it down.
        return event != null && event.getRepeatCount() == 0;
    }

    public static boolean getBooleanSafe(Context context, int id) {
        // Any exception, including a missing resource or a null context, yields false.
        try {
            return context.getResources().getBoolean(id);
        } catch (Exception error) {
            return false;
        }
    }

    public static int getColorSafe(Context context, int id) {
        // On any failure, white is returned as a fixed fallback colour.
        try {
            return context.getResources().getColor(id);
        } catch (Exception error) {
            return Color.WHITE;
        }
    }

    // 屏幕尺寸与大小计算
    // ===========================================================================================

    public static void fillDisplayMetrics(Context context, DisplayMetrics metrics) {
        // If any link in the chain is null, metrics is left as the caller passed it. A fresh
        // DisplayMetrics then keeps widthPixels at 0, so the width helpers return 0 or a value
        // derived from 0.
        if (context == null || metrics == null)
            return;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return;
        Display display = wm.getDefaultDisplay();
        if (display == null)
            return;
        display.getMetrics(metrics);
    }

    /**
     * Returns MATCH_PARENT, which is a layout constant rather than a pixel width, when context or
     * resources are missing.
     */
    public static int computePopupWidth(Context context, boolean beAppWidth) {
        if (context == null)
            return ViewGroup.LayoutParams.MATCH_PARENT;
        Resources rms = context.getResources();
        if (rms == null)
            return ViewGroup.LayoutParams.MATCH_PARENT;
        DisplayMetrics metrics = new DisplayMetrics();
        fillDisplayMetrics(context, metrics);
        int grade2 = rms.getDimensionPixelSize(R.dimen.rd);
        // The multiplication comes before the division to keep precision. With a 1080 px screen,
        // the app width is 1080*13/15 = 936 and the narrower one is 1080*11/15 = 792.
        int width = beAppWidth ? (metrics.widthPixels * 13) / 15 : (metrics.widthPixels * 11) / 15;
        // The result is capped at the R.dimen.rd pixel size, so wide screens get at most that
        // width.
        return width <= grade2 ? width : grade2;
    }

    public static int computeMaxWidth(Context context) {
        if (context == null)
            return ViewGroup.LayoutParams.MATCH_PARENT;
        Resources rms = context.getResources();
        if (rms == null)
            return ViewGroup.LayoutParams.MATCH_PARENT;
        DisplayMetrics metrics = new DisplayMetrics();
        fillDisplayMetrics(context, metrics);
        // Three pixel thresholds pick the branch below. grade2 serves both as a breakpoint and as
        // the final cap.
        int grade1 = rms.getDimensionPixelSize(R.dimen.pd);
        int grade2 = rms.getDimensionPixelSize(R.dimen.cd);
        int grade3 = rms.getDimensionPixelSize(R.dimen.bd);
        int width;
        // Screens no wider than grade1 use the full width. Screens between grade1 and grade2 lose
        // a grade3 margin on each side. Wider screens use three quarters, divided first, so 1079
        // gives 269*3 = 807.
        if (metrics.widthPixels > grade1) {
            if (metrics.widthPixels > grade2)
                width = (metrics.widthPixels / 4) * 3;
            else
                width = metrics.widthPixels - 2 * grade3;
        } else
            width = metrics.widthPixels;
        return width <= grade2 ? width : grade2;
    }


    // 对话框工具
    // ===========================================================================================

    public static void showDialogSafe(Activity activity, int id) {
        // Exceptions thrown by Activity.showDialog are swallowed, so a failed show is silent.
        try {
            activity.showDialog(id);
        } catch (Exception error) {}
    }

    public static void removeDialogSafe(Activity activity, int id) {
        try {
            activity.removeDialog(id);
        } catch (Exception error) {}
    }

    /**
     * The button shows only while the field is enabled, non-empty and focused. It also stays while
     * the button itself holds focus, because moving focus onto it takes focus from the field and
     * would otherwise hide it.
     */
    private static void updateClearButtonVisibility(final EditText text, final View clearButton) {
        if (text == null || clearButton == null)
            return;
        boolean visible = text.isEnabled()
                && text.getText().length() > 0
                && (text.isFocused() || clearButton.isFocused());
        clearButton.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
        // When visible, the right padding equals the button's measured width so text does not run
        // under it. This relies on addClearButton having measured the button first. When hidden,
        // the right padding is set to match the left padding.
        if (visible) text.setPadding(text.getPaddingLeft(), text.getPaddingTop(),
                clearButton.getMeasuredWidth(), text.getPaddingBottom());
        else text.setPadding(text.getPaddingLeft(), text.getPaddingTop(),
                text.getPaddingLeft(), text.getPaddingBottom());
    }

    public static Dialog createSimpleDialog(Context context) {
        // A null context yields null, so callers must check before showing.
        if (context == null)
            return null;
        Dialog dlg = new FinderDialog(context,
                R.style.z, 31, null);
        dlg.setContentView(R.layout.k);
        // The dialog is not cancelable by back press or outside touch, and any cancel listener is
        // cleared. It has to be dismissed in code.
        dlg.setCancelable(false);
        dlg.setOnCancelListener(null);
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }

    public static Dialog createProgressDialog(Context context) {
        if (context == null)
            return null;
        Dialog dlg = new FinderDialog(context,
                AppConfig.darkTheme? R.style.q : R.style.n, 32, null);
        dlg.setContentView(R.layout.b);
        dlg.setCancelable(false);
        dlg.setOnCancelListener(null);
        dlg.setCanceledOnTouchOutside(false);
        TextView messageView = dlg.findViewById(R.id.ey);
        // The message view is optional in the layout, so a missing view leaves the layout text
        // unchanged.
        if (messageView != null)
            messageView.setText(R.string.ce);
        return dlg;
    }

    public static MessageDialog createTwoButtonDialog(Context context, int style, int titleId,
                CharSequence message, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        if (context == null)
            return null;
        // The title comes from a resource id, while the positive and negative button labels are
        // fixed resource strings. Each listener is attached as given, null included.
        MessageDialog dlg = new MessageDialog(context, style, null);
        dlg.setTitle(context.getString(titleId));
        dlg.setMessage(message);
        dlg.setPositiveButton(context.getString(R.string.de), okListener);
        dlg.setNegativeButton(context.getString(R.string.ge), cancelListener);
        return dlg;
    }

    /**
     * 创建带有复选框的对话框。
     * @param context 上下文。
     * @param theme 对话框主题。
     * @param titleId 标题资源标识。
     * @param message 消息内容。
     * @param checkText 复选框文字。
     * @param checked 复选框状态，true 表示勾选，false 表示不勾选。
     * @param okListener 确定按钮侦听器。
     * @param cancelListener 取消按钮侦听器。
     * @return 创建的对话框实例。
     */
    public static MessageDialog createCheckDialog(Context context, int theme, int titleId, CharSequence message,
                CharSequence checkText, boolean checked, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        if (context == null) return null;
        MessageDialog d = new MessageDialog(context, theme, null);
        d.setTitle(context.getString(titleId));
        d.setMessage(message);
        // Differs from createTwoButtonDialog only in this note line, which carries the checkbox
        // text and its initial checked state.
        d.setNoteMessage(checkText, checked, false, false);
        d.setPositiveButton(context.getString(R.string.de), okListener);
        d.setNegativeButton(context.getString(R.string.ge), cancelListener);
        return d;
    }

    public static MessageDialog createListDialog(Context context, int style, CharSequence title,
                ArrayList<MenuItem> items, View footerView) {
        if (context == null)
            return null;
        // items fill the list, and footerView is set as the dialog's custom content under the
        // title.
        MessageDialog dlg = new MessageDialog(context, style, null);
        dlg.setTitle(title);
        dlg.setListItems(items, -1, null);
        dlg.setCustomContent(footerView);
        return dlg;
    }

    public static void addClearButton(final EditText text) {
        if (text == null)
            return;
        ViewParent layout = text.getParent();
        // Only a FrameLayout parent is supported, because the button is overlaid on the field by
        // gravity. Any other parent leaves the field unchanged.
        if (!(layout instanceof FrameLayout))
            return;

        Context context = text.getContext();
        if (context == null)
            return;
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;

        // The inflated layout must be an ImageView at its root. Otherwise nothing is added.
        View button = inflater.inflate(R.layout.f, null, false);
        if (!(button instanceof ImageView))
            return;
        final ImageView clearButton = (ImageView)button;

        FrameLayout.LayoutParams clearParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        ((FrameLayout)layout).addView(clearButton, clearParams);
        // Measuring with unspecified specs fills getMeasuredWidth before any layout pass.
        // updateClearButtonVisibility uses that value as right padding.
        clearButton.measure(0, 0);

        // Any focus listener already on the field is kept and called first. Installing ours would
        // otherwise replace it.
        final View.OnFocusChangeListener previousListener = text.getOnFocusChangeListener();
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() { @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (previousListener != null)
                previousListener.onFocusChange(v, hasFocus);
            updateClearButtonVisibility(text, clearButton);
        } });

        text.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each edit re-evaluates visibility, so the button appears on the first character and
            // hides when the field empties.
            @Override public void afterTextChanged(Editable s) { updateClearButtonVisibility(text, clearButton); }
        });

        clearButton.setOnFocusChangeListener(new View.OnFocusChangeListener() { @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The button's own focus changes also re-evaluate, covering the case where focus
            // leaves both views.
            updateClearButtonVisibility(text, clearButton);
        } });
        clearButton.setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {
            if (text == null || !text.isEnabled())
                return;
            // Clearing the text fires afterTextChanged, which hides the button. requestFocus then
            // returns focus to the field.
            text.setText("");
            text.requestFocus();
        } });

        // Sets the initial state for the text and focus the field has right now.
        updateClearButtonVisibility(text, clearButton);
    }

    // 字符、字符串与文本工具
    // ===========================================================================================

    public static SpannableStringBuilder appendSpan(SpannableStringBuilder span, CharSequence text, Object what) {
        // A null builder is replaced with a new one, so a chain of calls can start from null.
        if (span == null)
            span = new SpannableStringBuilder();
        // Empty text returns the builder unchanged and adds no zero-length span.
        if (StringUtils.isEmpty(text))
            return span;
        // Bounds are taken before appending. Appending "cd" to "ab" spans 2 to 4, and with
        // EXCLUSIVE_EXCLUSIVE, text later inserted at either edge is not covered.
        int start = span.length(), end = start + text.length();
        span.append(text);
        if (what == null)
            return span;
        span.setSpan(what, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static CharSequence highlightText(String text, int color, BaseFilter filter) {
        if (text == null || filter == null)
            return null;
        int[] matches = new int[2];
        // The two-element array is passed to the filter, and its entries are read back as the
        // match bounds.
        filter.findSpans(text, matches);
        // A negative or empty match returns the plain String unchanged, with no span.
        if (matches[0] < 0 || matches[1] < 0 || matches[0] == matches[1])
            return text;
        // Reversed bounds are swapped in place with three XORs. For example, {7, 3} becomes {3,
        // 7}.
        if (matches[0] > matches[1]) {
            matches[0] = matches[0] ^ matches[1];
            matches[1] = matches[0] ^ matches[1];
            matches[0] = matches[0] ^ matches[1];
        }
        // An end past the text length returns the plain text, because setSpan would reject those
        // bounds.
        if (matches[1] > text.length())
            return text;
        SpannableStringBuilder span = new SpannableStringBuilder(text);
        span.setSpan(new BackgroundColorSpan(color), matches[0], matches[1],
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static CharSequence copyTextToClipboard(TextView view) {
        if (view == null)
            return null;
        CharSequence text = view.getText();
        // The text is returned even if no ClipboardManager is available and nothing was copied.
        Object clipboard = view.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard instanceof ClipboardManager)
            ((ClipboardManager)clipboard).setPrimaryClip(ClipData.newPlainText("text", text));
        return text;
    }

    public static void setIntRange(final EditText minTxt, final EditText maxTxt) {
        if (minTxt == null || maxTxt == null)
            return;
        // Text that StringUtils.parseInt maps to its -1 default counts as unset and clears that
        // field below.
        int min = StringUtils.parseInt(minTxt.getText().toString(), -1), max = StringUtils.parseInt(maxTxt.getText().toString(), -1);
        if (min >= 0 && max >= 0 && min > max)
            min = min ^ max ^ (max = min);
        minTxt.setText(min < 0? null : Integer.toString(min));
        maxTxt.setText(max < 0? null : Integer.toString(max));
    }

    public static void addInputFilter(EditText text, InputFilter filter) {
        if (text == null || filter == null)
            return;
        // setFilters replaces the whole array, so the existing filters are copied and the new one
        // goes last, where it runs after them.
        InputFilter[] filters = text.getFilters();
        if (filters == null) {
            text.setFilters(new InputFilter[] { filter });
            return;
        }
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = filter;
        text.setFilters(newFilters);
    }

    public static void setSelectionSafe(EditText text, int st, int ed) {
        if (text == null)
            return;
        Editable ab = text.getText();
        if (ab == null)
            return;
        // Focus and the keyboard request come before the selection is set. showKeyboard posts its
        // request, so the keyboard appears after this method returns.
        text.requestFocus();

        showKeyboard(text.getContext(), text);
        int lb = ab.length();
        // 两端均有效且顺序颠倒时交换；越界的一端取文本末尾
        boolean reversed = st >= 0 && ed >= 0 && st > ed;
        int min = reversed? ed : st;
        int max = reversed? st : ed;
        // Any bound that is negative or not below the length becomes the length. For length 10, st
        // = 12 and ed = 3 are swapped to 3 and 12, and the end is clamped, giving a selection from
        // 3 to 10.
        Selection.setSelection(ab, -1 < min && min < lb? min : lb, -1 < max && max < lb? max : lb);
    }

    // 与系统交互工具
    // ===========================================================================================

    public static void notifySafe(Context context, int nid, Notification notification) {
        if (context == null)
            return;
        NotificationManager nm = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exceptions from notify are swallowed, so a failed post is silent.
        try {
            nm.notify(nid, notification);
        } catch (Exception error) {}
    }

    public static void cancelNotificationSafe(Context context, int nid) {
        if (context == null)
            return;
        NotificationManager nm = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Cancels by the same id that notifySafe used; exceptions are swallowed.
            nm.cancel(nid);
        } catch (Exception error) {}
    }

    public static Notification buildNotification(Context context, Class<?> start, int icon,
                CharSequence ticker, CharSequence title, CharSequence text, boolean vibrate) {
        // A null context or target activity class yields null and posts nothing.
        if (context == null || start == null)
            return null;
        Notification.Builder builder;
        Intent i;
        // When IntentHelper.isAboveApi25() reports true, a notification channel is created first.
        // Its importance is HIGH when vibrate is set and MIN otherwise.
        if (IntentHelper.isAboveApi25()) {
            try {
                NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("NCI_020513082901002",
                        context.getString(R.string.p), vibrate
                            ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_MIN);
                nm.createNotificationChannel(channel);
            } catch (Exception error) {}
            builder = new Notification.Builder(context);
            builder.setChannelId("NCI_020513082901002");
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(icon);
            builder.setTicker(ticker);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setVibrate(null);
            // Both branches build the same content. They differ only in the channel setup, and
            // each click target is a new Intent for start.
            i = new Intent(context, start);
        } else {
            builder = new Notification.Builder(context);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(icon);
            builder.setTicker(ticker);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setVibrate(null);
            i = new Intent(context, start);
        }
        // The activity PendingIntent uses request code 0 and becomes the content intent.
        PendingIntent intent = PendingIntent.getActivity(context, 0, i, 0);
        builder.setContentIntent(intent);
        return builder.build();
    }

    public static void hideKeyboard(final Context context, final View view) {
        if (context == null || view == null)
            return;
        final InputMethodManager inputMgr = (InputMethodManager)context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr == null)
            return;
        // The hide runs 50 ms later on the view's message queue, after the current event handling.
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED in place.
        view.postDelayed(new Runnable() { @Override public void run() {
            if (inputMgr != null && view != null)
                inputMgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } }, 50);
    }

    public static void showKeyboard(final Context context, final View view) {
        if (context == null || view == null)
            return;
        final InputMethodManager inputMgr = (InputMethodManager)context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // As with hideKeyboard, the show request is posted 50 ms later. SHOW_IMPLICIT marks it as
        // not explicitly requested by the user.
        view.postDelayed(new Runnable() { @Override public void run() {
            if (inputMgr != null && view != null)
                inputMgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } }, 50);
    }

    // 用户界面工具
    // ===========================================================================================

    public static void setWindowWidth(Window window, int width) {
        if (window == null)
            return;
        // The attributes are changed and then written back, because setAttributes is what applies
        // the new width to the window.
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        window.setAttributes(params);
    }

    public static View addImageButton(View holder, boolean received,
                int iconId, int descriptionId, View.OnClickListener listener) {
        if (!(holder instanceof LinearLayout))
            return null;
        Context context = holder.getContext();
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return null;
        // received selects between two button layouts. Each must contain an ImageView with id xy,
        // which receives the icon.
        View button = inflater.inflate(received? R.layout.t : R.layout.m, null, false);
        ImageView imageView = button.findViewById(R.id.xy);
        imageView.setImageResource(iconId);
        button.setOnClickListener(listener);
        button.setContentDescription(context.getString(descriptionId));
        // The button fills the holder's space in both directions, and the created view is returned
        // to the caller.
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((LinearLayout)holder).addView(button, layout);
        return button;
    }

    // 信息提示工具
    // ===========================================================================================

    /**
     * 使用弹出列表方式显示一个列表菜单。
     */
    public static void showListPopup(Context context, View anchor,
            ArrayList<MenuItem> items, int width) {
        // ToastOverlay.scheduleDismiss() runs before the popup shows. This variant passes false
        // for PopupList's animation flag.
        ToastOverlay.scheduleDismiss();
        PopupList.show(context, anchor, false, items, width);
    }

    /**
     * 使用弹出列表方式显示一个列表菜单。
     */
    public static void showListPopupAnimated(Context context, View anchor,
            ArrayList<MenuItem> items, int width) {
        ToastOverlay.scheduleDismiss();
        // Same as showListPopup except that true is passed for PopupList's animation flag.
        PopupList.show(context, anchor, true, items, width);
    }


    public static void showTip(Context context, CharSequence text, boolean good) {
        // Null context or empty text shows nothing. Missing layout parts below also end the call
        // silently.
        if (context == null || StringUtils.isEmpty(text))
            return;

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.c, null, false);
        if (layout == null)
            return;
        TextView textView = layout.findViewById(R.id.ky);
        if (textView == null)
            return;
        ImageView iconView = layout.findViewById(R.id.pb);
        if (iconView == null)
            return;

        textView.setText(text);
        // good picks between the two icon drawables shown beside the text.
        iconView.setImageResource(good? R.drawable.wu : R.drawable.su);
        int backkgound = R.drawable.ly;
        // ToastOverlay is set up through static calls before show. The width comes from
        // computeMaxWidth, so tips follow the same screen-width rules, and the height wraps the
        // content.
        ToastOverlay.configure(false, backkgound, 0, 0,
                computeMaxWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
        ToastOverlay.show(context, layout, true);
    }

    // 动画效果工具
    // ===========================================================================================

    public static void playExitAnimation(View view, Animation.AnimationListener listener) {
        // Passing true makes the fade and the move share one interpolator. Over 380 ms the view
        // fades out while it moves 70 px right and 70 px up.
        AnimationSet as = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(1, 0);
        aa.setDuration(380);
        as.addAnimation(aa);
        TranslateAnimation ta = new TranslateAnimation(0, 70, 0, -70);
        ta.setDuration(380);
        as.addAnimation(ta);
        as.setAnimationListener(listener);
        // When the view is null or not shown, no animation runs. The listener's onAnimationEnd is
        // called directly so end logic still happens, but onAnimationStart is not called.
        if (view != null && view.isShown())
            view.startAnimation(as);
        else if (listener != null)
            listener.onAnimationEnd(as);
    }

}
