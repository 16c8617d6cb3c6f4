/*
 * Group click handler for an ExpandableListView that tracks one open group. It can collapse the
 * earlier group when another one opens, and in instant mode it expands without animation and then
 * selects the new group. openGroup is shared by the click handling and expandAt, so expanding from
 * code keeps the tracked group in step. Returning true from onGroupClick stops the list's own
 * expand or collapse.
 */
package com.selmevan.finder.ui.widget;

import android.view.View;
import android.widget.ExpandableListView;

public class SingleExpandListener implements ExpandableListView.OnGroupClickListener {

    /** 上次展开的组 */
    private int openGroup;
    /** 折叠其他组 */
    private boolean collapseOthers;
    /** 立即展开 */
    private boolean instant;

    /**
     * @param collapseOthers 是否折叠其他已展开的组
     * @param instant {@code true}不使用展开动画并选中展开的组，{@code false}使用展开动画
     */
    public SingleExpandListener(boolean collapseOthers, boolean instant) {
        setCollapseOthers(collapseOthers);
        setInstant(instant);
        // INVALID_POSITION means no group is tracked yet.
        setOpenGroup(ExpandableListView.INVALID_POSITION);
    }

    public final int getOpenGroup() {
        return openGroup;
    }

    public final void setOpenGroup(int group) {
        this.openGroup = group;
    }

    /**
     * Ignores a group that is already expanded. The tracked group is collapsed whatever
     * collapseOthers says.
     */
    public final void expandAt(ExpandableListView list, int group) {
        if (list == null || list.isGroupExpanded(group)) {
            return;
        }
        if (openGroup != group) {
            list.collapseGroup(openGroup);
        }
        list.expandGroup(group);
        openGroup = group;
    }

    public final void setCollapseOthers(boolean collapse) {
        this.collapseOthers = collapse;
    }

    public final void setInstant(boolean instant) {
        this.instant = instant;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (parent == null) {
            return false;
        }
        // Tapping an expanded group collapses it but keeps openGroup. Re-expanding it therefore
        // takes the next branch and collapses nothing else.
        if (parent.isGroupExpanded(groupPosition)) {
            parent.collapseGroup(groupPosition);
        } else if (openGroup == groupPosition) {
            // The animate flag is !instant, so instant mode expands without animation.
            parent.expandGroup(groupPosition, !instant);
            openGroup = groupPosition;
            if (!instant) {
                return true;
            }
            // Only reached in instant mode. The selection is posted so it runs after the current
            // click handling.
            parent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (parent == null) {
                        return;
                    }
                    parent.setSelectedGroup(groupPosition); // 选中该组
                }
            }, 0);
        } else {
            // With collapseOthers false, the earlier group stays open, but openGroup still moves
            // to the new one.
            if (collapseOthers) {
                parent.collapseGroup(openGroup);
            }
            parent.expandGroup(groupPosition, !instant);
            openGroup = groupPosition;
            if (!instant) {
                return true;
            }
            parent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (parent == null) {
                        return;
                    }
                    parent.setSelectedGroup(groupPosition); // 选中该组
                }
            }, 0);
        }
        return true;
    }
}
