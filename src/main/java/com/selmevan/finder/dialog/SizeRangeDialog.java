/*
 * Offers a fixed list of file size ranges. The row equal to the given start and end is marked, and
 * clicks go to the caller's listener. initViews builds the rows through createRange, and
 * findRangeIndex then picks the index passed to setListItems.
 */
package com.selmevan.finder.dialog;

import android.content.Context;
import android.widget.AdapterView;

import com.selmevan.finder.R;
import com.selmevan.finder.data.entry.RangeItem;
import com.selmevan.finder.util.FormatUtils;

import java.util.ArrayList;

/**
 * 大小范围对话框。
 */
public final class SizeRangeDialog extends MessageDialog {
    /**
     * 列表条目。
     */
    private final ArrayList<RangeItem> items = new ArrayList<>(2);

    /**
     * 构造函数。
     * @param context 上下文
     * @param start 最小大小
     * @param end 最大大小
     * @param listener 便捷大小点击监听器
     */
    public SizeRangeDialog(final Context context, final long start,
            final long end, final AdapterView.OnItemClickListener listener) {
        // Request code -1 and no handler are passed, so the choice reaches the caller only through
        // the click listener.
        super(context, -1, null);
        // 初始化列表数据
        initViews(context);
        // initViews must fill items before the search runs. The index is -1 when no row matches.
        setListItems(items, findRangeIndex(start, end), listener);
    }

    /**
     * 查找项目在列表中的索引。
     * @param start 最小大小
     * @param end 最大大小
     * @return 索引
     */
    private int findRangeIndex(final long start, final long end) {
        for (int i=0, l=items.size(); i<l; i++) {
            RangeItem range = items.get(i);
            // Bounds match in either order, so start 1048576 with end 16384 still selects the
            // 16384–1048576 row.
            if (range != null &&
                    ((range.start == start && range.end == end) ||
                            (range.start == end && range.end == start))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 创建大小范围选项。
     * @param name 项目名称
     * @param start 最小大小
     * @param end 最大大小
     * @param isSingle 是否单大小
     * @return 列表条目
     */
    private RangeItem createRange(final String name,
            final long start, final long end, final boolean isSingle) {
        CharSequence desc;
        if (isSingle) {
            // A single-size row shows only its start value.
            desc = FormatUtils.formatSizeSimple(start);
        } else {
            // A range row shows both bounds joined by " - ".
            desc = FormatUtils.joinNonNull(FormatUtils.formatSizeSimple(start),
                    FormatUtils.formatSizeSimple(end), " - ");
        }
        return new RangeItem(name, desc, start, end);
    }

    /**
     * 初始化列表数据。
     * @param context 上下文
     */
    private void initViews(final Context context) {
        // A null context leaves items empty, so the selected index becomes -1.
        if (context == null) return;
        items.clear();
        String spaceName = context.getString(R.string.zj);
        // The first row is the single size 0 to 0.
        items.add(createRange(spaceName, 0, 0, true));
        String smiName = context.getString(R.string.pk);
        // The bounds are computed as int and widened to long. The largest, 1024 * 1024 * 512 =
        // 536870912, fits in an int. Each range starts where the one before it ends, for example
        // at 16384.
        items.add(createRange(smiName, 0, 1024 * 16, false));
        String smallName = context.getString(R.string.wk);
        items.add(createRange(smallName, 1024 * 16, 1024 * 1024, false));
        String mediumName = context.getString(R.string.ok);
        items.add(createRange(mediumName, 1024 * 1024, 1024 * 1024 * 64, false));
        String bigName = context.getString(R.string.mk);
        items.add(createRange(bigName, 1024 * 1024 * 64, 1024 * 1024 * 512, false));
    }
}
