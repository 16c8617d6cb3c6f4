/*
 * Another eagerly created FolderStore singleton, with its own list and lock, separate from
 * FolderBookmarks.
 */
package com.selmevan.finder.adapter;

public final class FolderRecents extends FolderStore {
    private static FolderRecents instance;

    static {
        instance = new FolderRecents();
    }

    private FolderRecents() {
    }

    public static FolderRecents getInstance() {
        return instance;
    }
}
