/*
 * Reports whether the groups of an ExpandableListView are all expanded, all collapsed, mixed or
 * absent. The group count comes from ResultAdapter's shared instance rather than from the list's
 * own adapter.
 */
package com.selmevan.finder.ui.widget;

import android.widget.ExpandableListView;

import com.selmevan.finder.adapter.ResultAdapter;

public final class ExpansionState {

    /** 返回 0 无分组，1 全部展开，2 全部折叠，3 部分展开 */
    public static int getExpansionState(ExpandableListView list) {
        if (list == null) {
            return 0;
        }
        boolean collapsed = false;
        boolean expanded = false;
        final int count = ResultAdapter.getInstance().getGroupCount();
        // Stops as soon as both an expanded and a collapsed group are seen, since the answer is
        // then 3. A count of zero returns 0.
        for (int i = 0; i < count; i++) {
            if (list.isGroupExpanded(i)) {
                expanded = true;
                if (collapsed == true) {
                    break;
                }
            } else {
                collapsed = true;
                if (expanded == true) {
                    break;
                }
            }
        }
        return expanded ?
                collapsed ? 3 : 1 :
                collapsed ? 2 : 0;
    }
}
