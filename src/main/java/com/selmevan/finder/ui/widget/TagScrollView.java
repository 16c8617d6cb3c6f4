/*
 * A horizontal strip of tag views inside one LinearLayout, with scroll bars, fading edges and
 * overscroll turned off. Each tag view stores its text as the view tag. matchesTags compares those
 * texts, in order, against a list to decide whether the strip already shows exactly those tags.
 */
package com.selmevan.finder.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 标签 {@code HorizontalScrollView}
 */
public final class TagScrollView extends HorizontalScrollView {

    /** 容器 */
    private LinearLayout container;

    public TagScrollView(Context context) {
        super(context);
        // With a null context the container stays null, and every other method then does nothing.
        initViews(context);
    }

    /** 初始化视图 */
    private final void initViews(Context context) {
        if (context == null) {
            return;
        }
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // HorizontalScrollView holds one direct child, so the tags go into this container.
        addView(container);
        setFocusable(false);
        setFadingEdgeLength(0);
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /** 清空 */
    public final void clearTags() {
        if (container == null) {
            return;
        }
        container.removeAllViews();
    }

    /**
     * 添加标签
     * @param child 要添加的标签视图，带文本
     * @param text 标签包含的字符串，用于比较
     */
    public final void addTag(View child, String text) {
        // Refuses null, the container and this view itself, so no view is ever added into itself.
        if (child == null || container == null || child == container || child == this) {
            return;
        }
        // A null text is stored as a null tag, which later fails the String check in matchesTags.
        child.setTag(text);
        container.addView(child);
    }

    /**
     * 标签文本是否与数组匹配
     * @param tags 要比对的字符串数组
     */
    public final boolean matchesTags(ArrayList<String> tags) {
        // Returns false for a null list or a size that differs from the number of children. An
        // empty list matches an empty strip.
        if (container == null || tags == null) {
            return false;
        }
        final int len = tags.size();
        if (len != container.getChildCount()) {
            return false;
        }
        CharSequence actual; // 实际文本
        View child;
        Object tag;
        for (int i = 0; i < len; i++) {
            child = container.getChildAt(i);
            if (child == null) {
                return false;
            }
            // 组件存储标签属性
            tag = child.getTag();
            if (!(tag instanceof String)) {
                return false;
            }
            actual = tag.toString(); // 对应索引对比
            // A null entry in the list is compared as "", so ["a", null] matches tags "a" and "".
            if (!(tags.get(i) == null ? "" : tags.get(i)).equals(actual)) {
                return false;
            }
        }
        return true;
    }
}
