/*
 * Immutable view settings; DEFAULT is mode 2, reversed, folders not first, limit -1.
 */
package com.selmevan.finder.adapter;

/**
 * View configuration options.
 */
public final class ViewOptions {
    public final int mode;
    public final boolean reversed;
    public final boolean foldersFirst;
    public final int limit;

    public ViewOptions(int mode, boolean reversed, boolean foldersFirst, int limit) {
        // Any mode other than 1, e.g. 0 or 5, is stored as 2.
        this.mode = mode != 1 ? 2 : 1;
        this.reversed = reversed;
        this.foldersFirst = foldersFirst;
        this.limit = limit;
    }

    public static final ViewOptions DEFAULT = new ViewOptions(2, true, false, -1);
}
