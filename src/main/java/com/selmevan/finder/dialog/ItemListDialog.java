/*
 * Turns rows of [item, code, description] into a selectable list. The row whose stored values
 * match the given item and numeric code is marked, and clicks go to the caller's listener. Rows
 * are built by loadItems through createItem, and the selected index is found afterwards by
 * findItemIndex.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.widget.AdapterView;

import com.selmevan.finder.R;
import com.selmevan.finder.data.entry.FileItem;
import com.selmevan.finder.ui.widget.ScaledStyleSpan;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

import java.util.ArrayList;

/**
 * 条目列表对话框。
 */
public final class ItemListDialog extends MessageDialog {
    /**
     * 列表条目。
     */
    private final ArrayList<FileItem> items = new ArrayList<>(2);

    /**
     * 构造函数。
     * @param context 上下文
     * @param list 列表内容
     * @param item 项目
     * @param code 编号
     * @param listener 项目点击监听器
     */
    public ItemListDialog(final Context context, final String[][] list,
            final String item, final String code, final AdapterView.OnItemClickListener listener) {
        // Request code -1 and no handler are passed, so results reach the caller only through the
        // item click listener.
        super(context, -1, null);
        // 加载列表内容
        loadItems(context, list);
        // loadItems must run before findItemIndex because the search walks items. The index is -1
        // when no row matches.
        setListItems(items, findItemIndex(item, code), listener);
    }

    /**
     * 查找项目在列表中的索引。
     * @param item 项目
     * @param code 编号
     * @return 索引
     */
    private int findItemIndex(final String item, final String code) {
        int index;
        // The item is trimmed and upper-cased, but the stored path is compared as it is. For
        // example, " abc " becomes "ABC" and matches only a row stored as "ABC".
        String element = StringUtils.isEmpty(item) ?
                "" : item.trim().toUpperCase();
        // An empty or unparsable code counts as 0, and so does an unparsable stored name. For
        // example, code "7 " trims and parses to 7.
        int key = StringUtils.isEmpty(code) ?
                0 : StringUtils.toInt(code.trim(), 0);
        for (int i=0, l=items.size(); i<l; i++) {
            FileItem fileItem = items.get(i);
            if (fileItem != null &&
                    element.equals(fileItem.path) &&
                    StringUtils.toInt(fileItem.name, 0) == key) {
                // The first matching row wins when rows repeat.
                index = i;
                return index;
            }
        }
        return -1;
    }

    /**
     * 创建列表条目。
     * @param item 项目
     * @param code 编号
     * @param desci 描述
     * @param color 描述颜色
     * @return 列表条目
     */
    private FileItem createItem(final String item, final String code,
            final String desci, final int color) {
        CharSequence desc;
        // Without a description, the text is just the code. Otherwise it is the code, four spaces,
        // and then the description styled bold in the given color.
        if (StringUtils.isEmpty(desci)) {
            desc = code;
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(code);
            builder.append("    ");
            ScaledStyleSpan style = new ScaledStyleSpan(Typeface.BOLD, color, 1.0f);
            desc = UiUtils.appendSpan(builder, desci, style);
        }
        return new FileItem(item, desc, code, desci);
    }

    /**
     * 加载对话框内容。
     * @param context 上下文
     * @param list 列表内容
     */
    private void loadItems(final Context context, final String[][] list) {
        // A null context or list returns before clear, so any earlier rows stay.
        if (context == null || list == null) return;
        int descColor = UiUtils.getColorSafe(context, R.color.p);
        items.clear();
        for (int i=0, l=list.length; i<l; i++) {
            // Rows with fewer than three entries, or with an empty item or code, are skipped. An
            // empty description is allowed.
            if (list[i] == null || list[i].length < 3 ||
                    StringUtils.isEmpty(list[i][0]) ||
                    StringUtils.isEmpty(list[i][1])) continue;
            items.add(createItem(list[i][0], list[i][1], list[i][2], descColor));
        }
    }
}
