/*
 * Shows one popup menu list at a corner of the anchor's window and closes it on the menu key, an
 * outside touch or an item click. show builds a ListView over the given MenuItems, wires key,
 * click and long-press listeners, then creates a PopupWindow kept in one static field. isShowing
 * and dismiss read and clear that same field, so this class tracks at most one popup at a time. An
 * item click closes the popup before the chosen MenuItem runs.
 */
package com.selmevan.finder.ui.task;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.R;
import com.selmevan.finder.data.entry.ItemAdapter;
import com.selmevan.finder.data.entry.MenuItem;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.UiUtils;

import java.util.ArrayList;

public final class PopupList {

    /**
     * The popup currently tracked. dismiss sets it back to null, so it is null whenever nothing
     * from this class is open.
     */
    private static PopupWindow popup;

    /**
     * Shows nothing when container, anchor or items is null, or when the context has no resources.
     * index is passed unchanged to ItemAdapter.
     */
    public static void show(Context container, View anchor, boolean bottom, ArrayList<MenuItem> items, int index) {
        if (container == null || anchor == null || items == null) {
            return;
        }
        // Closes an earlier popup first, so the static field is never overwritten while its popup
        // is still on screen.
        if (isShowing()) {
            dismiss();
        }
        // 视图
        final LayoutInflater inflater = (LayoutInflater)
                container.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View root = inflater.inflate(R.layout.g, null, false);
        final ListView body = root.findViewById(R.id.rr);
        // 列表
        body.setVisibility(View.VISIBLE);
        // The list must take focus so BackKeyListener receives the menu key.
        body.setFocusable(true);
        body.setFocusableInTouchMode(true);
        body.setAdapter(new ItemAdapter(items, index));
        body.setOnKeyListener(new BackKeyListener());
        body.setOnItemClickListener(new ItemClickListener());
        LongPressListener.attach(body);
        // 弹窗
        dismiss();
        final Resources resources = container.getResources();
        if (resources == null) {
            return;
        }
        // The width comes from UiUtils, based on the context and a boolean resource; the height
        // wraps the list content.
        popup = new PopupWindow(root,
                UiUtils.computePopupWidth(container, UiUtils.getBooleanSafe(container, R.bool.a)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setTouchable(true);
        // With a background drawable set, a touch outside the popup closes it.
        popup.setOutsideTouchable(true); // 点击外部时关闭
        popup.setBackgroundDrawable(resources.getDrawable(AppConfig.darkTheme ? R.drawable.gy : R.drawable.yy));
        // With bottom true the popup sits at the bottom-right of the anchor's window, otherwise at
        // the top-right, with no offset.
        popup.showAtLocation(anchor, bottom ? Gravity.BOTTOM | Gravity.RIGHT : Gravity.TOP | Gravity.RIGHT, 0, 0);
    }

    public static boolean isShowing() {
        return popup == null ? false : popup.isShowing();
    }

    public static void dismiss() {
        if (popup == null) {
            return;
        }
        popup.dismiss();
        popup = null;
    }

    /**
     * Consumes the menu key only on key-down and only while the popup is showing, closing it.
     * Every other key, and the key-up, returns false so it passes on.
     */
    private static class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (UiUtils.isMenuKey(keyCode) && UiUtils.isKeyDown(event)) {
                if (isShowing()) {
                    dismiss();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Closes the popup before anything else, even when the adapter is null. execute then runs only
     * if the clicked row holds a MenuItem.
     */
    private static class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            dismiss();
            if (adapter == null) {
                return;
            }
            final Object item = adapter.getItemAtPosition(position);
            if (item instanceof MenuItem) {
                ((MenuItem) item).execute();
            }
        }
    }
}
