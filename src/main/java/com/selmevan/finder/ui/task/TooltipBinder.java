/*
 * Attaches listeners that show a short text tip beside a view through ToastOverlay. The bind
 * methods differ in the trigger (long click or click) and in where the text comes from (given
 * text, or the view's content description read at event time). All of them go through showTooltip,
 * which measures the tip and places it centred on the view, above or below it. Because
 * ToastOverlay keeps one overlay and one shared configuration, a new tip replaces the one before
 * it.
 */
package com.selmevan.finder.ui.task;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selmevan.finder.R;
import com.selmevan.finder.util.StringUtils;

public final class TooltipBinder {

    /**
     * 视图绑定自定义文本提示框
     * @param view 视图
     * @param tooltip 文本
     * @param bottom 是否在底部
     */
    public static void bindTooltip(View view, CharSequence tooltip, boolean bottom) {
        // A null or empty tooltip binds nothing and leaves any existing listener in place.
        if (view == null || StringUtils.isEmpty(tooltip)) {
            return;
        }
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (view == null) {
                    return false;
                }
                // The long click counts as consumed only when a tip was actually shown.
                return showTooltip(view, tooltip, bottom);
            }
        });
    }

    /** 视图绑定自定义描述文本提示框 */
    public static void bindClickTooltip(View view, boolean bottom) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                // The description is read on each click, so later changes are picked up. An empty
                // description shows nothing.
                showTooltip(view, view.getContentDescription(), bottom);
            }
        });
    }
    
    /** 视图绑定自定义描述文本提示框 */
    public static void bindLongClickTooltip(View view, boolean bottom) {
        if (view == null) {
            return;
        }
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (view == null) {
                    return false;
                }
                return showTooltip(view, view.getContentDescription(), bottom);
            }
        });
    }

    /**
     * 显示不获得焦点的文本提示框
     * @param view 视图
     * @param tipText 文本
     * @param bottom 是否在底部
     */
    private static boolean showTooltip(View view, CharSequence tipText, boolean bottom) {
        // Returns false, showing no tip, when the text is empty or the context or its resources
        // are missing.
        if (view == null || StringUtils.isEmpty(tipText)) {
            return false;
        }
        final Context container = view.getContext();
        if (container == null) {
            return false;
        }
        final Resources resources = container.getResources();
        if (resources == null) {
            return false;
        }
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        final TextView tooltip = (TextView)
                ((LayoutInflater) container.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.q, null, false);
        tooltip.setText(tipText);
        // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the tip's natural
        // height before any layout.
        tooltip.measure(0, 0);
        // ToastOverlay uses CENTER_HORIZONTAL, so x is the view's centre minus the screen's
        // centre: a view at x=100 and 80 wide on a 1080 px screen gives 140-540 = -400. y is the
        // view's bottom when bottom is true, otherwise the view's top minus the tip height. -2
        // passes through as WRAP_CONTENT.
        ToastOverlay.configure(true, R.drawable.ay,
                location[0] + view.getWidth() / 2 - displayMetrics.widthPixels / 2,
                location[1] + (bottom ? view.getHeight() : -tooltip.getMeasuredHeight()), -2, -2);
        // A short duration: the tip hides after 4.5 s.
        ToastOverlay.show(container, tooltip, false);
        return true;
    }
}
