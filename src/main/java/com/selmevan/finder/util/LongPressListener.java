/*
 * A long press on a view, or on a ListView row, becomes a translation request: the visible text of
 * the pressed view and its descendants is gathered and passed to IntentHelper.openInTranslator.
 * One shared listener serves every attached view, and attach and detach choose the item callback
 * or the view callback by type.
 */
package com.selmevan.finder.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public final class LongPressListener implements View.OnLongClickListener, AdapterView.OnItemLongClickListener {
    /**
     * The listener holds no per-view state, so one instance is shared by all views.
     */
    private static LongPressListener listener = new LongPressListener();

    private void collectText(View v, StringBuilder sb) {
        if (v == null || sb == null) return;
        // An invisible or gone view skips its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, count = vg.getChildCount(); i < count; i++) {
                collectText(vg.getChildAt(i), sb);
            }
        } else if (!(v instanceof EditText) && (v instanceof TextView)) {
            CharSequence txt = ((TextView) v).getText();
            if (StringUtils.isEmpty(txt)) return;
            sb.append(txt).append('\n');
        }
    }

    private boolean handleLongPress(View v) {
        if (v == null) return false;
        final StringBuilder textBuilder = new StringBuilder();
        collectText(v, textBuilder);
        // This returns false when nothing was collected or no translator started, leaving the
        // event unconsumed for other long-press handling.
        return IntentHelper.openInTranslator(v.getContext(), textBuilder.toString());
    }

    public static void attach(View v) {
        // A ListView gets the item callback so each row view is passed in; other views get the
        // plain long-click callback.
        if (v instanceof ListView) {
            ((ListView) v).setOnItemLongClickListener(listener);
        } else if (v != null) {
            v.setOnLongClickListener(listener);
        }
    }

    public static void detach(View v) {
        if (v instanceof ListView) {
            ((ListView) v).setOnItemLongClickListener(null);
        } else if (v != null) {
            v.setOnLongClickListener(null);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return handleLongPress(v);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return handleLongPress(view);
    }
}
